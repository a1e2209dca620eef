package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a household is a regular family household or an institution.
 */
public enum HouseholdType {

    REGULAR("REGULAR"),
    /**
     * There is no INVALID_ENUM, so "-1" and any other unknown code give null from getFrom.
     */
    INSTITUTIONAL("INSTITUTIONAL");

    public final String code;

    HouseholdType(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static HouseholdType getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, HouseholdType> MAP;

    static {
        MAP = new HashMap<>();
        for (HouseholdType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
