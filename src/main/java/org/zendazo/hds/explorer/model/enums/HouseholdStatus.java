package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * Whether a household's house is lived in. The codes are shared with the house-related
 * {@link NoVisitReason} constants, so a reason converts to a status by its code.
 */
public enum HouseholdStatus {

    /**
     * Each code equals the code of the NoVisitReason constant of the same name. Changing one on
     * either side breaks HouseholdStatus.getFrom(reason.code).
     */
    HOUSE_OCCUPIED("HOUSE_OCCUPIED", R.string.householdStatus_occupied),
    HOUSE_VACANT("HOUSE_VACANT", R.string.householdStatus_vacant),
    HOUSE_ABANDONED("HOUSE_ABANDONED", R.string.householdStatus_abandoned),
    HOUSE_DESTROYED("HOUSE_DESTROYED", R.string.householdStatus_destroyed),
    HOUSE_NOT_FOUND("HOUSE_NOT_FOUND", R.string.householdStatus_not_found);

    public final String code;
    /** The string resource of the short label shown on a badge. */
    public final int shortName;

    HouseholdStatus(String code, int shortName) {
        this.code = code;
        this.shortName = shortName;
    }

    /**
     * Null or unknown codes give null.
     */
    public static HouseholdStatus getFrom(String code) {
        if (code == null) return null;

        // There is no "-1" constant here, so getFrom("-1") gives null. So do the codes of
        // NO_RESPONDENT, REFUSE and OTHER.
        return MAP.get(code);
    }

    private static final Map<String, HouseholdStatus> MAP;

    static {
        MAP = new HashMap<>();
        for (HouseholdStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
