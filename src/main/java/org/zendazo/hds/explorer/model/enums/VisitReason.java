/*
 * Turns the text code stored for a visit's reason back into its constant, by a lookup in a table
 * filled once when the enum loads.
 */
package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Why a household was visited.
 */
public enum VisitReason {

    UPDATE_ROUNDS("UPDATE_ROUNDS"),
    BASELINE("BASELINE"),
    NEW_HOUSEHOLD("NEW_HOUSEHOLD"),
    DATA_CLEANING("DATA_CLEANING"),
    OTHER("OTHER"),
    /**
     * Its code is "-1", so getFrom("-1") gives this constant rather than null.
     */
    INVALID_ENUM("-1");

    public final String code;

    VisitReason(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static VisitReason getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, VisitReason> MAP;

    static {
        MAP = new HashMap<>();
        for (VisitReason item : values()) {
            MAP.put(item.code, item);
        }
    }
}
