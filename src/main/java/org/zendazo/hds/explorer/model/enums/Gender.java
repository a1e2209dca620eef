package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * A member's sex, stored as its one-letter code.
 */
public enum Gender {

    MALE("M"),
    FEMALE("F");

    public final String code;

    Gender(String code) {
        this.code = code;
    }

    /**
     * Gives the same one-letter code getFrom takes, so getFrom(g.getId()) returns g. A lower-case
     * "m" gives null.
     */
    public String getId() {
        return code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static Gender getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, Gender> MAP;

    static {
        MAP = new HashMap<>();
        for (Gender item : values()) {
            MAP.put(item.code, item);
        }
    }
}
