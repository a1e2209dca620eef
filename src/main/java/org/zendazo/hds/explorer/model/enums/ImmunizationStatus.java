/*
 * Gives each immunization state a string code and keeps a code-to-constant table filled once when
 * the enum loads, so getFrom is a single map lookup that returns null for a null or unlisted code.
 */
package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a child's immunizations are up to date.
 */
public enum ImmunizationStatus {

    UP_TO_DATE("UP_TO_DATE"),
    NOT_UP_TO_DATE("NOT_UP_TO_DATE"),
    NOT_STARTED("NOT_STARTED"),
    INVALID_ENUM("-1");

    public final String code;

    ImmunizationStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static ImmunizationStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, ImmunizationStatus> MAP;

    static {
        MAP = new HashMap<>();
        // Each code becomes a key; two constants sharing a code would leave only the later one
        // reachable.
        for (ImmunizationStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
