/*
 * Loads the forms of one household visit from the ObjectBox store. The test stores a household, a
 * resident head, a member whose residency ended by death, a required add-on form with its
 * definition file, and a visit on 2024-05-01. VisitFormsLoader then lists the head's forms with
 * the add-on form last, reports the verbal autopsy tile as not on the tablet, and lists the death
 * as pending an autopsy. After a completed record for the same visit, household, member and form
 * is stored, the same loader reports the form as collected and no longer owed, so formsFor reads
 * collected data on each call.
 */
package org.zendazo.hds.explorer.forms;

import static org.junit.Assert.assertEquals;

import io.objectbox.BoxStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.eligibility.FormState;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/** The forms of a household visit, read from the tablet's store. */
@RunWith(RobolectricTestRunner.class)
public class VisitFormsLoaderTest {

    @Test
    public void aFormCollectedInTheVisitIsNoLongerOwedAndADeathAwaitsItsAutopsy() {
        // The household and members are linked by code, not by relations: H1 and its headCode M1.
        BoxStore store = ObjectBoxDatabase.get();
        Household household = new Household();
        household.code = "H1";
        household.headCode = "M1";
        store.boxFor(Household.class).put(household);
        Member head = VisitFormListTest.member("M1", Gender.FEMALE, VisitFormListTest.date(1980, 1, 1));
        head.householdCode = "H1";
        // NOT_APPLICABLE keeps the head resident; the other member's residency ends by death on
        // 2024-04-01, a month before the visit.
        head.endType = ResidencyEndType.NOT_APPLICABLE;
        Member deceased = VisitFormListTest.member("M2", Gender.MALE, VisitFormListTest.date(1950, 1, 1));
        deceased.householdCode = "H1";
        deceased.endType = ResidencyEndType.DEATH;
        deceased.endDate = VisitFormListTest.date(2024, 4, 1);
        store.boxFor(Member.class).put(java.util.Arrays.asList(head, deceased));
        Form health = VisitFormListTest.form("HEALTH", "Adult health");
        health.requiredPerVisit = true;
        // The form's module set matches the user's selected modules set below.
        health.modules = new HashSet<>(Collections.singletonList("DSS"));
        store.boxFor(Form.class).put(health);
        AddOnFormDefinition definition = new AddOnFormDefinition();
        definition.formId = "HEALTH";
        // The definition is keyed by formId, the same HEALTH id as the form.
        definition.filePath = "HEALTH-v1.xlsx";
        store.boxFor(AddOnFormDefinition.class).put(definition);
        Visit visit = new Visit();
        visit.code = "V1";
        visit.householdCode = "H1";
        visit.visitDate = VisitFormListTest.date(2024, 5, 1);
        visit.roundNumber = 1;
        store.boxFor(Visit.class).put(visit);
        User user = new User();
        user.selectedModules = new HashSet<>(Collections.singletonList("DSS"));

        VisitFormsLoader loader = new VisitFormsLoader(household, visit, user, true);
        List<VisitForms.Entry> forms = loader.formsFor(head);
        // The add-on form comes after the core tiles, so the last entry is HEALTH.
        VisitForms.Entry entry = forms.get(forms.size() - 1);
        assertEquals(FormState.AVAILABLE, entry.state());
        assertEquals(true, entry.isOwed());
        assertEquals(FormState.NOT_ON_TABLET, VisitForms.tile(forms, CoreTile.VERBAL_AUTOPSY).state());
        // The member who died before the visit is listed as awaiting a verbal autopsy.
        assertEquals(Collections.singletonList(deceased.code), codes(loader.pendingVaDeaths()));

        AddOnCollectedData collected = new AddOnCollectedData();
        // Each key matches the stored visit: form HEALTH, visit V1, household H1, member M1.
        collected.formId = "HEALTH";
        collected.visitCode = "V1";
        collected.householdCode = "H1";
        collected.memberCode = "M1";
        collected.status = "COMPLETED";
        store.boxFor(AddOnCollectedData.class).put(collected);

        // The same loader, asked again, reflects the record stored after its first call.
        forms = loader.formsFor(head);
        entry = forms.get(forms.size() - 1);
        assertEquals("collected:collected_this_visit", entry.eligibility.describe());
        assertEquals(false, entry.isOwed());
    }

    private static List<String> codes(List<Member> members) {
        List<String> codes = new java.util.ArrayList<>();
        for (Member member : members) codes.add(member.code);
        return codes;
    }
}
