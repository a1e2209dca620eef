package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The role of the person who stands in for the head of a household.
 */
public enum ProxyHeadRole {

    RELATIVE("RELATIVE"),
    CAREGIVER("CAREGIVER"),
    OTHER("OTHER"),
    /**
     * getFrom("-1") returns this constant. Null comes back only for null or for codes not listed
     * here.
     */
    INVALID_ENUM("-1");

    public final String code;

    ProxyHeadRole(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static ProxyHeadRole getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, ProxyHeadRole> MAP;

    static {
        MAP = new HashMap<>();
        for (ProxyHeadRole item : values()) {
            MAP.put(item.code, item);
        }
    }
}
