/*
 * Derives a household's status after a visit. An occupied household yields HOUSE_OCCUPIED only
 * when it is flagged as a potential drop. Otherwise, one of five house-related no-visit reasons
 * maps through its code, and anything else gives null.
 */
package org.zendazo.hds.explorer.main.details;

import java.util.Arrays;
import java.util.List;

import org.zendazo.hds.explorer.model.enums.HouseholdStatus;
import org.zendazo.hds.explorer.model.enums.NoVisitReason;

public final class VisitHouseholdStatus {

    private static final List<NoVisitReason> HOUSEHOLD_STATUSES = Arrays.asList(
            NoVisitReason.HOUSE_OCCUPIED, NoVisitReason.HOUSE_VACANT,
            NoVisitReason.HOUSE_ABANDONED, NoVisitReason.HOUSE_DESTROYED,
            NoVisitReason.HOUSE_NOT_FOUND);

    private VisitHouseholdStatus() {
    }

    public static HouseholdStatus after(Boolean householdOccupied, NoVisitReason reason,
                                        boolean potentialDrop) {
        if (Boolean.TRUE.equals(householdOccupied)) {
            return potentialDrop ? HouseholdStatus.HOUSE_OCCUPIED : null;
        }
        // Reasons outside this list, and a null reason, leave the status unset.
        if (reason != null && HOUSEHOLD_STATUSES.contains(reason)) {
            return HouseholdStatus.getFrom(reason.code);
        }
        return null;
    }
}
