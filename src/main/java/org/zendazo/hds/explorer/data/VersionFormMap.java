package org.zendazo.hds.explorer.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.Form;
import org.xmlpull.v1.XmlPullParser;

/**
 * Codec for the {@code formMap} variable mapping of a form definition.
 * <p>
 * Stored as a plain string: a JSON object when encoded, the legacy
 * {@code a:b;} string otherwise. Repeat-group variables are prefixed with
 * their group ({@code group.variable}) so two groups may host variables of the same name.
 */
public final class VersionFormMap {

    /** Element and attribute names used by the export/import XML. */
    public static final String ELEMENT = "mappings";
    public static final String ATTRIBUTE = "formMap";
    private static final String MAPPING = "mapping";

    /**
     * The LinkedHashMap type makes decoding keep the JSON member order.
     */
    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, String>>() {}.getType();

    private VersionFormMap() { }

    /** Whether the stored string is the JSON encoding (as opposed to the legacy string). */
    public static boolean isEncoded(String text) {
        // Leading whitespace is ignored. Null and anything not starting with '{' count as the
        // legacy string.
        return text != null && text.trim().startsWith("{");
    }

    /** Serialises a mapping to its JSON string form. */
    public static String encode(Map<String, String> mapping) {
        // A null mapping encodes as "{}" rather than "null".
        return new Gson().toJson(mapping == null ? new LinkedHashMap<String, String>() : mapping, MAP_TYPE);
    }

    /** Parses a JSON form-map string back to a mapping (never null). */
    public static Map<String, String> decode(String json) {
        // Where Gson yields null, for example for an empty string, an empty map is returned
        // instead.
        Map<String, String> decoded = json == null ? null : new Gson().fromJson(json, MAP_TYPE);
        return decoded == null ? new LinkedHashMap<String, String>() : decoded;
    }

    /**
     * The map key of a variable - {@code group.variable->format} for repeat groups,
     * {@code variable->format} for top-level variables; a missing format reads as "None".
     */
    public static String key(String group, String variable, String logicFunction) {
        String prefix = (group == null || group.isEmpty()) ? "" : group + ".";
        String logic = (logicFunction == null || logicFunction.isEmpty()) ? "None" : logicFunction;
        // Example: key("visits", "age", null) gives "visits.age->None"; key(null, "age", "fmt")
        // gives "age->fmt".
        return prefix + variable + "->" + logic;
    }

    /**
     * Reads {@code &lt;mapping variable= repeatGroup= format= source=/&gt;} elements until the
     * matching end tag. Keyed by {@link #key}; a mapping with no variable or no source is skipped.
     */
    public static Map<String, String> readElements(XmlPullParser parser) throws Exception {
        Map<String, String> mapping = new LinkedHashMap<>();
        // On entry the parser must sit on the opening element, counted as depth 1. Only direct
        // children (depth 2) are read, and the loop ends on that element's end tag.
        int depth = 1;
        while (depth > 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
                if (depth == 2 && MAPPING.equals(parser.getName())) {
                    String variable = parser.getAttributeValue(null, "variable");
                    String source = parser.getAttributeValue(null, "source");
                    if (variable != null && !variable.isEmpty() && source != null) {
                        mapping.put(key(
                            parser.getAttributeValue(null, "repeatGroup"), variable,
                            parser.getAttributeValue(null, "format")), source);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // A document that ends early stops the read and keeps whatever was gathered.
                break;
            }
        }
        return mapping;
    }

    /** Parses either the JSON or the legacy {@code a:b;} form to a mapping. Never null. */
    public static Map<String, String> parse(String stored) {
        if (isEncoded(stored)) {
            return decode(stored);
        }
        // Legacy entries go into a HashMap, so unlike the JSON form their order is not kept.
        Map<String, String> mapping = new HashMap<>();
        if (stored == null || stored.isEmpty()) {
            return mapping;
        }
        // '>' may be stored escaped as &gt; and is unescaped before splitting. Example:
        // "src1:age-&gt;None;" gives key "age->None" with value "src1". Entries without a colon
        // are dropped.
        for (String entry : stored.replace("&gt;", ">").split(";")) {
            // A limit of 2 splits at the first colon only, so the key part may itself contain
            // colons.
            String[] split = entry.split(":", 2);
            if (split.length == 2) {
                // the part after the colon is the key
                mapping.put(split[1], split[0]);
            }
        }
        return mapping;
    }

    /**
     * A form's variable mapping: the one stored on the {@link AddOnFormDefinition}
     * (parsed from its raw {@code formMap} string) or, when there is none, the form's own map.
     */
    public static Map<String, String> of(AddOnFormDefinition definition, Form bundled) {
        // An empty formMap string still wins and yields an empty map. Only null falls back to the
        // form's own map.
        if (definition != null && definition.formMap != null) {
            return parse(definition.formMap);
        }
        return bundled == null ? new HashMap<String, String>() : bundled.getFormMap();
    }
}
