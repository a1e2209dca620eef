/*
 * Enumerates the reasons a form can be withheld, marked done or offered no more, each carrying a
 * lowercase code string. messageKey builds a front-end resource key from that code, and fromCode
 * maps a code back to its constant.
 */
package org.zendazo.hds.explorer.eligibility;

/**
 * Why a form is NOT on offer (or is offered no more).
 *
 * The codes are stable strings; see {@link #messageKey()}.
 */
public enum Reason {

    // ── not a reason, not an exclusion ───────────────────────────────
    NONE("none"),

    COLLECTED_THIS_VISIT("collected_this_visit"),

    /**
     * Chosen instead of COLLECTED_THIS_VISIT when a collected form repeats ONCE_PER_ROUND.
     */
    COLLECTED_THIS_ROUND("collected_this_round"),

    NO_SUBJECT("no_subject"),

    WRONG_SUBJECT_TYPE("wrong_subject_type"),

    NOT_RESIDENT("not_resident"),

    WRONG_GENDER("wrong_gender"),

    /**
     * Reported with the limit and its unit, "years" or "days", whichever set of limits applied.
     */
    BELOW_MIN_AGE("below_min_age"),

    ABOVE_MAX_AGE("above_max_age"),

    NOT_IN_ANY_GROUP("not_in_any_group"),

    NOT_HOUSEHOLD_HEAD("not_household_head"),

    RESPONDENT_NOT_REGISTERED("respondent_not_registered"),

    NO_RESIDENT_HEAD("no_resident_head"),

    HOUSEHOLD_INSTITUTIONAL("household_institutional"),

    HOUSEHOLD_NEWLY_REGISTERED("household_newly_registered"),

    HOUSEHOLD_HAS_NO_RESIDENTS("household_has_no_residents"),

    SINGLE_RESIDENT("single_resident"),

    NO_PENDING_DEATH("no_pending_death"),

    NO_LOCATION("no_location"),

    BELOW_MIN_MOTHER_AGE("below_min_mother_age"),

    ABOVE_MAX_PREGNANCY_AGE("above_max_pregnancy_age"),

    BELOW_MIN_SPOUSE_AGE("below_min_spouse_age"),

    BELOW_MIN_HEAD_AGE("below_min_head_age"),

    BELOW_MIN_RESPONDENT_AGE("below_min_respondent_age"),

    ALREADY_PREGNANT("already_pregnant"),

    NOT_PREGNANT("not_pregnant"),

    MEMBER_ALREADY_VISITED("member_already_visited"),

    MEMBER_NOT_UPLOADED("member_not_uploaded"),

    REGISTERED_THIS_VISIT("registered_this_visit"),

    DEFINITION_MISSING("definition_missing"),

    FORM_DISABLED("form_disabled"),

    MODULE_NOT_SELECTED("module_not_selected"),

    FOLLOW_UP_ONLY("follow_up_only"),

    FOLLOW_ON_ONLY("follow_on_only"),

    /**
     * Given only when the round is baseline and the form is not used then.
     */
    NOT_USED_AT_BASELINE("not_used_at_baseline"),

    /**
     * Returned for a region form once the subject is neither a member nor a household.
     */
    SUBJECT_NOT_SUPPORTED("subject_not_supported"),

    /**
     * Returned for core forms that have no tile.
     */
    NO_VISIT_ENTRY("no_visit_entry"),
    REGION_HEAD_NOT_SUPPORTED("region_head_not_supported");

    public final String code;

    Reason(String code) { this.code = code; }

    /**
     * The resource key the front end resolves, e.g.
     * {@code NOT_RESIDENT.messageKey()} is {@code eligibility.reason.not_resident}.
     */
    public String messageKey() { return "eligibility.reason." + code; }

    /**
     * Matches exactly and case-sensitively, so "not_resident" gives NOT_RESIDENT, while
     * "NOT_RESIDENT", null or an unknown code gives null.
     */
    public static Reason fromCode(String code) {
        for (Reason reason : values())
            if (reason.code.equals(code)) return reason;
        return null;
    }
}
