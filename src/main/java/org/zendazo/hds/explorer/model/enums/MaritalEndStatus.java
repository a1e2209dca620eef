package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * How a marital relationship ended; NOT_APPLICABLE while it is still open.
 */
public enum MaritalEndStatus {

    /**
     * getFrom("NA") gives NOT_APPLICABLE and getFrom("-1") gives INVALID_ENUM. Both are non-null,
     * so a null check does not tell an ended union from an open one.
     */
    NOT_APPLICABLE("NA"),
    SEPARATED("SEP"),
    DIVORCED("DIV"),
    WIDOWED("WID"),
    INVALID_ENUM("-1");

    public final String code;

    MaritalEndStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static MaritalEndStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, MaritalEndStatus> MAP;

    static {
        MAP = new HashMap<>();
        for (MaritalEndStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
