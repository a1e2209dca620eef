package org.zendazo.hds.explorer.model.enums.temporal;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * How a relationship to the head of a household started.
 */
public enum HeadRelationshipStartType {

    ENUMERATION("ENU", R.string.eventType_enumeration),
    BIRTH("BIR", R.string.eventType_birth),
    INTERNAL_INMIGRATION("ENT", R.string.eventType_internal_inmigration),
    EXTERNAL_INMIGRATION("XEN", R.string.eventType_external_inmigration),
    NEW_HEAD_OF_HOUSEHOLD("NHH", R.string.eventType_new_hoh),
    /**
     * Has the real code "-1", so getFrom("-1") returns it rather than null.
     */
    INVALID_ENUM("-1", R.string.invalid_enum_value);

    public final String code;
    /** The string resource of the label shown to the user. */
    public final int name;

    HeadRelationshipStartType(String code, int name) {
        this.code = code;
        // The resource id; name() still returns the identifier, such as BIRTH.
        this.name = name;
    }

    /**
     * Null or unknown codes give null.
     */
    public static HeadRelationshipStartType getFrom(String code) {
        if (code == null) return null;

        // The lookup is exact text: "bir" gives null.
        return MAP.get(code);
    }

    private static final Map<String, HeadRelationshipStartType> MAP;

    static {
        // Filled once when the enum loads; every code must be distinct or one constant becomes
        // unreachable.
        MAP = new HashMap<>();
        for (HeadRelationshipStartType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
