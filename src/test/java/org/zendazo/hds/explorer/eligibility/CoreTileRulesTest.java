/*
 * Runs core tile rules through EligibilityEvaluator.evaluate with a form, a subject and a visit on
 * 2024-05-01, and compares the state and reason text. The verbal autopsy stays available while the
 * household has a pending death and is otherwise collected or barred by the respondent's age. A
 * head change is barred for a one-resident household and for a member subject.
 */
package org.zendazo.hds.explorer.eligibility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of the core tiles, through the evaluator's single entry point. */
public class CoreTileRulesTest {

    /**
     * JUnit builds a new instance for each test, so replacing its collected answer in one test
     * does not reach the other.
     */
    private final VisitContext visit = new VisitContext(Day.of(2024, 5, 1));

    @Test
    public void aPendingDeathKeepsTheVerbalAutopsyOpenAfterAnInterview() {
        FormFacts va = new FormFacts();
        va.tile = CoreTile.VERBAL_AUTOPSY;
        va.memberForm = true;
        HouseholdFacts household = new HouseholdFacts();
        household.pendingVaDeaths = 1;
        MemberFacts respondent = new MemberFacts();
        respondent.statedAgeYears = 40;
        Subject subject = Subject.member(respondent, household);
        visit.collected = (form, who) -> VisitContext.Collected.COMPLETED;

        // The form was completed this visit, yet one pending death keeps it available.
        assertEquals("available:none", EligibilityEvaluator.evaluate(va, subject, visit).describe());

        household.pendingVaDeaths = 0;
        assertEquals("collected:collected_this_visit", EligibilityEvaluator.evaluate(va, subject, visit).describe());

        // A respondent aged 16 is under the 18-year minimum, and the bound appears inside the
        // reason.
        respondent.statedAgeYears = 16;
        assertEquals("not_applicable:below_min_respondent_age(18 years)",
                EligibilityEvaluator.evaluate(va, subject, visit).describe());
    }

    @Test
    public void aHeadCannotBeChangedInAHouseholdOfOne() {
        FormFacts changeHead = new FormFacts();
        changeHead.tile = CoreTile.CHANGE_HEAD;
        HouseholdFacts household = new HouseholdFacts();
        household.residentCount = 1;

        assertEquals("not_applicable:single_resident",
                EligibilityEvaluator.evaluate(changeHead, Subject.household(household), visit).describe());
        // toString adds a bracketed part that describe() leaves out.
        assertEquals("not_applicable:wrong_subject_type [unlisted]",
                EligibilityEvaluator.evaluate(changeHead, Subject.member(new MemberFacts(), household), visit).toString());
    }
}
