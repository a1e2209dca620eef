/*
 * Builds a flat map of answers keyed by name, from one of two sources. One source is an in-memory
 * collection, where repeat values and values without a column name are skipped. The other is an
 * XML file, where only the document element's direct children that contain no further elements are
 * taken. Both methods return an insertion-ordered map, empty rather than null when there is
 * nothing to read. Null values become empty strings.
 */
package org.zendazo.hds.explorer.forms.followon;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.RepeatColumnValue;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The answers of a collected parent record, by column name.
 */
public final class ParentAnswers {

    private ParentAnswers() {
    }

    /** The non-repeat answers of a collection, by column name; null values become empty. */
    public static Map<String, String> of(CollectedDataMap collected) {
        // The map keeps the order of collected.values(); a repeated column name overwrites the
        // earlier value but keeps its first position.
        Map<String, String> answers = new LinkedHashMap<String, String>();
        if (collected == null) {
            return answers;
        }
        for (ColumnValue value : collected.values()) {
            if (value == null || value instanceof RepeatColumnValue || value.getColumnName() == null) {
                continue;
            }
            answers.put(value.getColumnName(), value.getValue() == null ? "" : value.getValue());
        }
        return answers;
    }

    /** The top-level leaf elements of an XML instance file; empty when it cannot be read. */
    public static Map<String, String> read(String answers) {
        Map<String, String> parsed = new LinkedHashMap<String, String>();
        // A null path, a missing file or a directory gives an empty map without any parsing.
        if (answers == null || !new File(answers).isFile()) {
            return parsed;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // With this feature on, any document with a DOCTYPE declaration fails to parse,
                // ends in the catch below and yields an empty map.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupported) {
                // The parser does not know this feature; entity expansion is still turned off below.
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            NodeList children = builder.parse(new File(answers)).getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                // For <r><age>4</age><hh><id>7</id></hh></r> this gives {age=4}: hh has an element
                // child, and id is never reached because only the top level is walked.
                if (node.getNodeType() == Node.ELEMENT_NODE && !hasElementChild(node)) {
                    parsed.put(node.getNodeName(),
                            node.getTextContent() == null ? "" : node.getTextContent());
                }
            }
        } catch (Exception ignored) {
            // Any failure discards entries already read, so callers get either every top-level
            // leaf or nothing.
            parsed.clear();
        }
        return parsed;
    }

    /**
     * Only an element child makes a node a group; text and comment children do not count.
     */
    private static boolean hasElementChild(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}
