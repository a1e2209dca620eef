package org.zendazo.hds.explorer.data.status;

import org.zendazo.hds.explorer.model.Visit;

/**
 * Where a household stands with its visits.
 */
public final class HouseholdVisitStatus {

    private HouseholdVisitStatus() {
    }

    /** Whether the visit is still going on: it exists and has not been finished. */
    public static boolean isOpen(Visit visit) {
        return visit != null && !visit.finished;
    }
}
