package org.zendazo.hds.explorer.eligibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides, for one form, whether it is on offer for a visit.
 *
 * Every input is a plain value, so the whole decision is a pure function of
 * its arguments.
 *
 *   standing()      – is this person entitled to the form as a person?
 *   verbalAutopsyRespondent() – is the respondent old enough?
 *   gate()          – does the person match the form's groups, gender, age and head rule?
 *   round()         – is the form used in this round?
 *   evaluate()      – the single entry point for one form
 *   owes()          – whether the form is required to complete the visit,
 *                     a different question from "can it be filled now"
 */
public final class EligibilityEvaluator {

    private EligibilityEvaluator() { }

    /**
     * Is this person entitled to the form as a person? Verbal autopsy forms
     * describe someone else and pass; other forms are entitled only to a
     * resident, or to a former resident where the form allows former members.
     */
    public static Eligibility standing(FormFacts form, MemberFacts subject) {
        // Null guards come first so a missing form or person is reported as NO_SUBJECT rather than
        // failing on the field reads below.
        if (form == null || subject == null)
            return Eligibility.notApplicable(Reason.NO_SUBJECT);

        // A resident passes every form at this stage; the verbal autopsy and former-member checks
        // only matter for non-residents.
        if (subject.resident)
            return Eligibility.available();

        // A verbal autopsy form passes on either its tile or its form id, so a form without the
        // tile set still reaches a dead or departed person.
        if (form.tile == CoreTile.VERBAL_AUTOPSY || CoreTile.isVerbalAutopsyForm(form.formId))
            return Eligibility.available();

        // Both flags are needed: the form must allow former members and the person must have been
        // a resident.
        if (form.formerMembers && subject.formerResident)
            return Eligibility.available();

        return Eligibility.notApplicable(Reason.NOT_RESIDENT);
    }

    /**
     * A verbal autopsy respondent must have reached the minimum age at the
     * visit date. An unknown age is not held against the respondent.
     */
    public static Eligibility verbalAutopsyRespondent(MemberFacts respondent,
                                                      Day visitDate, int minimumAge) {
        if (respondent == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);

        Integer years = respondent.ageInYears(visitDate);
        // An unknown age (null) passes; only a known age below the minimum blocks. With minimumAge
        // 18, an age of 17 is blocked and 18 passes.
        if (years != null && years < minimumAge)
            return Eligibility.notApplicable(Reason.BELOW_MIN_RESPONDENT_AGE,
                    minimumAge, "years");

        return Eligibility.available();
    }

    /**
     * Does the person match the form's target? Eligibility groups, when the
     * form has any, replace the plain gender and age limits.
     */
    public static Eligibility gate(FormFacts form, MemberFacts subject, Day visitDate) {
        if (form == null || subject == null)
            return Eligibility.notApplicable(Reason.NO_SUBJECT);

        // A pure household or region form never matches a person, whatever the groups or limits
        // say.
        if (!form.memberForm && !form.householdHeadForm)
            return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE);

        // A null or empty rules list falls through to the plain gender and age limits; any group
        // list replaces them entirely.
        if (form.rules != null && !form.rules.isEmpty()) {
            boolean admitted = false;
            for (EligibilityRule rule : form.rules)
                if (rule.admits(subject, visitDate)) { admitted = true; break; }
            // The person needs to be in only one group; the reason carries every group so the
            // message can list them.
            if (!admitted) return Eligibility.notInAnyGroup(form.rules);
        } else {
            // A null gender or "ALL" on the form admits anyone; otherwise a person with no gender
            // is refused.
            if (form.gender != null && !FormFacts.GENDER_ALL.equalsIgnoreCase(form.gender)
                    && (subject.gender == null || !form.gender.equalsIgnoreCase(subject.gender)))
                return Eligibility.notApplicable(Reason.WRONG_GENDER);

            // Day limits, when present, replace the year limits.
            if (form.minAgeDays == null && form.maxAgeDays == null) {
                // Year limits are inclusive at both ends: with minAge 15 and maxAge 49, ages 15
                // and 49 pass. An unknown age passes.
                Integer years = subject.ageInYears(visitDate);
                if (years != null) {
                    if (years < form.minAge) return Eligibility.notApplicable(Reason.BELOW_MIN_AGE, form.minAge, "years");
                    if (years > form.maxAge) return Eligibility.notApplicable(Reason.ABOVE_MAX_AGE, form.maxAge, "years");
                }
            } else {
                // Either day bound may be null and then leaves that side open; an unknown age in
                // days (no date of birth) passes.
                Long days = subject.ageInDays(visitDate);
                if (days != null) {
                    if (form.minAgeDays != null && days < form.minAgeDays) return Eligibility.notApplicable(Reason.BELOW_MIN_AGE, form.minAgeDays, "days");
                    if (form.maxAgeDays != null && days > form.maxAgeDays) return Eligibility.notApplicable(Reason.ABOVE_MAX_AGE, form.maxAgeDays, "days");
                }
            }
        }

        // The head rule runs after the target checks, so a head who is out of range reports the
        // age reason first.
        if (form.householdHeadForm && (!subject.householdHead || !subject.resident))
            return Eligibility.notApplicable(Reason.NOT_HOUSEHOLD_HEAD);

        return Eligibility.available();
    }

    /** A form not used at baseline is not offered in the baseline round. */
    public static Eligibility round(FormFacts form, Integer roundNumber) {
        if (form == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);
        // Only the baseline round is affected; in every other round this check passes.
        if (!form.usedAtBaseline && VisitContext.isBaseline(roundNumber))
            return Eligibility.notOffered(Reason.NOT_USED_AT_BASELINE);
        return Eligibility.available();
    }

    /**
     * The one decision: a form is offered, withheld, or marked done here.
     */
    public static Eligibility evaluate(FormFacts form, Subject subject, VisitContext visit) {
        // A call with missing input is marked unlisted as well as not applicable, so it is not
        // shown at all.
        if (form == null || subject == null || visit == null)
            return Eligibility.notApplicable(Reason.NO_SUBJECT).unlisted();

        // Disabled is checked before the round so a disabled form always reports as disabled.
        if (!form.enabled) return Eligibility.disabled();

        Eligibility round = round(form, visit.roundNumber);
        if (!round.isAvailable()) return round;

        // Any form with a tile is decided wholly by the tile rules; the module checks below never
        // see it.
        if (form.tile != null) return CoreTileRules.evaluate(form, subject, visit);

        // A core form without a tile has no entry in the visit.
        if (form.isCoreEvent() || form.isCoreObservation())
            return Eligibility.notOffered(Reason.NO_VISIT_ENTRY);

        // Only add-on forms without a tile get this far.
        return moduleForm(form, subject, visit);
    }

    /**
     * Whether the form is required to finish the visit. Nothing is owed for a
     * member who is not resident.
     */
    public static boolean owes(FormFacts form, Subject subject, Eligibility eligibility) {
        if (form == null || subject == null || eligibility == null) return false;

        // This holds even when the form is offered: a non-resident member never makes the visit
        // incomplete.
        if (subject.type == Subject.Type.MEMBER && (subject.member == null || !subject.member.resident))
            return false;

        // Offered, not available, is tested, so a form already collected here is not owed again.
        return form.requiredPerVisit && eligibility.isOffered();
    }

    /** Evaluates every form for one subject, skipping null entries. */
    public static List<FormEligibility> evaluateAll(List<FormFacts> forms, Subject subject, VisitContext visit) {
        List<FormEligibility> result = new ArrayList<>();
        if (forms == null) return result;

        for (FormFacts form : forms) {
            if (form == null) continue;
            Eligibility eligibility = evaluate(form, subject, visit);
            // The result keeps the input order, with null forms left out.
            result.add(new FormEligibility(form, eligibility, owes(form, subject, eligibility)));
        }
        return result;
    }

    // ── module forms, routed by the subject type ─────────────────────────────
    private static Eligibility moduleForm(FormFacts form, Subject subject, VisitContext visit) {
        // These checks come before the subject routing, so a deselected or follow-up form is
        // withheld for every subject type.
        if (!form.moduleSelected) return Eligibility.notOffered(Reason.MODULE_NOT_SELECTED);

        // Follow-up forms are never offered in the normal register.
        if (form.followUpOnly) return Eligibility.notOffered(Reason.FOLLOW_UP_ONLY);

        // Follow-on forms are reached only through their host form.
        if (form.followOnOnly) return Eligibility.notOffered(Reason.FOLLOW_ON_ONLY);

        switch (subject.type) {
            case MEMBER:
                if (!form.memberForm && !form.householdHeadForm)
                    return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE).unlisted();

                if (subject.member == null)
                    return Eligibility.notApplicable(Reason.NO_SUBJECT);

                // Standing runs before the gate, so a non-resident is reported as NOT_RESIDENT
                // rather than for age or gender.
                Eligibility standing = standing(form, subject.member);
                if (!standing.isAvailable()) return standing;

                return gatedThenCollected(form, subject.member, subject, visit);

            case HOUSEHOLD:
                HouseholdFacts household = subject.household;

                // A household-head form is evaluated against the resident head.
                if (form.householdHeadForm) {
                    // A household-head form on a household checks the head as a person; the head
                    // is wrapped as a member subject so collection is counted against the head.
                    if (household == null) return Eligibility.notApplicable(Reason.NO_SUBJECT);
                    if (!household.respondentRegistered)
                        return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);

                    if (household.residentHead == null)
                        return Eligibility.notApplicable(Reason.NO_RESIDENT_HEAD);

                    return gatedThenCollected(form, household.residentHead,
                            Subject.member(household.residentHead, household), visit);
                }

                if (form.householdForm) {
                    // A household without a code cannot be a subject for a household form.
                    if (household == null || household.code == null)
                        return Eligibility.notApplicable(Reason.NO_SUBJECT);

                    if (!household.respondentRegistered)
                        return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);

                    return onTabletThenCollected(form, subject, visit);
                }

                // A household subject with neither a head nor a household form is hidden.
                return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE).unlisted();
        }

        // A REGION subject reaches here, since the switch only returns for MEMBER and HOUSEHOLD.
        if (!form.regionForm) return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE).unlisted();

        // Region forms are recognised but not supported yet.
        return Eligibility.notOffered(Reason.SUBJECT_NOT_SUPPORTED);
    }

    /**
     * The gate is applied to the person, while collection is looked up by the subject, which can
     * be the household's head wrapped as a member.
     */
    private static Eligibility gatedThenCollected(FormFacts form, MemberFacts person,
                                                  Subject subject, VisitContext visit) {
        Eligibility gate = gate(form, person, visit.visitDate);
        if (!gate.isAvailable()) return gate;
        return onTabletThenCollected(form, subject, visit);
    }

    private static Eligibility onTabletThenCollected(FormFacts form, Subject subject,
                                                     VisitContext visit) {
        // A missing definition is reported before collection, since the form cannot be opened in
        // any case.
        if (!form.definitionOnTablet) return Eligibility.notOnTablet();

        // Only MANY_PER_VISIT forms may be collected again once something was collected.
        if (form.repeat != FormFacts.Repeat.MANY_PER_VISIT) {
            // Any recorded collection blocks ONCE_PER_VISIT and ONCE_PER_ROUND forms; the reason
            // names the span that applies.
            if (visit.collected(form, subject) != VisitContext.Collected.NOTHING)
                return Eligibility.collected(form.repeat == FormFacts.Repeat.ONCE_PER_ROUND
                        ? Reason.COLLECTED_THIS_ROUND : Reason.COLLECTED_THIS_VISIT);
        }

        return Eligibility.available();
    }
}
