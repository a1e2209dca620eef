package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether the proxy head of a household is one of its members or someone from outside.
 */
public enum ProxyHeadType {

    MEMBER("MEMBER"),
    NON_MEMBER("NON_MEMBER"),
    /**
     * "MEMBER" and "NON_MEMBER" are distinct keys. "-1" gives INVALID_ENUM, and anything else
     * gives null.
     */
    INVALID_ENUM("-1");

    public final String code;

    ProxyHeadType(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static ProxyHeadType getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, ProxyHeadType> MAP;

    static {
        MAP = new HashMap<>();
        for (ProxyHeadType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
