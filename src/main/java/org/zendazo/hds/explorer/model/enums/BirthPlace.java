package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * Where a child was born, or where the mother plans to give birth. The codes are the core
 * birth place values the pregnancy forms write.
 */
public enum BirthPlace {

    HOME("HOME", R.string.birthPlace_home),
    HOSPITAL("HOSPITAL", R.string.birthPlace_hospital),
    HEALTH_CENTER_CLINIC("HEALTH_CENTER_CLINIC", R.string.birthPlace_health_center_clinic),
    HEALTH_POST("HEALTH_POST", R.string.birthPlace_health_post),
    PRIVATE_HOSPITAL_CLINIC("PRIVATE_HOSPITAL_CLINIC", R.string.birthPlace_private_hospital_clinic),
    TRADITIONAL_MIDWIFE("TRADITIONAL_MIDWIFE", R.string.birthPlace_traditional_midwife),
    OTHER("OTHER", R.string.birthPlace_other),
    /**
     * getFrom("-1") gives this constant, not null, because "-1" is in the map like any other code.
     */
    INVALID_ENUM("-1", R.string.invalid_enum_value);

    public final String code;
    /** The string resource of the label shown to the user. */
    public final int name;

    BirthPlace(String code, int name) {
        this.code = code;
        // This field holds the label resource; name() still returns the constant's identifier,
        // such as "HOME".
        this.name = name;
    }

    /**
     * Null or unknown codes give null.
     */
    public static BirthPlace getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, BirthPlace> MAP;

    static {
        MAP = new HashMap<>();
        for (BirthPlace item : values()) {
            // Codes must be unique. A second constant with the same code would replace the first
            // here, and lookups could no longer reach it.
            MAP.put(item.code, item);
        }
    }
}
