/*
 * Builds a flat XML string: one root element whose children are the map's entries, each key
 * becoming an element name and each non-null value its text. The DOM is built in memory first,
 * then serialised by an identity Transformer into a StringWriter.
 */
package org.zendazo.hds.explorer.io.xml;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class XmlCreator {

    /**
     * Children appear in the map's iteration order, so a LinkedHashMap keeps insertion order. A
     * null value gives an element with no text, so {a=1, b=null} under root r gives r holding a
     * with text 1 and an empty b. Returns null, after printing the stack trace, when the builder
     * cannot be configured or the transform fails.
     */
    public static String generateXml(String rootName, Map<String, String> values) {
        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            Document document = documentBuilder.newDocument();
            Element root = document.createElement(rootName);
            document.appendChild(root);

            for (Map.Entry<String, String> entry : values.entrySet()) {
                Element element = document.createElement(entry.getKey());
                String value = entry.getValue();

                if (value != null) {
                    Text elementText = document.createTextNode(value);
                    element.appendChild(elementText);
                }

                root.appendChild(element);
            }

            //transform the DOM Object to an XML String
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // With no stylesheet this is the identity transform, which copies the DOM to the
            // output as it is.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult streamResult = new StreamResult(writer);

            transformer.transform(domSource, streamResult);

            return writer.toString();

        } catch (javax.xml.transform.TransformerException |javax.xml.parsers.ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        }

    }
}
