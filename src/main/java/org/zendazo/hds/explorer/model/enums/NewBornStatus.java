package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a newborn is alive at a postpartum visit.
 */
public enum NewBornStatus {

    ALIVE("ALIVE"),
    /**
     * There is no INVALID_ENUM here: getFrom gives only ALIVE, DECEASED or null, and any unknown
     * code, "-1" included, reads as null.
     */
    DECEASED("DECEASED");

    public final String code;

    NewBornStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static NewBornStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, NewBornStatus> MAP;

    static {
        MAP = new HashMap<>();
        for (NewBornStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
