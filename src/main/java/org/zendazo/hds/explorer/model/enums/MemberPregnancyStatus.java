package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a woman is pregnant, as last recorded on her member row.
 */
public enum MemberPregnancyStatus {

    PREGNANT("PREGNANT"),
    /**
     * Only "PREGNANT" and "NOT_PREGNANT" map. There is no INVALID_ENUM, so "-1", null and any
     * other code give null.
     */
    NOT_PREGNANT("NOT_PREGNANT");

    public final String code;

    MemberPregnancyStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static MemberPregnancyStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, MemberPregnancyStatus> MAP;

    static {
        MAP = new HashMap<>();
        for (MemberPregnancyStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
