package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * A member's relationship to the head of the household. The codes are the core relationship codes
 * the form mappers write.
 */
public enum HeadRelationshipType {

    HEAD_OF_HOUSEHOLD("HOH", R.string.headRelationshipType_head),
    SPOUSE("SPO", R.string.headRelationshipType_spouse),
    /**
     * One code covers both sexes: son and daughter both map to "SON", and brother and sister to
     * "BRO".
     */
    SON_DAUGHTER("SON", R.string.headRelationshipType_son_daughter),
    BROTHER_SISTER("BRO", R.string.headRelationshipType_brother_sister),
    GRANDCHILD("GCH", R.string.headRelationshipType_grandchild),
    PARENT("PAR", R.string.headRelationshipType_parent),
    NOT_RELATED("NOR", R.string.headRelationshipType_not_related),
    OTHER_RELATIVE("OTH", R.string.headRelationshipType_other_relative),
    DONT_KNOW("DNK", R.string.headRelationshipType_dont_know),
    /**
     * getFrom("-1") gives this constant, not null.
     */
    INVALID_ENUM("-1", R.string.invalid_enum_value);

    public final String code;
    /** The string resource of the label shown to the user. */
    public final int name;

    HeadRelationshipType(String code, int name) {
        this.code = code;
        // This field is the label resource; name() still gives the identifier, such as "SPOUSE".
        this.name = name;
    }

    /**
     * Null or unknown codes give null.
     */
    public static HeadRelationshipType getFrom(String code) {
        if (code == null) return null;

        // Lookups match case exactly: "HOH" gives HEAD_OF_HOUSEHOLD, while "hoh" gives null.
        return MAP.get(code);
    }

    private static final Map<String, HeadRelationshipType> MAP;

    static {
        MAP = new HashMap<>();
        for (HeadRelationshipType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
