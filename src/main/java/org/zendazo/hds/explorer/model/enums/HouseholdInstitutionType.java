package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The kind of institution an institutional household is.
 */
public enum HouseholdInstitutionType {

    /**
     * With a single constant, only "OTH" maps; every other code, "-1" included, gives null.
     */
    OTHER("OTH");

    public final String code;

    HouseholdInstitutionType(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static HouseholdInstitutionType getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, HouseholdInstitutionType> MAP;

    static {
        MAP = new HashMap<>();
        for (HouseholdInstitutionType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
