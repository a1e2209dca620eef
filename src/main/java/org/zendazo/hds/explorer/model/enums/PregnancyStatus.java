/*
 * Names the state of a registered pregnancy by a string code equal to the constant's name, and
 * getFrom looks codes up in a table built once when the enum class loads.
 */
package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of a registered pregnancy.
 */
public enum PregnancyStatus {

    PREGNANT("PREGNANT"),
    DELIVERED("DELIVERED"),
    LOST_TRACK("LOST_TRACK");

    public final String code;

    PregnancyStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static PregnancyStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, PregnancyStatus> MAP;

    static {
        MAP = new HashMap<>();
        // values() covers every constant, so each code is a key, and a null or unknown code gives
        // null.
        for (PregnancyStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
