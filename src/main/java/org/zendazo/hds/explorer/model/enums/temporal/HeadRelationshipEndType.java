package org.zendazo.hds.explorer.model.enums.temporal;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * How a relationship to the head of a household ended; NOT_APPLICABLE while it is open.
 */
public enum HeadRelationshipEndType {

    /**
     * "NA" marks a relationship still open, not a missing value; getFrom("NA") gives this
     * constant.
     */
    NOT_APPLICABLE("NA", R.string.eventType_not_applicable),
    INTERNAL_OUTMIGRATION("CHG", R.string.eventType_internal_outmigration),
    EXTERNAL_OUTMIGRATION("EXT", R.string.eventType_external_outmigration),
    DEATH("DTH", R.string.eventType_death),
    CHANGE_OF_HEAD_OF_HOUSEHOLD("CHH", R.string.eventType_change_hoh),
    INVALID_ENUM("-1", R.string.invalid_enum_value);

    public final String code;
    /** The string resource of the label shown to the user. */
    public final int name;

    HeadRelationshipEndType(String code, int name) {
        this.code = code;
        // This int field is the label resource; name() still returns the constant's identifier,
        // such as DEATH.
        this.name = name;
    }

    /**
     * Null or unknown codes give null.
     */
    public static HeadRelationshipEndType getFrom(String code) {
        if (code == null) return null;

        // The lookup is case-sensitive: "dth" gives null, while "-1" gives INVALID_ENUM.
        return MAP.get(code);
    }

    private static final Map<String, HeadRelationshipEndType> MAP;

    static {
        // Codes must stay unique; a repeated code would keep only the later constant here.
        MAP = new HashMap<>();
        for (HeadRelationshipEndType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
