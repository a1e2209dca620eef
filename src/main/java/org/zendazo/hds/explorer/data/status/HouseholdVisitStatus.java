package org.zendazo.hds.explorer.data.status;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.model.Visit;

/**
 * Where a household stands with its visits: never visited, a visit still going on, or visited,
 * with the day of its latest visit.
 */
public final class HouseholdVisitStatus {

    public enum Kind {
        NONE,
        OPEN,
        VISITED
    }

    /** A household with no visit. */
    public static final HouseholdVisitStatus NONE = new HouseholdVisitStatus(Kind.NONE, null);

    public final Kind kind;
    /** The day of the latest visit; null when there is none or it has no date. */
    public final Date lastVisitDate;

    private HouseholdVisitStatus(Kind kind, Date lastVisitDate) {
        this.kind = kind;
        this.lastVisitDate = lastVisitDate;
    }

    /** The status given by the household's latest visit; {@link #NONE} for null. */
    public static HouseholdVisitStatus of(Visit latestOrNull) {
        if (latestOrNull == null) return NONE;
        // The date is kept for an open visit too, so an ongoing visit still has a latest day.
        return new HouseholdVisitStatus(isOpen(latestOrNull) ? Kind.OPEN : Kind.VISITED, latestOrNull.visitDate);
    }

    public boolean isOpen() {
        return kind == Kind.OPEN;
    }

    /** Whether the visit is still going on: it exists and has not been finished. */
    public static boolean isOpen(Visit visit) {
        return visit != null && !visit.finished;
    }

    /**
     * The latest visit of each household, by household code. Visits without a household code are
     * skipped. The later visit date wins; an undated visit counts as the oldest, and between equal
     * dates the one stored last (the higher id) wins.
     */
    public static Map<String, Visit> lastVisitByHousehold(List<Visit> visits) {
        // A HashMap, so the result has no order.
        Map<String, Visit> latest = new HashMap<>();
        if (visits == null) return latest;
        for (Visit visit : visits) {
            if (visit == null || visit.householdCode == null) continue;
            Visit kept = latest.get(visit.householdCode);
            if (kept == null || isLater(visit, kept)) latest.put(visit.householdCode, visit);
        }
        return latest;
    }

    private static boolean isLater(Visit visit, Visit than) {
        if (visit.visitDate == null || than.visitDate == null) {
            // Exactly one date is null here, and the undated visit is the older one. When both are
            // null, the higher id wins.
            if (visit.visitDate != than.visitDate) return than.visitDate == null;
            return visit.id > than.id;
        }
        int compare = visit.visitDate.compareTo(than.visitDate);
        // Example: two visits on the same day with ids 7 and 9; the one with id 9 is kept.
        return compare != 0 ? compare > 0 : visit.id > than.id;
    }
}
