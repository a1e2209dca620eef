package org.zendazo.hds.explorer.eligibility;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The verdict on one form, for one subject, on one visit. */
public final class Eligibility {

    public static final String UNIT_YEARS = "years";
    public static final String UNIT_DAYS  = "days";

    public final FormState state;

    public final Reason reason;

    /** The bound the reason depends on - null when the reason has no number to show. */
    public final Integer bound;

    /** The unit of {@link #bound}, such as {@link #UNIT_YEARS} - null when there is no bound. */
    public final String boundUnit;

    /**
     * False sends the form off the menu entirely.
     */
    public final boolean listed;

    /** The rules a refusal cites - empty unless the reason is they failed. */
    public final List<EligibilityRule> rules;

    private Eligibility(FormState state, Reason reason, Integer bound, String boundUnit, boolean listed) {
        this(state, reason, bound, boundUnit, listed, Collections.<EligibilityRule>emptyList());
    }

    private Eligibility(FormState state, Reason reason, Integer bound, String boundUnit, boolean listed, List<EligibilityRule> rules) {
        this.state = state;
        this.reason = reason;
        this.bound = bound;
        this.boundUnit = boundUnit;
        this.listed = listed;
        this.rules = rules;
    }

    static Eligibility available() {
        return new Eligibility(FormState.AVAILABLE, Reason.NONE, null, null, true);
    }

    static Eligibility collected(Reason reason) {
        return new Eligibility(FormState.COLLECTED, reason, null, null, true);
    }

    static Eligibility notApplicable(Reason reason) {
        return new Eligibility(FormState.NOT_APPLICABLE, reason, null, null, true);
    }

    /**
     * The int is boxed here, so bound is non-null exactly when this factory or a copy of it built
     * the result.
     */
    static Eligibility notApplicable(Reason reason, int bound, String boundUnit) {
        return new Eligibility(FormState.NOT_APPLICABLE, reason, bound, boundUnit, true);
    }

    static Eligibility notInAnyGroup(List<EligibilityRule> rules) {
        return new Eligibility(FormState.NOT_APPLICABLE, Reason.NOT_IN_ANY_GROUP, null, null, true, rules);
    }

    static Eligibility notOnTablet() {
        return new Eligibility(FormState.NOT_ON_TABLET, Reason.DEFINITION_MISSING, null, null, true);
    }

    static Eligibility disabled() {
        return new Eligibility(FormState.DISABLED, Reason.FORM_DISABLED, null, null, false);
    }

    /**
     * Not offered and disabled results start unlisted, unlike the other refusals.
     */
    static Eligibility notOffered(Reason reason) {
        return new Eligibility(FormState.NOT_OFFERED, reason, null, null, false);
    }

    /** Moves an evaluation off the menu without changing its state. */
    Eligibility unlisted() {
        // Shares the same rules list and keeps every other field.
        return new Eligibility(state, reason, bound, boundUnit, false, rules);
    }

    public boolean isAvailable() {
        return state == FormState.AVAILABLE;
    }

    public boolean isOffered() {
        return state.isOffered();
    }

    /**
     * "state:reason", followed by the cited rules when there are any, or else
     * by the bound in its unit when there is one.
     */
    public String describe() {

        String out = state.name().toLowerCase(Locale.ROOT) + ":" + reason.code;

        // Cited rules take precedence, so a bound is never shown alongside them.
        if (!rules.isEmpty()) {
            return out + "(" + EligibilityRule.format(rules) + ")";
        }

        if (bound == null) {
            return out;
        }
        // For example "not_applicable:" followed by the reason code and "(12 years)".
        return out + "(" + bound + " " + boundUnit + ")";
    }

    @Override
    public String toString() {
        return describe() + (listed ? "" : " [unlisted]");
    }
}
