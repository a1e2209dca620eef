/*
 * Decides whether the SES and verbal autopsy tiles can be opened. Each call builds a one-off
 * household snapshot and a VisitForms resolver whose collected answer and on-tablet answer are
 * fixed by the caller's booleans, then maps the resolved tile's eligibility onto a four-value
 * State. SES is resolved through the household view and verbal autopsy through the member view.
 * Separately, a death is routed to a verbal autopsy form id by age group at death: a single
 * generic form comes first, then the age-specific one, then a general fallback.
 */
package org.zendazo.hds.explorer.forms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.eligibility.Eligibility;
import org.zendazo.hds.explorer.eligibility.HouseholdFacts;
import org.zendazo.hds.explorer.eligibility.MemberFacts;
import org.zendazo.hds.explorer.eligibility.VisitContext;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Member;

/**
 * Core-event tile availability for the visit module tiles (SES and verbal autopsy), decided by
 * the shared {@link VisitForms} resolver.
 */
public final class CoreModuleTiles {

    private CoreModuleTiles() {
    }

    /** The SES form id. */
    public static final String SES_FORM_ID = "ses";

    public static final String VA_FORM_ID = "va";
    public static final String VA_NEONATE_FORM_ID = "va_neonate";
    public static final String VA_CHILD_FORM_ID = "va_child";
    public static final String VA_ADULT_FORM_ID = "va_adult";
    public static final String VA_GENERAL_FORM_ID = "va_general";

    /** Age group at death; neonate = died before its 28th day. */
    public enum AgeGroup { NEONATE, CHILD, ADULT }

    /** Availability state of a tile. */
    public enum State { AVAILABLE, COLLECTED, NOT_APPLICABLE, NOT_ON_TABLET }

    /** SES tile for the household's resident head. */
    public static State ses(Form ses, boolean sesOnTablet,
                            boolean isRespondentKnown, boolean isInstitutional,
                            Member headIndividual,
                            boolean isCollected) {
        // The snapshot carries only respondent registration, household kind and head; every other
        // household field is left as a new HouseholdFacts has it.
        HouseholdFacts household = new HouseholdFacts();
        household.respondentRegistered = isRespondentKnown;
        household.kind = isInstitutional ? HouseholdFacts.Kind.INSTITUTIONAL : HouseholdFacts.Kind.REGULAR;
        // EligibilityFacts.of returns null for a null member, so a missing head reaches the
        // resolver as a null residentHead.
        household.residentHead = EligibilityFacts.of(headIndividual);

        // Only the eligibility of the SES tile entry is read; the resolver is given the SES form
        // as its only add-on form and no verbal autopsy form.
        Eligibility eligibility = VisitForms.tile(
            tileForms(ses, null, sesOnTablet, isCollected).forHousehold(household),
            CoreTile.SES).eligibility;
        return state(eligibility);
    }

    /** Verbal autopsy tile for a member. */
    public static State va(Form va, boolean vaOnTablet,
                           Member member,
                           int pendingDeaths,
                           boolean isCollected) {
        HouseholdFacts household = new HouseholdFacts();
        // The count of deaths awaiting verbal autopsy is the only household fact set for this
        // tile.
        household.pendingVaDeaths = pendingDeaths;

        MemberFacts facts = EligibilityFacts.of(member);
        Eligibility eligibility = VisitForms.tile(
            tileForms(null, va, vaOnTablet, isCollected).forMember(facts, household),
            CoreTile.VERBAL_AUTOPSY).eligibility;

        return state(eligibility);
    }

    /**
     * AVAILABLE, COLLECTED and NOT_ON_TABLET map by name; every other resolver state becomes
     * NOT_APPLICABLE. A null state makes the switch throw a NullPointerException.
     */
    public static State state(Eligibility eligibility) {
        switch (eligibility.state) {
            case AVAILABLE: return State.AVAILABLE;
            case COLLECTED: return State.COLLECTED;
            case NOT_ON_TABLET: return State.NOT_ON_TABLET;
            default: return State.NOT_APPLICABLE;
        }
    }

    /** The tile's forms, with the on-tablet answer and the collected state fixed by the caller. */
    private static VisitForms tileForms(Form ses, Form va,
                                        boolean onTablet, boolean willComplete) {
        // The visit day is always today here, because a null date is passed.
        VisitContext context = new VisitContext(EligibilityFacts.visitDay(null));
        // Reports COMPLETED only when the caller passed true and the asked form has a tile whose
        // isCoreEvent is false; every other form reads as nothing collected.
        context.collected = (facts, subject) ->
            willComplete && facts.tile != null && !facts.tile.isCoreEvent()
                ? VisitContext.Collected.COMPLETED
                : VisitContext.Collected.NOTHING;

        // SES travels in the add-on form list, while the verbal autopsy form goes in its own
        // constructor slot.
        List<Form> add = new ArrayList<>();
        if (ses != null) add.add(ses);

        // The Definitions override answers the on-tablet question with the caller's single flag
        // for every form.
        return new VisitForms(add, null, va, new VisitForms.Definitions() {
            @Override public boolean onTablet(Form form) { return onTablet; }
        }, context);
    }

    // ----------------------------------------------------------------- Verbal Autopsy routing

    public static String vaFormId(Collection<String> addOnFormIds, AgeGroup ageGroup) {
        // A null id list gives no form. A plain "va" form wins whatever the age group, e.g. ids
        // {va, va_child} give va. Ids {va_child, va_general} give va_child for CHILD, but
        // va_general for ADULT or for a null age group.
        if (addOnFormIds == null) return null;

        if (addOnFormIds.contains(VA_FORM_ID)) return VA_FORM_ID;

        if (ageGroup != null) {
            // NEONATE maps to va_neonate and CHILD to va_child; any other group, that is ADULT,
            // maps to va_adult.
            String ageSpecific = ageGroup == AgeGroup.NEONATE ? VA_NEONATE_FORM_ID
                        : ageGroup == AgeGroup.CHILD   ? VA_CHILD_FORM_ID
                        : VA_ADULT_FORM_ID;
            if (addOnFormIds.contains(ageSpecific)) return ageSpecific;
        }

        if (addOnFormIds.contains(VA_GENERAL_FORM_ID)) {
            return VA_GENERAL_FORM_ID;
        }

        return null;
    }

    // Delegated to CoreTile so the membership test has a single source.
    public static boolean isVaFormId(String formId) {
        return CoreTile.isVerbalAutopsyForm(formId);
    }

    public static AgeGroup ageGroupAtDeath(Date dob, Date deathDate) {
        if (dob == null || deathDate == null) return null;

        // Whole days from the millisecond difference, truncated by integer division, so 27 days
        // and 23 hours still counts as 27 days and gives NEONATE.
        long ageDays = (deathDate.getTime() - dob.getTime()) / (24L * 60 * 60 * 1000);
        if (ageDays < 28L) return AgeGroup.NEONATE;

        // Child means died before the 12th birthday, counted in calendar years.
        Calendar dobCal = Calendar.getInstance();
        dobCal.setTime(dob);
        // Cloned so that adding twelve years leaves dobCal unchanged. before is strict: a death on
        // the twelfth birthday itself gives ADULT, and a death the day before gives CHILD.
        Calendar twelfthBirthday = (Calendar) dobCal.clone();
        twelfthBirthday.add(Calendar.YEAR, 12);
        return deathDate.before(twelfthBirthday.getTime()) ? AgeGroup.CHILD : AgeGroup.ADULT;
    }
}
