/*
 * Checks small derived rules on plain model objects, with no store involved. Form tells core
 * events from core observations by its scope and write handler. Household falls back from a blank
 * name to its code, and counts as ended once it has an end date. Member tells
 * Member.getUnknownIndividual() apart from an ordinary member and reports whether it has any phone
 * number.
 */
package org.zendazo.hds.explorer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.zendazo.hds.explorer.model.enums.HouseholdStatus;

/** The rules the entities carry: kinds of form, ended households, the unknown parent. */
public class EntityRulesTest {

    @Test
    public void aCoreFormIsAnEventUnlessItIsWrittenAsAnObservation() {
        Form form = new Form();
        form.formScope = "CORE";
        form.writeHandler = "OBSERVATION";
        assertTrue(form.isCoreObservation());
        assertFalse(form.isCoreEvent());
        // With scope CORE, switching the handler to DEATH turns the observation into an event.
        form.writeHandler = "DEATH";
        assertTrue(form.isCoreEvent());
        // Scope is checked as well: an ADD_ON form is not a core event, even with the DEATH
        // handler.
        form.formScope = "ADD_ON";
        assertFalse(form.isCoreEvent());
    }

    @Test
    public void aHouseholdShowsItsNameOrCodeAndEndsWithAnEndDate() {
        Household household = new Household();
        household.code = "HH1";
        // A name of only whitespace counts as absent, so nameOrCode falls back to the code.
        household.name = " ";
        assertEquals("HH1", household.nameOrCode());
        assertFalse(household.hasEnded());
        household.endDate = new Date();
        assertTrue(household.hasEnded());

        // Only some statuses are displayable: occupied is not, vacant is.
        household.status = HouseholdStatus.HOUSE_OCCUPIED;
        assertFalse(household.isDisplayableStatus());
        household.status = HouseholdStatus.HOUSE_VACANT;
        assertTrue(household.isDisplayableStatus());
    }

    @Test
    public void theUnknownParentIsKnownByItsCode() {
        assertTrue(Member.getUnknownIndividual().isUnknownIndividual());
        Member member = new Member();
        member.code = "M1";
        assertFalse(member.isUnknownIndividual());
        assertFalse(member.hasPhoneNumbers());
        // The alternative number alone is enough for hasPhoneNumbers to be true.
        member.phoneAlternative = "84 000";
        assertTrue(member.hasPhoneNumbers());
    }
}
