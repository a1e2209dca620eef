package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Why a member was not seen at a visit. OTHER asks for a description.
 */
public enum IncompleteVisitReason {

    NOT_AT_HOME("NOT_AT_HOME"),
    REFUSED("REFUSED"),
    OTHER("OTHER"),
    /**
     * getFrom("-1") returns this constant rather than null, so a null check alone does not catch
     * it.
     */
    INVALID_ENUM("-1");

    public final String code;

    IncompleteVisitReason(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static IncompleteVisitReason getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, IncompleteVisitReason> MAP;

    static {
        MAP = new HashMap<>();
        for (IncompleteVisitReason item : values()) {
            MAP.put(item.code, item);
        }
    }
}
