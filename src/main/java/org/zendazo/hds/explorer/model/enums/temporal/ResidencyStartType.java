package org.zendazo.hds.explorer.model.enums.temporal;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * How a residency in a household started, by the event codes of the site.
 */
public enum ResidencyStartType {

    ENUMERATION("ENU", R.string.eventType_enumeration),
    BIRTH("BIR", R.string.eventType_birth),
    INTERNAL_INMIGRATION("ENT", R.string.eventType_internal_inmigration),
    EXTERNAL_INMIGRATION("XEN", R.string.eventType_external_inmigration),
    /**
     * Its code "-1" maps back to it, so it is not treated as unknown.
     */
    INVALID_ENUM("-1", R.string.invalid_enum_value);

    public final String code;
    /** The string resource of the label shown to the user. */
    public final int name;

    ResidencyStartType(String code, int name) {
        this.code = code;
        // The label resource; name() still gives the identifier, such as ENUMERATION.
        this.name = name;
    }

    /**
     * Null or unknown codes give null.
     */
    public static ResidencyStartType getFrom(String code) {
        if (code == null) return null;

        // The lookup is case-sensitive: "enu" gives null.
        return MAP.get(code);
    }

    private static final Map<String, ResidencyStartType> MAP;

    static {
        // Filled once at class load; each code must be distinct.
        MAP = new HashMap<>();
        for (ResidencyStartType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
