/*
 * Checks the facts the evaluator reads from a form and a visit. A core form counts as an event or
 * an observation depending on its write handler. Its category comes from its own text, then from
 * its tile, then OTHER. VisitContext turns a missing collected function or a null answer into
 * NOTHING.
 */
package org.zendazo.hds.explorer.eligibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The form and visit facts the evaluator reads: event or observation, category, what was collected. */
public class FormFactsTest {

    @Test
    public void onlyACoreFormWithAHandlerOtherThanObservationIsAnEvent() {
        FormFacts form = new FormFacts();
        // With no scope a form is neither event nor observation.
        assertFalse(form.isCoreEvent());
        assertFalse(form.isCoreObservation());

        form.scope = "core";
        // Core scope with no handler makes an observation.
        assertTrue(form.isCoreObservation());
        form.writeHandler = "DEATH";
        assertTrue(form.isCoreEvent());
        // An empty handler, unlike a missing one, makes the form neither an event nor an
        // observation.
        form.writeHandler = "";
        assertFalse(form.isCoreEvent());
        assertFalse(form.isCoreObservation());
    }

    @Test
    public void categoryFallsBackToTheTileThenOther() {
        FormFacts form = new FormFacts();
        assertEquals(FormCategory.OTHER, form.categoryOrDefault());
        // The handler lookup ignores case: "location" gives LOCATION_CORRECTION, whose category is
        // HOUSEHOLD.
        form.tile = CoreTile.ofWriteHandler("location");
        assertEquals(CoreTile.LOCATION_CORRECTION, form.tile);
        assertEquals(FormCategory.HOUSEHOLD, form.categoryOrDefault());
        // An explicit category is trimmed and wins over the tile.
        form.category = " death ";
        assertEquals("death", form.categoryOrDefault());

        assertNull(CoreTile.ofWriteHandler("SES"));
        assertFalse(CoreTile.VERBAL_AUTOPSY.isCoreEvent());
        assertEquals(FormCategory.OTHER, FormCategory.of("  "));
    }

    @Test
    public void aVisitTreatsAMissingAnswerAsNothingCollected() {
        VisitContext visit = new VisitContext(Day.of(2024, 5, 1));
        FormFacts form = new FormFacts();
        assertEquals(VisitContext.Collected.NOTHING, visit.collected(form, Subject.region()));

        // The function answers only for household subjects and returns null for the others.
        visit.collected = (f, subject) -> subject.type == Subject.Type.HOUSEHOLD ? VisitContext.Collected.DRAFT : null;
        assertEquals(VisitContext.Collected.DRAFT, visit.collected(form, Subject.household(new HouseholdFacts())));
        assertEquals(VisitContext.Collected.NOTHING, visit.collected(form, Subject.region()));
        visit.collected = null;
        assertEquals(VisitContext.Collected.NOTHING, visit.collected(form, Subject.region()));

        assertFalse(visit.isBaseline());
        // Static isBaseline is true for 0 and false for 1; a VisitContext built from a date alone
        // is not baseline.
        assertTrue(VisitContext.isBaseline(0));
        assertFalse(VisitContext.isBaseline(1));
    }
}
