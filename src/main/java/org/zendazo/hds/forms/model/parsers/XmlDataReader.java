package org.zendazo.hds.forms.model.parsers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.RepeatObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Turns one saved form XML file into a map from element name to value, kept in document order.
 */
public class XmlDataReader {


    /**
     * Returns an empty map when the file can't be read, isn't XML, or has no element named by the
     * form id; none of these throw.
     */
    public static Map<String, Object> getXmlMappedData(String filePath, HForm form) {
        Map<String, Object> xmlDataValues = new LinkedHashMap<>();

        try (InputStream inputStream = new FileInputStream(filePath)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Must run before newDocumentBuilder, because a builder takes the factory's settings
            // when it is created.
            disableExternalEntities(factory);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document xmlDoc =  builder.parse(inputStream);

            NodeList elements = xmlDoc.getElementsByTagName(form.getFormId()); //formID

            // getElementsByTagName searches the whole document in order, so only the first element
            // with the form id is read.
            Node rootNode = elements.item(0); //root of the form (only 1 child)

            if (rootNode != null) {
                readMainNodes(rootNode, xmlDataValues, form);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            System.err.println("XmlDataReader: not readable as a form: " + e.getClass().getSimpleName());
        }

        return xmlDataValues; //datavalues parsed
    }

    //keeps external entities and DTDs from being loaded; features the parser doesn't support are skipped
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        String[] disabledFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : disabledFeatures) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException | RuntimeException e) {
                //feature not supported by this parser
            }
        }
        factory.setExpandEntityReferences(false);
    }

    private static void readMainNodes(Node rootNode, Map<String, Object> xmlDataValues, HForm form) {
        NodeList fields = rootNode.getChildNodes(); //contain Main Fields or Repeats

        //1. for each main node (depends if its a repeat or not), set them as value to xmlDataValues
        //   - if field isnt repeat then put the (field, value) to xmlDataValues
        //   - if field is repeat then iterate the children and put all of the (field, value) to xmlDataValues[column_repeat] as RepeatObject

        for (int i = 0; i < fields.getLength(); i++) {
            Node node = fields.item(i);
            // Only element children are read; text and comment nodes directly under the root are
            // ignored.
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    // A repeat-named element with no children falls to the plain branch and is
                    // stored as an empty string, not a RepeatObject.
                    if (node.hasChildNodes() && form.isRepeatColumnName(node.getNodeName())) { //is a repeat field
                        //create a repeat object and its columns, then add it as value to the column of xmlDataValues
                        String repeat_column = node.getNodeName();
                        NodeList repeat_items = node.getChildNodes();
                        RepeatObject repeat_row = new RepeatObject();

                        for (int j = 0; j < repeat_items.getLength(); j++) {//items
                            if (repeat_items.item(j).getNodeType() != Node.ELEMENT_NODE) continue; //only element items are rows
                            NodeList item_subitems = repeat_items.item(j).getChildNodes(); //each item has one or more child elements
                            Map<String, String> repeat_row_columns = repeat_row.createNewObject();

                            //for each repeat items read each subitem, then for each subitem  add it/them as column to the RepeatObject
                            for (int k = 0; k < item_subitems.getLength(); k++) { //for each subitem
                                Node item_subitem = item_subitems.item(k);
                                if (item_subitem.getNodeType() != Node.ELEMENT_NODE) continue; //only element subitems are columns
                                String item_subitem_name  = item_subitem.getNodeName();
                                String item_subitem_value = item_subitem.getTextContent();

                                if (item_subitem_value == null) item_subitem_value = ""; //null values convert to empty string
                                repeat_row_columns.put(item_subitem_name, item_subitem_value);
                            }
                        }

                        // If a name occurs twice, the later value replaces the earlier one but
                        // keeps the first one's position in the map.
                        xmlDataValues.put(repeat_column, repeat_row);


                    } else { //not a repeat so just put the value to the xmlDataValues
                        String field = node.getNodeName();
                        // getTextContent joins the text of all descendants, so nested elements
                        // here yield one concatenated string.
                        String value = node.getTextContent();

                        if (value == null) value = "";
                        xmlDataValues.put(field, value);
                    }
            }
        }
    }

}
