package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * How a child is fed at a postpartum visit.
 */
public enum BreastFeedingStatus {

    EXCLUSIVE("EXCLUSIVE"),
    PARTIAL("PARTIAL"),
    NONE("NONE"),
    /**
     * "-1" maps to INVALID_ENUM, so getFrom("-1") is not null. A lower-case "exclusive" is unknown
     * and gives null.
     */
    INVALID_ENUM("-1");

    public final String code;

    BreastFeedingStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static BreastFeedingStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, BreastFeedingStatus> MAP;

    static {
        MAP = new HashMap<>();
        for (BreastFeedingStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
