package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * How a marital relationship started. The codes are those of {@link MaritalStatus}, so the
 * start status of an open union converts to the status of its members by code.
 */
public enum MaritalStartStatus {

    MARRIED("MAR"),
    LIVING_TOGHETER("LIV"),
    /**
     * MaritalStatus has no "-1" code. Converting this constant by code gives null there, unlike
     * MARRIED and LIVING_TOGHETER.
     */
    INVALID_ENUM("-1");

    public final String code;

    MaritalStartStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static MaritalStartStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, MaritalStartStatus> MAP;

    static {
        MAP = new HashMap<>();
        for (MaritalStartStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
