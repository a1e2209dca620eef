/*
 * Decides how one core event tile is offered to a household or member subject on the current
 * visit, as an Eligibility verdict. evaluate first runs screens shared by all tiles
 * (region-headship support, the household Verbal Autopsy listing, sheet against subject type,
 * missing facts, non-resident member), then dispatches on the tile to a helper. Most helpers
 * check, in a fixed order, whether the form was already collected for this subject, then household
 * or member facts, and otherwise return available. The motherhood, marriage and regional-headship
 * tiles share the minimumAge check. The class has no fields, so each call depends only on its
 * arguments.
 */
package org.zendazo.hds.explorer.eligibility;

/**
 * The evaluation of a core event tile for one subject on one visit.
 */
final class CoreTileRules {

    private CoreTileRules() {
    }

    static Eligibility evaluate(FormFacts facts, Subject subject, VisitContext context) {

        CoreTile tile = facts.tile;

        // && binds tighter than ||, so this is true only when the tile's sheet matches the subject
        // type. For example, DEATH (MEMBER sheet) with a HOUSEHOLD subject gives false.
        boolean sameSheet = tile.sheet == CoreTile.Sheet.HOUSEHOLD && subject.type == Subject.Type.HOUSEHOLD
                || tile.sheet == CoreTile.Sheet.MEMBER && subject.type == Subject.Type.MEMBER;

        //The regional-headship forms are offered only where the context supports them
        if (tile == CoreTile.CHANGE_REGION_HEAD && !context.regionHeadSupported) {
            // This runs before the sheet test, so an unsupported context takes this tile off the
            // menu for every subject type.
            return Eligibility.notOffered(Reason.REGION_HEAD_NOT_SUPPORTED);
        }
        // This branch must come before the sheet test. VERBAL_AUTOPSY is on the MEMBER sheet, so a
        // household subject would otherwise be turned away as the wrong subject type.
        if (tile == CoreTile.VERBAL_AUTOPSY && subject.type == Subject.Type.HOUSEHOLD) {
            return verbalAutopsyForHousehold(facts, subject.household);
        }
        if (!sameSheet) {
            // A tile for the other subject type is unlisted, so it leaves the menu instead of
            // appearing as not applicable.
            return Eligibility.notApplicable(Reason.WRONG_SUBJECT_TYPE).unlisted();
        }

        HouseholdFacts residence = subject.household;
        MemberFacts member = subject.member;

        // A member subject needs both its household and its member facts, while a household
        // subject needs only the household. Past this point, the member tiles can read member
        // without a null check.
        if (residence == null || (subject.type == Subject.Type.MEMBER && member == null)) {
            return Eligibility.notApplicable(Reason.NO_SUBJECT);
        }

        //A non-resident member is shown no member-level form
        if (subject.type == Subject.Type.MEMBER && !member.resident) {
            return Eligibility.notApplicable(Reason.NOT_RESIDENT).unlisted();
        }

        // Every constant declared in CoreTile has its own case, so the default branch is reached
        // only by a tile with no case here.
        switch (tile) {

            //Always offered
            case MEMBER_ENUMERATION:
            case EXTERNAL_INMIGRATION:
            case INMIGRATION:
                return Eligibility.available();

            case CHANGE_PROXY_HEAD:
                return changeProxyHead(facts, subject, residence, context);

            case CHANGE_HEAD:
                return changeHead(facts, subject, residence, context);


            case HOUSEHOLD_RELOCATION:
                return householdRelocation(facts, subject, residence, context);

            case HOUSEHOLD_CORRECTION:
                return householdCorrection(facts, subject, residence, context);

            case SES:
                return ses(facts, subject, residence, context);

            case LOCATION_CORRECTION:
                return locationCorrection(facts, subject, residence, context);

            case OUTMIGRATION:
            case DEATH:
                // No collected check or facts check applies, so these tiles are offered whenever
                // the screens above pass.
                return Eligibility.available();

            case INCOMPLETE_VISIT:
                return incompleteVisit(facts, subject, residence, member, context);


            case PREGNANCY_REGISTRATION:
                return pregnancyRegistration(member, context);

            case PREGNANCY_VISIT:
                return pregnancyVisit(member, context);

            case PREGNANCY_OUTCOME:
                return mother(member, context);

            case MARITAL_RELATIONSHIP:
                return minimumAge(member, context, context.minimumSpouseAge, Reason.BELOW_MIN_SPOUSE_AGE);


            case MEMBER_CORRECTION:
                return memberCorrection(facts, subject, member, context);

            case CHANGE_REGION_HEAD:
                return changeRegionHead(residence, member, context);

            // This case is reached only for member subjects, because household subjects were
            // routed to verbalAutopsyForHousehold earlier.
            case VERBAL_AUTOPSY:
                return verbalAutopsy(facts, subject, residence, member, context);

            case MEMBER_UPDATE:
                return memberUpdate(facts, subject, member, context);

            default:
                return Eligibility.notOffered(Reason.NO_VISIT_ENTRY);
        }
    }

    //region HOUSEHOLD CORE


    private static Eligibility changeProxyHead(FormFacts facts,
                                               Subject subject,
                                               HouseholdFacts residence,
                                               VisitContext context) {

        //Counts as collected only when the respondent is registered
        if (residence.respondentRegistered
                && context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            // An unregistered respondent neither blocks this form nor lets a collection count, so
            // the tile falls through to available.
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        //Offered even when the respondent is unregistered
        return Eligibility.available();
    }

    /**
     * The checks run in order (collected, respondent registered, exactly one resident,
     * institutional), and the first one that fails supplies the reason shown. A count of zero
     * residents does not fail the single-resident check.
     */
    private static Eligibility changeHead(FormFacts facts, Subject subject, HouseholdFacts residence, VisitContext context) {

        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (!residence.respondentRegistered) {
            return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);
        }
        if (residence.residentCount == 1) {
            return Eligibility.notApplicable(Reason.SINGLE_RESIDENT);
        }
        if (residence.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL);
        }

        return Eligibility.available();
    }

    /**
     * The checks mirror changeHead, except that an empty household, rather than a single resident,
     * refuses the form.
     */
    private static Eligibility householdRelocation(FormFacts facts, Subject subject, HouseholdFacts residence, VisitContext context) {

        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (!residence.respondentRegistered) {
            return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);
        }
        if (residence.residentCount == 0) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_HAS_NO_RESIDENTS);
        }
        if (residence.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL);
        }

        return Eligibility.available();
    }

    private static Eligibility householdCorrection(FormFacts facts, Subject subject, HouseholdFacts residence, VisitContext context) {

        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        // A correction is refused for a household registered anew; the checks apply only once
        // nothing has been collected this visit.
        if (residence.newlyRegistered) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_NEWLY_REGISTERED);
        }

        return Eligibility.available();
    }

    private static Eligibility ses(FormFacts facts, Subject subject, HouseholdFacts residence, VisitContext context) {

        // The definition check runs first, so a missing definition shows NOT_ON_TABLET even when
        // the form was already collected this round.
        if (!facts.definitionOnTablet) {
            return Eligibility.notOnTablet();
        }
        //Collected once per round
        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_ROUND);
        }
        if (!residence.respondentRegistered) {
            return Eligibility.notApplicable(Reason.RESPONDENT_NOT_REGISTERED);
        }
        if (residence.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL);
        }
        // The gate below is evaluated against the resident head, so a household without one is
        // refused here before the gate is reached.
        if (residence.residentHead == null) {
            return Eligibility.notApplicable(Reason.NO_RESIDENT_HEAD);
        }

        //Gated by the resident head, not the respondent
        return EligibilityEvaluator.gate(facts, residence.residentHead, context.visitDate);
    }

    private static Eligibility locationCorrection(FormFacts facts, Subject subject, HouseholdFacts residence, VisitContext context) {

        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        // This form is refused when the household has no location on the tablet.
        if (!residence.locationOnTablet) {
            return Eligibility.notApplicable(Reason.NO_LOCATION);
        }

        return Eligibility.available();
    }

    //endregion


    //region MEMBER CORE


    private static Eligibility incompleteVisit(FormFacts facts, Subject subject, HouseholdFacts residence, MemberFacts member, VisitContext context) {

        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (residence.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL);
        }
        // A member already visited on this visit cannot be recorded as an incomplete visit.
        if (member.visitedThisVisit) {
            return Eligibility.notApplicable(Reason.MEMBER_ALREADY_VISITED);
        }

        return Eligibility.available();
    }

    private static Eligibility mother(MemberFacts member, VisitContext context) {

        // Gender is checked before age, so a male member gets WRONG_GENDER rather than an age
        // reason. PREGNANCY_OUTCOME uses only this check.
        if (!member.isFemale()) {
            return Eligibility.notApplicable(Reason.WRONG_GENDER);
        }
        return minimumAge(member, context, context.minimumMotherAge, Reason.BELOW_MIN_MOTHER_AGE);
    }

    private static Eligibility pregnancyRegistration(MemberFacts member, VisitContext context) {

        // Any refusal from mother is passed through unchanged, keeping its reason and minimum-age
        // bound.
        Eligibility byTile = mother(member, context);

        if (!byTile.isAvailable()) {
            return byTile;
        }

        Integer age = member.ageInYears(context.visitDate);

        // An unknown (null) age passes both this check and the minimum. With a maximum of 49, an
        // age of 50 is refused with a bound of 49 years.
        if (age != null && age > context.maximumPregnancyAge) {
            return Eligibility.notApplicable(Reason.ABOVE_MAX_PREGNANCY_AGE, context.maximumPregnancyAge, Eligibility.UNIT_YEARS);
        }
        if (member.pregnancy == MemberFacts.Pregnancy.PREGNANT) {
            return Eligibility.notApplicable(Reason.ALREADY_PREGNANT);
        }

        return Eligibility.available();
    }

    private static Eligibility pregnancyVisit(MemberFacts member, VisitContext context) {

        Eligibility byTile = mother(member, context);

        if (!byTile.isAvailable()) {
            return byTile;
        }
        // A delivered pregnancy whose follow-up is still open keeps pregnancy visits available.
        if (member.pregnancy != MemberFacts.Pregnancy.PREGNANT
                && member.pregnancy != MemberFacts.Pregnancy.DELIVERED_FOLLOW_UP_OPEN) {
            return Eligibility.notApplicable(Reason.NOT_PREGNANT);
        }

        return Eligibility.available();
    }

    private static Eligibility memberCorrection(FormFacts facts, Subject subject, MemberFacts member, VisitContext context) {

        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        // A correction is refused for a member flagged as not uploaded.
        if (member.notUploaded) {
            return Eligibility.notApplicable(Reason.MEMBER_NOT_UPLOADED);
        }

        return Eligibility.available();
    }

    private static Eligibility changeRegionHead(HouseholdFacts residence, MemberFacts member, VisitContext context) {

        //Refusals here are unlisted rather than not offered
        Eligibility byTile = minimumAge(member, context, context.minimumHeadAge, Reason.BELOW_MIN_HEAD_AGE);

        // Age refusals from the shared check are unlisted here, unlike the other minimum-age
        // tiles, which stay on the menu as not applicable.
        if (!byTile.isAvailable()) {
            return byTile.unlisted();
        }
        if (residence.isInstitutional()) {
            return Eligibility.notApplicable(Reason.HOUSEHOLD_INSTITUTIONAL).unlisted();
        }

        return Eligibility.available();
    }

    /**
     * The order decides the result. A failed respondent check returns first. With a pending death
     * and an available gate, the form stays available even if already collected, so 2 pending
     * deaths plus a passing gate give available. Otherwise a collected form shows collected, a
     * pending death returns the gate's refusal, and no pending death gives NO_PENDING_DEATH.
     */
    private static Eligibility verbalAutopsy(FormFacts facts, Subject subject, HouseholdFacts residence, MemberFacts member, VisitContext context) {

        if (!facts.definitionOnTablet) {
            return Eligibility.notOnTablet();
        }

        Eligibility byTile = EligibilityEvaluator.verbalAutopsyRespondent(member, context.visitDate, context.minimumRespondentAge);

        if (!byTile.isAvailable()) {
            return byTile;
        }

        Eligibility gate = EligibilityEvaluator.gate(facts, member, context.visitDate);

        //A pending death keeps the form available even when already collected
        if (residence.pendingVaDeaths > 0 && gate.isAvailable()) {
            return Eligibility.available();
        }
        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_VISIT);
        }
        if (residence.pendingVaDeaths > 0) {
            return gate;
        }

        return Eligibility.notApplicable(Reason.NO_PENDING_DEATH);
    }

    /**
     * residence can be null here, because this runs before the NO_SUBJECT screen in evaluate. The
     * pending-death test comes first, so without a pending death the form is unlisted even when
     * its definition is missing.
     */
    private static Eligibility verbalAutopsyForHousehold(FormFacts facts, HouseholdFacts residence) {

        //Listed for a household only while it has a pending death
        if (residence == null || residence.pendingVaDeaths <= 0) {
            return Eligibility.notApplicable(Reason.NO_PENDING_DEATH).unlisted();
        }
        if (!facts.definitionOnTablet) {
            return Eligibility.notOnTablet();
        }

        return Eligibility.available();
    }

    private static Eligibility memberUpdate(FormFacts facts, Subject subject, MemberFacts member, VisitContext context) {

        if (context.collected(facts, subject) != VisitContext.Collected.NOTHING) {
            return Eligibility.collected(Reason.COLLECTED_THIS_ROUND);
        }
        //A member registered at this visit is not updated at the same visit
        if (member.registeredThisVisit) {
            return Eligibility.notApplicable(Reason.REGISTERED_THIS_VISIT);
        }

        return Eligibility.available();
    }

    //endregion


    private static Eligibility minimumAge(MemberFacts member, VisitContext context, int minimum, Reason reason) {

        // An unknown (null) age always passes. With a minimum of 18, an age of 17 is refused with
        // a bound of 18 years, and an age of 18 is available.
        Integer age = member.ageInYears(context.visitDate);

        if (age != null && age < minimum) {
            return Eligibility.notApplicable(reason, minimum, Eligibility.UNIT_YEARS);
        }
        return Eligibility.available();
    }
}
