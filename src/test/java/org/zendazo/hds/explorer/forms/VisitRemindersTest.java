/*
 * Builds the reminder cards of a visit from members, deaths keyed by member code, pregnancies
 * keyed by member code and a reference date. VisitReminders.update keeps the cards still due and
 * moves those no longer produced to done.
 */
package org.zendazo.hds.explorer.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyRegistration;

/** Reminder cards of a visit, and the ones done since the last update. */
public class VisitRemindersTest {

    @Test
    public void aCardNoLongerDueMovesToDone() {
        Member deceased = new Member();
        deceased.code = "M1";
        Death death = new Death();
        death.deathDate = VisitFormListTest.date(2024, 2, 10);
        Map<String, Death> deaths = new HashMap<>();
        deaths.put("M1", death);
        PregnancyRegistration pregnancy = new PregnancyRegistration();
        pregnancy.code = "P7";
        pregnancy.recordedDate = VisitFormListTest.date(2024, 4, 20);
        Map<String, PregnancyRegistration> pregnancies = new HashMap<>();
        pregnancies.put("M2", pregnancy);

        VisitReminders reminders = new VisitReminders();
        // Death on 2024-02-10 and reference 2024-05-11 give 3 months; pregnancy recorded
        // 2024-04-20 gives 10 + 11 = 21 days.
        reminders.update(VisitReminders.cards(Arrays.asList(deceased), deaths, null, pregnancies,
                VisitFormListTest.date(2024, 5, 11)));
        assertEquals("[va:M1 | 3 months, pregnancy:P7 | 21 days]", reminders.due().toString());
        // The card shows the pregnancy code P7, but isDue looks it up by the member's code.
        assertTrue(reminders.isDue(VisitReminders.Kind.PREGNANCY, "M2"));

        // The death is still in the map, but without the member in the list no autopsy card is
        // built, so that card moves to done.
        reminders.update(VisitReminders.cards(Collections.<Member>emptyList(), deaths, null, pregnancies,
                VisitFormListTest.date(2024, 5, 11)));
        assertEquals("[va:M1 | 3 months]", reminders.done().toString());
        assertEquals(1, reminders.count());
    }
}
