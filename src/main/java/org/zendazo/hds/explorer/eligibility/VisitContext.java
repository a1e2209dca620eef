package org.zendazo.hds.explorer.eligibility;

/**
 * The facts of the visit being planned that have nothing to do with one particular form:
 * which round, the age thresholds in use, and what has already been collected.
 *
 * <p>{@link #collected} is asked per form and subject rather than captured up front as a set.
 */
public final class VisitContext {

    /**
     * Upper age bound used for pregnancy checks, in years; each threshold below is a public field
     * so a caller may override the default per visit.
     */
    public static final int DEFAULT_MAXIMUM_PREGNANCY_AGE = 49;
    public static final int DEFAULT_MINIMUM_RESPONDENT_AGE = 18;
    public static final int DEFAULT_MINIMUM_HEAD_AGE = 18;
    /**
     * Shared default for mother and spouse minimum ages, lower than the respondent and head
     * minimums of 18.
     */
    public static final int DEFAULT_MINIMUM_AGE = 12;
    /** The baseline round. Any round at or below this counts as baseline. */
    public static final int BASELINE_ROUND = 0;

    /** The date the visit is being planned on. */
    public final Day visitDate;

    /** The scheduled round. Null means unknown. */
    public Integer roundNumber;

    public int maximumPregnancyAge = DEFAULT_MAXIMUM_PREGNANCY_AGE;
    public int minimumRespondentAge = DEFAULT_MINIMUM_RESPONDENT_AGE;
    public int minimumHeadAge = DEFAULT_MINIMUM_HEAD_AGE;
    public int minimumMotherAge = DEFAULT_MINIMUM_AGE;
    public int minimumSpouseAge = DEFAULT_MINIMUM_AGE;

    /** How far collection of a form for a subject has got. */
    public enum Collected { NOTHING, DRAFT, COMPLETED }

    /**
     * What has already been collected for a form and subject. Null means nothing has been
     * collected, every time.
     */
    public CollectedLookup collected = NOTHING_COLLECTED;

    /**
     * Defaults to false, since a boolean field starts unset.
     */
    public boolean regionHeadSupported;

    /** Answers what has been collected for one form and subject. */
    public interface CollectedLookup {
        Collected of(FormFacts form, Subject subject);
    }

    /**
     * A lambda with no state, so one shared instance serves every context.
     */
    private static final CollectedLookup NOTHING_COLLECTED = (form, subject) -> Collected.NOTHING;

    public VisitContext(Day visitDate) {
        // A visit date is required at construction; the round number may stay null.
        if (visitDate == null) {
            throw new IllegalArgumentException("a visit context needs the visit date");
        }
        this.visitDate = visitDate;
    }

    public boolean isBaseline() {
        return isBaseline(roundNumber);
    }

    public static boolean isBaseline(Integer round) {
        // An unknown round is not baseline.
        return round != null && round <= BASELINE_ROUND;
    }

    /**
     * Asks the lookup, treating a missing lookup or a missing answer as nothing collected.
     */
    Collected collected(FormFacts form, Subject subject) {
        // Read into a local once so a concurrent reassignment of the public field cannot change
        // the lookup between the null check and the call.
        CollectedLookup lookup = collected;
        Collected reported = lookup == null ? null : lookup.of(form, subject);
        // A lookup may itself answer null; that is folded into NOTHING as well, so callers never
        // see null.
        return reported == null ? Collected.NOTHING : reported;
    }
}
