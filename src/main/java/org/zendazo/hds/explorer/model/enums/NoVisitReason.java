package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Why a household could not be visited. The house-related codes are shared with
 * {@link HouseholdStatus}.
 */
public enum NoVisitReason {

    HOUSE_OCCUPIED("HOUSE_OCCUPIED"),
    HOUSE_VACANT("HOUSE_VACANT"),
    HOUSE_ABANDONED("HOUSE_ABANDONED"),
    HOUSE_DESTROYED("HOUSE_DESTROYED"),
    /**
     * The five HOUSE_ codes are the HouseholdStatus codes, so HouseholdStatus.getFrom(reason.code)
     * works for them. Keep both enums' codes equal.
     */
    HOUSE_NOT_FOUND("HOUSE_NOT_FOUND"),
    /**
     * NO_RESPONDENT, REFUSE and OTHER have no HouseholdStatus code, so that conversion gives null
     * for them.
     */
    NO_RESPONDENT("NO_RESPONDENT"),
    REFUSE("REFUSE"),
    OTHER("OTHER");

    public final String code;

    NoVisitReason(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static NoVisitReason getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, NoVisitReason> MAP;

    static {
        MAP = new HashMap<>();
        for (NoVisitReason item : values()) {
            MAP.put(item.code, item);
        }
    }
}
