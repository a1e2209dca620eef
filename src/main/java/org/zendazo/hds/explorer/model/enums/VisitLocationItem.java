/*
 * Turns the text code stored for a visit's place back into its constant, by a lookup in a table
 * filled once when the enum loads.
 */
package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a visit took place.
 */
public enum VisitLocationItem {

    HOME("HOME"),
    OTHER_PLACE("OTHER_PLACE");

    public final String code;

    VisitLocationItem(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static VisitLocationItem getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    /**
     * Keyed by each constant's code; a lookup of a code not listed here gives null.
     */
    private static final Map<String, VisitLocationItem> MAP;

    static {
        MAP = new HashMap<>();
        for (VisitLocationItem item : values()) {
            MAP.put(item.code, item);
        }
    }
}
