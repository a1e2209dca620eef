package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a member is still followed in the site.
 */
public enum MemberStatus {

    RESIDENT("RESIDENT"),
    OUTMIGRATED("OUTMIGRATED"),
    /**
     * "DECEASED" is also NewBornStatus's code. Each getFrom looks only in its own map, so the same
     * string converts in either enum.
     */
    DECEASED("DECEASED");

    public final String code;

    MemberStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static MemberStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, MemberStatus> MAP;

    static {
        MAP = new HashMap<>();
        for (MemberStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
