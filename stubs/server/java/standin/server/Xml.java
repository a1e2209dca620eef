/*
 * Part of the stand-in for the app's server (see StandInServer): reads the XML the app uploads
 * and writes the XML it downloads.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XML reading and writing for the stand-in's endpoints. */
final class Xml {

    private Xml() {
    }

    /** The parsed document; throws when the bytes are not well-formed XML. */
    static Document parse(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(bytes));
    }

    /** The trimmed text of the first element named {@code tag}, or null when it is absent or blank. */
    static String firstText(Document document, String tag) {
        NodeList found = document.getElementsByTagName(tag);
        String text = found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * The {@code <observation uuid="...">} elements under the root, each as its child elements'
     * texts by name plus "uuid" from the attribute.
     */
    static List<Map<String, String>> observations(Document envelope) {
        List<Map<String, String>> observations = new ArrayList<>();
        NodeList list = envelope.getDocumentElement().getElementsByTagName("observation");
        for (int i = 0; i < list.getLength(); i++) {
            Element observation = (Element) list.item(i);
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("uuid", observation.getAttribute("uuid"));
            for (Node child = observation.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) fields.put(child.getNodeName(), child.getTextContent());
            }
            observations.add(fields);
        }
        return observations;
    }

    /**
     * {@code <tag>text</tag>}, or {@code <tag/>} when the value is empty: the app's manifest reader
     * takes only the self-closing form for an empty value.
     */
    static String element(String tag, String value) {
        return value == null || value.isEmpty()
                ? "<" + tag + "/>"
                : "<" + tag + ">" + escape(value) + "</" + tag + ">";
    }

    /** The text with the characters XML reserves written as references. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
