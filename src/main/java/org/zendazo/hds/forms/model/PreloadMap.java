package org.zendazo.hds.forms.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values a form opens with, by question name: a text, or a {@link RepeatObject} giving one
 * item of a repeat per row.
 */
public class PreloadMap extends LinkedHashMap<String, Object> {

    public PreloadMap() {
    }

    public PreloadMap(Map<String, ?> values) {
        // Copies the entries in the given map's iteration order; later changes to the source are
        // not seen.
        super(values);
    }
}
