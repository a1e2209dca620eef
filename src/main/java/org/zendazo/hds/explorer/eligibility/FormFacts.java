package org.zendazo.hds.explorer.eligibility;

import java.util.Collections;
import java.util.List;

/**
 * The registry's view of ONE questionnaire: every input its eligibility needs,
 * held as plain values so the evaluator works without any database.
 */
public final class FormFacts {

    public static final String OBSERVATION_HANDLER = "OBSERVATION";
    public static final String SCOPE_ADD_ON = "ADD_ON";
    public static final String SCOPE_CORE = "CORE";

    /** The gender value that admits everyone. */
    public static final String GENDER_ALL = "ALL";

    public enum Repeat {
        /** Once per visit. */
        ONCE_PER_VISIT,
        /** Once per round. */
        ONCE_PER_ROUND,
        /** Any number of times in a visit. */
        MANY_PER_VISIT
    }

    // ── identity ─────────────────────────────────────────────────────────────
    public String owner;
    public String formId;
    /**
     * A new form defaults to an add-on written as an observation, which is neither a core event
     * nor a core observation.
     */
    public String scope = SCOPE_ADD_ON;
    public String writeHandler = OBSERVATION_HANDLER;
    /** Null unless the form is written through a core tile. */
    public CoreTile tile;
    /** The definition's own category; see {@link #categoryOrDefault()}. */
    public String category;

    // ── target ───────────────────────────────────────────────────────────────
    public String gender = GENDER_ALL;
    public int minAge = 0;               // years
    /**
     * The defaults, 0 to 120 years, pass nearly everyone; they apply only when no day limit and no
     * group is set.
     */
    public int maxAge = 120;             // years
    /**
     * If either day limit is set, both year limits are ignored.
     */
    public Integer minAgeDays;           // days
    public Integer maxAgeDays;           // days
    /**
     * Eligibility groups. When any are set they replace the gender and age
     * limits above.
     */
    public List<EligibilityRule> rules = Collections.emptyList();

    public boolean enabled = true;

    public Repeat repeat = Repeat.ONCE_PER_VISIT;
    public String formName;
    /** Whether the form must be collected to complete the visit. */
    public boolean requiredPerVisit;

    /** Whether the form is used in the baseline round. */
    public boolean usedAtBaseline = true;

    /** Whether the form's module is selected for this visit. */
    public boolean moduleSelected = true;

    /** Whether the form's definition is present on the tablet. */
    public boolean definitionOnTablet = true;

    /** Reached only as a follow-up, never from the normal register. */
    public boolean followUpOnly;

    /** Reached only through its host form. */
    public boolean followOnOnly;

    /** Which kinds of subject the form is about. */
    public boolean householdForm;
    public boolean memberForm;
    public boolean householdHeadForm;
    public boolean regionForm;

    /** Whether the form may also reach former residents. */
    public boolean formerMembers;

    /**
     * A core form is an event when it has a write handler other than OBSERVATION; a core form with
     * a null or empty handler is neither kind.
     */
    public boolean isCoreEvent() {
        return SCOPE_CORE.equalsIgnoreCase(scope)
                && writeHandler != null && !writeHandler.isEmpty()
                && !OBSERVATION_HANDLER.equalsIgnoreCase(writeHandler);
    }

    public boolean isCoreObservation() {
        return SCOPE_CORE.equalsIgnoreCase(scope) && OBSERVATION_HANDLER.equalsIgnoreCase(writeHandler);
    }

    /** The definition's own category, else the tile's, else OTHER. */
    public String categoryOrDefault() {
        if (category != null && !category.trim().isEmpty()) return category.trim();
        // A blank category falls back to the tile's, then to OTHER.
        if (tile != null) return tile.category;
        return FormCategory.OTHER;
    }

    @Override
    public String toString() {
        return formId != null ? formId : String.valueOf(tile);
    }
}
