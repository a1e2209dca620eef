package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a pregnancy visit is made before or after the delivery.
 */
public enum PregnancyVisitType {

    ANTEPARTUM("ANTEPARTUM"),
    /**
     * Only the two exact codes map. Lower-case "antepartum" and "-1" give null, since there is no
     * INVALID_ENUM.
     */
    POSTPARTUM("POSTPARTUM");

    public final String code;

    PregnancyVisitType(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static PregnancyVisitType getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, PregnancyVisitType> MAP;

    static {
        MAP = new HashMap<>();
        for (PregnancyVisitType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
