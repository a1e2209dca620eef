/*
 * Tests OpenPregnancies. list builds the register from each mother's newest registration and
 * leaves out pregnancies with an outcome recorded, a completed follow-up or no household in scope.
 * It orders the rest by days overdue, longest first. toRemind picks the mothers a visit should be
 * reminded of. Dates are whole days since the epoch, with NOW on day 400, so a delivery expected
 * on day 370 is 30 days overdue.
 */
package org.zendazo.hds.explorer.data.status;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;

/** Which pregnancies stay open: each mother's newest registration decides. */
public class OpenPregnanciesTest {

    /**
     * Milliseconds in a day; every date is a whole multiple of it, so overdue days come out exact.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Date NOW = new Date(400 * DAY);

    @Test
    public void theRegisterListsEachMothersNewestOpenPregnancyTheLongestOverdueFirst() {
        List<PregnancyRegistration> registrations = Arrays.asList(
                // A: an old pregnancy still marked PREGNANT, then a newer one with its outcome recorded.
                registration("A-1", "A", 100, PregnancyStatus.PREGNANT, 300),
                registration("A-2", "A", 200, PregnancyStatus.PREGNANT, 380),
                // B: delivered, follow-up done; C: delivered, follow-up still open.
                registration("B-1", "B", 200, PregnancyStatus.DELIVERED, 300),
                registration("C-1", "C", 200, PregnancyStatus.DELIVERED, 300),
                // D is 10 days past the expected delivery, E 30 days; F has no household in scope.
                registration("D-1", "D", 200, PregnancyStatus.PREGNANT, 390),
                registration("E-1", "E", 200, PregnancyStatus.PREGNANT, 370),
                registration("F-1", "F", 200, PregnancyStatus.PREGNANT, 370));
        // Index 2 is B-1, whose follow-up is done, so it drops out.
        registrations.get(2).summary_followup_completed = true;
        Map<String, Member> mothers = new HashMap<>();
        Map<String, Household> households = new HashMap<>();
        for (String code : new String[]{"A", "B", "C", "D", "E", "F"}) {
            Member mother = new Member();
            mother.code = code;
            mother.householdCode = "H" + code;
            mothers.put(code, mother);
            Household household = new Household();
            household.code = "H" + code;
            // F's household is left out of the map, so F's registration is out of scope.
            if (!code.equals("F")) households.put(household.code, household);
        }

        // A-2 is passed in the set of registrations with an outcome, and A-1 is not listed because
        // A-2 is newer, though A-1 is still PREGNANT.
        List<OpenPregnancies.Row> rows = OpenPregnancies.list(registrations, new HashSet<>(Collections.singleton("A-2")),
                mothers, households, Collections.emptyMap(), NOW);

        // Kept are E-1, D-1 and C-1; A, B and F are out.
        assertEquals(3, rows.size());
        assertEquals("E-1", rows.get(0).registration.code);
        // 400 - 370 = 30 days past the expected delivery.
        assertEquals(30, rows.get(0).overdueDays);
        assertEquals("D-1", rows.get(1).registration.code);
        // C-1 is DELIVERED, so it is not overdue despite its day-300 due date, and it comes after
        // both overdue rows.
        assertEquals("C-1", rows.get(2).registration.code);
        assertEquals(false, rows.get(2).isOverdue());
    }

    @Test
    public void aVisitIsNotRemindedOfAPregnancyVisitedOrRegisteredInIt() {
        PregnancyRegistration visited = registration("A-1", "A", 200, PregnancyStatus.PREGNANT, 500);
        PregnancyRegistration registeredNow = registration("B-1", "B", 390, PregnancyStatus.PREGNANT, 600);
        registeredNow.visitCode = "V9";
        PregnancyRegistration owed = registration("C-1", "C", 200, PregnancyStatus.PREGNANT, 500);

        // No outcomes are recorded, A-1 is the visited registration, and "V9" is the current
        // visit.
        Map<String, PregnancyRegistration> remind = OpenPregnancies.toRemind(Arrays.asList(visited, registeredNow, owed),
                Collections.emptySet(), new HashSet<>(Collections.singleton("A-1")), "V9");

        // A was visited and B was registered in V9 itself, so only C's mother is owed a reminder;
        // keys are mother codes.
        assertEquals(Collections.singleton("C"), remind.keySet());
    }

    private static PregnancyRegistration registration(String code, String mother, int recordedDay,
                                                      PregnancyStatus status, int dueDay) {
        PregnancyRegistration registration = new PregnancyRegistration();
        registration.code = code;
        registration.motherCode = mother;
        registration.recordedDate = new Date(recordedDay * DAY);
        registration.status = status;
        registration.expectedDeliveryDate = new Date(dueDay * DAY);
        return registration;
    }
}
