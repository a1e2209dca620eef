/*
 * Holds one new-head-of-region event kind, with code "NHR" and its string resource id, plus
 * INVALID_ENUM keyed "-1"; getFrom maps a code back to either of these two constants.
 */
package org.zendazo.hds.explorer.model.enums.temporal;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

public enum RegionHeadStartType {

    NEW_HEAD_OF_REGION("NHR", R.string.eventType_new_hor),

    INVALID_ENUM("-1",R.string.invalid_enum_value);

    public String code;
    public int name;

    RegionHeadStartType(String code, int name) {
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return code;
    }

    public static RegionHeadStartType getFrom(String code) {

        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, RegionHeadStartType> MAP;

    static {
        // This block runs after both constants exist, because enum constants initialise before the
        // static fields declared after them.
        MAP = new HashMap<>();
        for (RegionHeadStartType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
