/*
 * Tests that drive the pregnancy registration, pregnancy outcome, change of head and incomplete
 * visit forms through their form utilities, in CREATE and EDIT mode, using helpers shared from
 * CoreEventFormsTest. setUp publishes the raw form definitions, signs in, stores a household with
 * a head and a spouse resident, and hosts a fragment. Each test fills values through a lambda
 * passed to save or fill, then checks the stored entities, the collected-data records and the
 * returned XML. The signed-in user is static state in Bootstrap and is cleared after every test.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.banda;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.box;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.daysAgo;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.fill;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.noListener;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.resident;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.save;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.signIn;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.visitToday;

import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import mz.betainteractive.utilities.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.HeadRelationship_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.IncompleteVisit;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.forms.main.FormFragment;
import org.zendazo.hds.forms.main.SilentFormSave;

/**
 * The pregnancy, change of head and member-not-visited forms as the visit screen opens them,
 * filled and saved on the stand-in's core form definitions, and a saved record opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyEventFormsTest {

    /**
     * Host passed to every form utility; the last test also finds the opened FormFragment among
     * this fragment's children.
     */
    private Fragment fragment;
    private Household household;
    private Visit visit;
    private Member head;
    private Member mother;

    @Before
    public void setUp() {
        // The four definitions must be published before any newInstance call below builds a form
        // from them.
        CoreEventFormsTest.publish("rawPregnancyRegistration", "rawPregnancyOutcome", "rawChangeHead", "rawIncompleteVisit");
        signIn();
        household = banda();
        // The location seeds generated member codes: the first child born here is expected as
        // RG1000007 plus 001, that is RG1000007001.
        household.location = "RG1000007";
        visit = visitToday(household);
        // Residents start 900 days back, well before the events dated one to three days ago, so
        // their open residency and head relationship predate each event.
        head = resident(household, "RG01-001-001", "Joao Banda", HeadRelationshipType.HEAD_OF_HOUSEHOLD, daysAgo(900));
        mother = resident(household, "RG01-001-002", "Rita Banda", HeadRelationshipType.SPOUSE, daysAgo(900));
        // The head's code is only known after resident creates it, so the household is stored
        // again to persist headCode; the change of head form reads it as oldHeadCode.
        household.headCode = head.code;
        box(Household.class).put(household);
        // Created last so the forms it hosts see the stored household and residents.
        fragment = CoreEventFormsTest.hostFragment();
    }

    @After
    public void signOut() {
        // Without this the static current user would carry into the next test.
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void aBirthRegistersTheChildInTheMothersHousehold() throws Exception {
        // save builds the form, lets the lambda set values by field name and stores the result;
        // the returned XML is not needed here.
        save(PregnancyRegistrationFormUtil.newInstance(FormUtil.Mode.CREATE, fragment, RuntimeEnvironment.getApplication(),
                visit, household, mother, null, noListener()), values -> {
            values.get("pregnant").setValue("1");
            values.get("weeksGestation").setValue("30");
        });
        PregnancyRegistration pregnancy = PregnancyRegistrationFormUtil.newestOf(mother.code);
        // The site's scheme numbers a pregnancy under its mother.
        assertEquals(mother.code + "-01", pregnancy.code);
        assertEquals(PregnancyStatus.PREGNANT, pregnancy.status);
        // Its record is filed under the mother, as the visit panel lists it.
        assertEquals(mother.code, box(CoreCollectedData.class).query(CoreCollectedData_.formEntity
                .equal(CoreFormEntity.PREGNANCY_REGISTRATION.code)).build().findFirst().formEntityCode);

        // Two days ago lies after the residents' start dates and before today's visit.
        String birthDate = DateUtil.formatGregorianYMD(daysAgo(2));
        String xml = save(PregnancyOutcomeFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, household, mother, null, noListener()), values -> {
            values.get("outcomeDate").setValue(birthDate);
            // The coded answers below are checked as FEMALE and SON_DAUGHTER further down.
            values.get("childOutcome").setValue("1");
            values.get("childFirstName").setValue("Lia");
            values.get("childLastName").setValue("Banda");
            values.get("childSex").setValue("2");
            values.get("childRelationship").setValue("3");
        });

        // Member codes run under the household's location.
        Member child = box(Member.class).query(org.zendazo.hds.explorer.model.Member_.code.equal("RG1000007001"))
                .build().findFirst();
        assertEquals("Lia Banda", child.name);
        assertEquals(Gender.FEMALE, child.gender);
        assertEquals(mother.code, child.motherCode);
        assertEquals(HeadRelationshipType.SON_DAUGHTER, child.headRelationshipType);
        assertEquals(ResidencyStartType.BIRTH, CoreEventRecords.openResidency(box(Residency.class), child.code, household.code).startType);
        assertEquals(HeadRelationshipStartType.BIRTH, CoreEventRecords.openHeadRelationship(box(HeadRelationship.class),
                child.code, household.code).startType);
        // Saving the outcome moves the registration stored by the first save from PREGNANT to
        // DELIVERED.
        assertEquals(PregnancyStatus.DELIVERED, box(PregnancyRegistration.class).get(pregnancy.id).status);
        assertTrue(xml, xml.contains("<childCode>" + child.code + "</childCode>"));
        CoreCollectedData record = box(CoreCollectedData.class).query(CoreCollectedData_.formEntity
                .equal(CoreFormEntity.PREGNANCY_OUTCOME.code)).build().findFirst();
        // The outcome record lists the child's code, while the registration record above was filed
        // under the mother's code.
        assertEquals(child.code, record.formEntityCodes);

        // An edited date is the child's birth and the start of its stay, and the mother's outcome.
        String editedDate = DateUtil.formatGregorianYMD(daysAgo(3));
        // EDIT mode takes the stored outcome in place of a member, which is null here; only the
        // date and childOutcome are set again.
        save(PregnancyOutcomeFormUtil.newInstance(FormUtil.Mode.EDIT, fragment, RuntimeEnvironment.getApplication(),
                visit, household, null, box(PregnancyOutcome.class).getAll().get(0), noListener()), values -> {
            values.get("outcomeDate").setValue(editedDate);
            values.get("childOutcome").setValue("1");
        });
        // Each check reloads by id, since the child and mother objects held by the test keep their
        // old dates.
        assertEquals(editedDate, DateUtil.formatGregorianYMD(box(Member.class).get(child.id).dob));
        assertEquals(editedDate, DateUtil.formatGregorianYMD(box(Member.class).get(mother.id).pregnancyOutcomeDate));
        assertEquals(editedDate, DateUtil.formatGregorianYMD(
                CoreEventRecords.openResidency(box(Residency.class), child.code, household.code).startDate));
        assertEquals(editedDate, DateUtil.formatGregorianYMD(
                CoreEventRecords.openHeadRelationship(box(HeadRelationship.class), child.code, household.code).startDate));
    }

    @Test
    public void aMotherWithAnOpenPregnancyIsNotRegisteredAgain() {
        // An open registration under the code the form would give, so the form sees the mother as
        // already pregnant.
        PregnancyRegistration open = new PregnancyRegistration();
        open.code = mother.code + "-01";
        open.motherCode = mother.code;
        open.status = PregnancyStatus.PREGNANT;
        box(PregnancyRegistration.class).put(open);

        PregnancyRegistrationFormUtil registration = PregnancyRegistrationFormUtil.newInstance(FormUtil.Mode.CREATE,
                fragment, RuntimeEnvironment.getApplication(), visit, household, mother, null, noListener());
        // fill returns the values without storing them, so validation can be called directly and
        // its message read.
        SilentFormSave.Result filled = fill(registration, values -> values.get("pregnant").setValue("1"));

        // The message is the localized string with the open pregnancy's code filled in.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.core_event_pregnancy_open_lbl, open.code),
                registration.onFormValidate(registration.form, filled.values).getMessage());
    }

    @Test
    public void aChangeOfHeadRelatesTheResidentsToTheNewHead() throws Exception {
        // A third resident gives three open relationships for the change of head to close and
        // reopen.
        Member son = resident(household, "RG01-001-003", "Tito Banda", HeadRelationshipType.SON_DAUGHTER, daysAgo(900));
        String changeDate = DateUtil.formatGregorianYMD(daysAgo(1));
        String xml = save(ChangeHeadFormUtil.newInstance(FormUtil.Mode.CREATE, fragment, RuntimeEnvironment.getApplication(),
                visit, household, null, noListener()), values -> {
            // Checked inside the lambda because oldHeadCode is prefilled from the household's
            // stored headCode before any value is set.
            assertEquals(head.code, values.get("oldHeadCode").getValue());
            values.get("newHeadCode").setValue(mother.code);
            values.get("eventDate").setValue(changeDate);
        });

        assertTrue(xml, xml.contains("<newHeadCode>" + mother.code + "</newHeadCode>"));
        assertEquals(mother.code, box(Household.class).get(household.id).headCode);
        HeadRelationship newHead = CoreEventRecords.openHeadRelationship(box(HeadRelationship.class), mother.code, household.code);
        assertEquals(HeadRelationshipType.HEAD_OF_HOUSEHOLD, newHead.relationshipType);
        assertEquals(HeadRelationshipStartType.NEW_HEAD_OF_HOUSEHOLD, newHead.startType);
        // The previous head is related to the new one as SPOUSE; the son keeps SON_DAUGHTER.
        assertEquals(HeadRelationshipType.SPOUSE, CoreEventRecords.openHeadRelationship(box(HeadRelationship.class),
                head.code, household.code).relationshipType);
        assertEquals(HeadRelationshipType.SON_DAUGHTER, CoreEventRecords.openHeadRelationship(box(HeadRelationship.class),
                son.code, household.code).relationshipType);
        // Three closed relationships, one each for the head, the mother and the son, all ending as
        // a change of head.
        assertEquals(3, box(HeadRelationship.class).query(HeadRelationship_.endType
                .equal(HeadRelationshipEndType.CHANGE_OF_HEAD_OF_HOUSEHOLD.code)).build().count());
        // The new relationship's collectedId leads back to the record saved for this form.
        CoreCollectedData record = CoreEventRecords.recordOf(newHead.collectedId);
        assertEquals(CoreFormEntity.CHANGE_HOUSEHOLD_HEAD, record.formEntity);
    }

    @Test
    public void aSavedRecordOpensAgainAndSavesAsAnEdit() throws Exception {
        // The incomplete visit is recorded against the head, with the reason stored as its enum
        // code.
        String xml = save(IncompleteVisitFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, household, head, null, noListener()),
                values -> values.get("reason").setValue(IncompleteVisitReason.NOT_AT_HOME.code));
        assertTrue(xml, xml.contains("<reason>NOT_AT_HOME</reason>"));
        CoreCollectedData record = box(CoreCollectedData.class).getAll().get(0);
        // A one-element array, because the close callback below cannot assign a local int.
        int[] closed = {0};

        // open returns true once it has started showing the record; the callback counts closes.
        assertTrue(CoreRecordOpener.open(fragment, record, () -> closed[0]++));
        // Running the main looper commits the fragment transaction so the FormFragment can be
        // found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        FormFragment form = (FormFragment) fragment.getChildFragmentManager().findFragmentByTag("FormFragment");
        assertNotNull(form);
        Toolbar bar = form.requireView().findViewById(R.id.tbForm);
        // Edit must come before save: the record opens read-only, and the save action stores the
        // edited values and closes the form.
        bar.getMenu().performIdentifierAction(R.id.menuFormEdit, 0);
        bar.getMenu().performIdentifierAction(R.id.menuFormSave, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // One close, still one IncompleteVisit and a set updatedDate show the save replaced the
        // record instead of adding one.
        assertEquals(1, closed[0]);
        assertEquals(1, box(IncompleteVisit.class).count());
        assertEquals(IncompleteVisitReason.NOT_AT_HOME, box(IncompleteVisit.class).getAll().get(0).reason);
        assertNotNull(box(CoreCollectedData.class).get(record.id).updatedDate);
    }
}
