package org.zendazo.hds.forms.utilities;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zendazo.hds.forms.model.HForm;

/**
 * Changes answers in a saved instance XML: the text of the named elements directly under the
 * form's root element. Everything else in the file is kept.
 */
public class XmlDataUpdater {

    private final HForm form;
    private final String xmlPath;

    public XmlDataUpdater(HForm form, String xmlPath) {
        this.form = form;
        this.xmlPath = xmlPath;
    }

    /**
     * Sets each element named by a key to its value; keys with no such element are skipped.
     *
     * @return whether the file was rewritten; false when it can't be read, has no root element
     *         of the form's id, or can't be written
     */
    public boolean updateValues(Map<String, String> values) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // As in ParentAnswers: a DOCTYPE could pull in external entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new File(xmlPath));
            // The first element with the form id's name anywhere in the document, not necessarily
            // the document element.
            Node root = document.getElementsByTagName(form.getFormId()).item(0);
            if (root == null) return false;

            NodeList children = root.getChildNodes();
            // Only direct children are changed, so answers inside repeat items are never reached.
            // A key naming several siblings sets them all.
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE && values.containsKey(child.getNodeName())) {
                    // Setting the text replaces any child elements, so a key naming a repeat's
                    // container drops its items.
                    child.setTextContent(values.get(child.getNodeName()));
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(new File(xmlPath)));
            return true;
        } catch (Exception e) {
            // Any failure is printed and swallowed, and the caller only sees false.
            System.err.println("XmlDataUpdater: " + xmlPath + " not updated: " + e);
            return false;
        }
    }
}
