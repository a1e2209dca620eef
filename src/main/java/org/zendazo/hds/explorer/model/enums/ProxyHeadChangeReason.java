package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Why a household's proxy head was set or changed. OTHER asks for a description.
 */
public enum ProxyHeadChangeReason {

    NEW_PROXY_HEAD("NEW_PROXY_HEAD"),
    PROXY_HEAD_LEFT("PROXY_HEAD_LEFT"),
    PROXY_HEAD_DIED("PROXY_HEAD_DIED"),
    OTHER("OTHER"),
    /**
     * "-1" is a real key, so getFrom("-1") gives INVALID_ENUM. Only null and codes not listed here
     * give null.
     */
    INVALID_ENUM("-1");

    public final String code;

    ProxyHeadChangeReason(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static ProxyHeadChangeReason getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, ProxyHeadChangeReason> MAP;

    static {
        MAP = new HashMap<>();
        for (ProxyHeadChangeReason item : values()) {
            MAP.put(item.code, item);
        }
    }
}
