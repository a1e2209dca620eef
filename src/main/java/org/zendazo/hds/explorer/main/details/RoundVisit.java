package org.zendazo.hds.explorer.main.details;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.NoVisitReason;
import org.zendazo.hds.explorer.model.enums.VisitReason;

/**
 * Rules for a round's visit: what opens when a visit is created or reopened, which reason a
 * not-possible visit keeps, and keeping the first not-possible attempt.
 */
public final class RoundVisit {

    /** What opens when a visit is created. */
    public enum Opening {
        /** There is no round visit yet. */
        NEW_VISIT,
        /** The round visit is not marked as not possible. */
        VISIT_SCREEN,
        /** The round visit is not possible and its form was saved. */
        SAVED_FORM,
        /** The round visit is not possible and no form was saved. */
        FORM_ON_DOWNLOADED_VISIT
    }

    /** What opens when the last visit is reopened. */
    public enum Reopening {
        /** The last visit was created on the device. */
        LAST_VISIT,
        /** There is a round visit. */
        ROUND_VISIT,
        /** Nothing to reopen. */
        NEW_VISIT
    }

    /** A not-possible attempt: its date, reason and other-reason text. */
    public static final class Attempt {
        public final Date date;
        public final NoVisitReason reason;
        public final String reasonOther;

        Attempt(Date date, NoVisitReason reason, String reasonOther) {
            this.date = date;
            this.reason = reason;
            this.reasonOther = reasonOther;
        }
    }

    private RoundVisit() {
    }

    public static Opening onCreateVisit(Visit roundVisit, boolean formSaved) {
        if (roundVisit == null) return Opening.NEW_VISIT;
        // A null visitPossible counts as possible and opens the visit screen.
        if (!isNotPossible(roundVisit)) return Opening.VISIT_SCREEN;
        return formSaved ? Opening.SAVED_FORM : Opening.FORM_ON_DOWNLOADED_VISIT;
    }

    public static Reopening onReopenLast(Visit lastVisit, Visit roundVisit) {
        // A last visit created on the device is reopened before any round visit.
        if (lastVisit != null && lastVisit.recentlyCreated) return Reopening.LAST_VISIT;
        if (roundVisit != null) return Reopening.ROUND_VISIT;
        return Reopening.NEW_VISIT;
    }

    /**
     * The path of the visit's saved form, or null when there is none or the file does not exist.
     */
    public static String savedFormOf(Visit roundVisit) {
        // A blank path is treated as no form without touching the file system.
        if (roundVisit == null || roundVisit.recentlyCreatedUri == null
                || roundVisit.recentlyCreatedUri.trim().isEmpty()) return null;
        // The file is checked on every call, so a deleted form gives null.
        return new File(roundVisit.recentlyCreatedUri).isFile() ? roundVisit.recentlyCreatedUri : null;
    }

    /** {@code visitPossible} FALSE means not possible; null is not. */
    public static boolean isNotPossible(Visit visit) {
        return visit != null && Boolean.FALSE.equals(visit.visitPossible);
    }

    /**
     * The reason a not-possible visit keeps, or null when there is none to keep.
     */
    public static VisitReason reasonToKeep(Visit visit) {
        // An invalid reason is treated as none, so no answers are written for it.
        return isNotPossible(visit) && visit.visitReason != null && visit.visitReason != VisitReason.INVALID_ENUM
                ? visit.visitReason
                : null;
    }

    /**
     * The form answers for the kept reason, mapped through {@link HhlMappers}.
     *
     * @param householdHead when true, a new-household reason also marks the visit possible
     * @return an empty map when the reason has no mapping
     */
    public static Map<String, String> reasonAnswers(Visit roundVisit, boolean householdHead) {
        Map<String, String> writes = new LinkedHashMap<>();
        VisitReason reason = reasonToKeep(roundVisit);
        String reasonVisit = HhlMappers.toReasonVisit(reason);
        // No mapping leaves the map empty; reason is non-null past this point only because a
        // mapping was found.
        if (reasonVisit == null) {
            return writes;
        }
        writes.put("reasonVisit", reasonVisit);
        writes.put("visitReason", reason.code);
        // A null other-reason is written as empty, clearing any earlier text.
        writes.put("otherReason", roundVisit.otherReason == null ? "" : roundVisit.otherReason);
        // Only the household head case marks a new-household visit possible.
        if (reason == VisitReason.NEW_HOUSEHOLD && householdHead) {
            writes.put("visitPossible", "1");
        }
        return writes;
    }

    /**
     * The attempt recorded by a not-possible visit, or null for any other visit.
     */
    public static Attempt attemptOf(Visit roundVisit) {
        // A null visitPossible gives no attempt.
        if (!isNotPossible(roundVisit)) return null;
        return new Attempt(roundVisit.visitDate, roundVisit.visitNotPossibleReason, roundVisit.otherReasonnot);
    }

    /**
     * Stores the first attempt on a visit that has become possible, and sets its visit date.
     *
     * @return false when the visit is not possible or there is no attempt to keep
     */
    public static boolean keepFirstAttempt(Visit roundVisit, Attempt attempt, Date attemptDate) {
        // Only a visit explicitly possible takes the attempt; null counts as not possible.
        if (roundVisit == null || attempt == null || !Boolean.TRUE.equals(roundVisit.visitPossible)) {
            return false;
        }
        roundVisit.firstAttemptDate = attempt.date;
        roundVisit.firstAttemptReason = attempt.reason;
        roundVisit.firstAttemptReasonOther = attempt.reasonOther;
        // Run after the attempt fields are copied; the attempt's own date is kept separately from
        // the new visit date.
        roundVisit.visitDate = attemptDate;
        return true;
    }
}
