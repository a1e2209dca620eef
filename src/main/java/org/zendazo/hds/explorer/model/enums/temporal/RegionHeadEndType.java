package org.zendazo.hds.explorer.model.enums.temporal;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * How a region head's term ended; NOT_APPLICABLE while the head is in office.
 */
public enum RegionHeadEndType {

    NOT_APPLICABLE("NA", R.string.eventType_not_applicable),
    CHANGE_OF_HEAD_OF_REGION("CHR", R.string.eventType_change_hor),
    /**
     * getFrom("-1") gives this constant; only unknown or null codes give null.
     */
    INVALID_ENUM("-1", R.string.invalid_enum_value);

    public final String code;
    /** The string resource of the label shown to the user. */
    public final int name;

    RegionHeadEndType(String code, int name) {
        this.code = code;
        // The label resource id; name() still gives the identifier, such as NOT_APPLICABLE.
        this.name = name;
    }

    /**
     * Null or unknown codes give null.
     */
    public static RegionHeadEndType getFrom(String code) {
        if (code == null) return null;

        // The lookup is case-sensitive, so "chr" gives null.
        return MAP.get(code);
    }

    private static final Map<String, RegionHeadEndType> MAP;

    static {
        // Built once; a duplicate code would hide the earlier constant.
        MAP = new HashMap<>();
        for (RegionHeadEndType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
