package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Inmigration;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Outmigration;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.VisitReason;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.forms.main.SilentFormSave;
import org.zendazo.hds.forms.model.ValidationResult;

/**
 * The household and event forms opened as the visit screen opens them, filled and saved, on the
 * core form definitions the server stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreEventFormsTest {

    private static final String DEFINITIONS = "stubs/server/data/export/formdefinitions/";

    private Fragment fragment;
    private Household household;
    private Visit visit;

    @Before
    public void setUp() {
        // Registers seven core forms, so every form opened by the tests below has a definition.
        publish("rawHousehold", "rawVisit", "rawMemberEnu", "rawDeath", "rawOutMigration", "rawInMigration",
                "rawExternalInMigration");
        signIn();
        household = banda();
        visit = visitToday(household);

        // The host is built last, after the records the forms will read are saved.
        fragment = hostFragment();
    }

    /** Signed in as the field worker fw1. */
    static void signIn() {
        User user = new User();
        user.username = "fw1";
        // The form utilities and the saved forms take the collector from this user. signOut resets
        // it after each test.
        Bootstrap.setCurrentUser(user);
    }

    /** The household Banda, saved. */
    static Household banda() {
        Household household = new Household();
        household.code = "RG01-001";
        household.name = "Banda";
        household.collectedId = "hh-1";
        box(Household.class).put(household);
        return household;
    }

    /** Today's visit to the household, saved. */
    static Visit visitToday(Household household) {
        Visit visit = new Visit();
        visit.code = "RG01-001-V1";
        visit.householdCode = household.code;
        // Dated now, so every date in the tests (from daysAgo) falls on or before this visit.
        visit.visitDate = new Date();
        box(Visit.class).put(visit);
        return visit;
    }

    /** The core forms as the stand-in serves them, downloaded to the tablet. */
    static void publish(String... formIds) {
        for (String formId : formIds) {
            AddOnFormDefinition definition = new AddOnFormDefinition();
            definition.formId = formId;
            // Version "1" matches the -v1.xlsx suffix of the workbook. The absolute path keeps
            // later reads independent of the working directory.
            definition.formVersion = "1";
            definition.status = "PUBLISHED";
            definition.active = true;
            definition.filePath = new File(DEFINITIONS + formId + "-v1.xlsx").getAbsolutePath();
            box(AddOnFormDefinition.class).put(definition);
        }
    }

    /** The screen the forms are opened from. */
    static Fragment hostFragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment host = new Fragment();
        // commitNow attaches the fragment synchronously, so it is already added when a form
        // utility is built on it.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        return host;
    }

    @After
    public void signOut() {
        Bootstrap.setCurrentUser(null);
    }

    static <T> io.objectbox.Box<T> box(Class<T> type) {
        return ObjectBoxDatabase.get().boxFor(type);
    }

    /**
     * A listener that does nothing; the tests read each outcome back from the database instead.
     */
    static <T> FormUtilListener<T> noListener() {
        return new FormUtilListener<T>() {
            @Override
            public void onNewEntityCreated(T entity, Map<String, Object> data) {
            }

            @Override
            public void onEntityEdited(T entity, Map<String, Object> data) {
            }

            @Override
            public void onFormCancelled() {
            }
        };
    }

    /** Fills the form over its preloads; the answers are left for the caller to check. */
    static SilentFormSave.Result fill(FormUtil<?> util, SilentFormSave.Adjust answers) {
        // preloadValues must run first, because it fills util.preloadedMap, which save passes to
        // SilentFormSave.
        util.preloadValues();
        // Writes an instance under the app's instances path, collected by fw1 on device "dev",
        // starting from the preloads and then applying the caller's answers.
        return SilentFormSave.save(util.form, Bootstrap.getSupportedCalendar(),
                Bootstrap.getInstancesPath(RuntimeEnvironment.getApplication()), "fw1", "dev",
                util.preloadedMap, answers, false);
    }

    /** Fills, checks and saves the form as the form screen does on "finish". */
    static String save(FormUtil<?> util, SilentFormSave.Adjust answers) throws Exception {
        SilentFormSave.Result filled = fill(util, answers);
        // Validation must report no errors; its message is passed to the assertion so that a
        // failure shows why.
        ValidationResult validation = util.onFormValidate(util.form, filled.values);
        assertFalse(String.valueOf(validation.getMessage()), validation.hasErrors());
        // The before-finish hook runs before the finish hook, the same order the form screen uses,
        // and the finish hook receives the written XML.
        util.onBeforeFormFinished(util.form, filled.values);
        util.onFormFinished(util.form, filled.values, filled.xml);
        // Reads back the instance file that SilentFormSave wrote, as UTF-8 text.
        return new String(Files.readAllBytes(new File(filled.xml.getFilename()).toPath()), StandardCharsets.UTF_8);
    }

    private Member resident(String code, String name, HeadRelationshipType relation, Date since) {
        return resident(household, code, name, relation, since);
    }

    /** A resident of the household since the date, with the residency and head relationship that say so. */
    static Member resident(Household household, String code, String name, HeadRelationshipType relation, Date since) {
        Member member = new Member();
        member.code = code;
        member.name = name;
        // The age is fixed at 40 for every resident, and the collected id is derived from the
        // code, for example col-RG01-001-002.
        member.age = 40;
        member.collectedId = "col-" + code;
        member.householdCode = household.code;
        member.headRelationshipType = relation;
        member.startDate = since;
        member.status = MemberStatus.RESIDENT;
        member.endType = ResidencyEndType.NOT_APPLICABLE;
        box(Member.class).put(member);
        box(Residency.class).put(CoreEventRecords.newResidency(household.code, code, ResidencyStartType.ENUMERATION, since));
        box(HeadRelationship.class).put(CoreEventRecords.newHeadRelationship(household.code, code, "RG01-001-001",
                relation, HeadRelationshipStartType.ENUMERATION, since));
        return member;
    }

    static Date daysAgo(int days) {
        // The L makes the product a long: daysAgo(900) is 900 × 86,400,000 = 77,760,000,000 ms,
        // which would overflow an int (an int already overflows at 25 days).
        return new Date(System.currentTimeMillis() - days * 86_400_000L);
    }

    @Test
    public void aNewHouseholdIsRegisteredWithItsFirstPersonAsHead() throws Exception {
        // The location is saved first, because the new household's code is built from its code.
        Location location = new Location();
        location.code = "RG02-007";
        box(Location.class).put(location);
        // In create mode the household form gets the location and no record; the only answer given
        // is the household name.
        save(HouseholdFormUtil.newInstance(FormUtil.Mode.CREATE, fragment, RuntimeEnvironment.getApplication(),
                location, null, noListener()), values -> values.get("householdName").setValue("Mussa"));
        Household created = box(Household.class).query(org.zendazo.hds.explorer.model.Household_.name.equal("Mussa"))
                .build().findFirst();
        // The new household's code begins with the location code, and the household is flagged as
        // recently created.
        assertTrue(created.code.startsWith("RG02-007"));
        assertTrue(created.recentlyCreated);

        // Answering visitPossible with "1" saves the household's first visit.
        save(VisitFormUtil.newInstance(FormUtil.Mode.CREATE, fragment, RuntimeEnvironment.getApplication(),
                created, null, noListener()), values -> values.get("visitPossible").setValue("1"));
        Visit firstVisit = box(Visit.class).query(org.zendazo.hds.explorer.model.Visit_.householdCode.equal(created.code))
                .build().findFirst();
        // The site's code scheme: a visit is its household and round, a member numbered under the location.
        assertEquals(created.code + "000", firstVisit.code);
        // A visit to a household created in this session is given the reason NEW_HOUSEHOLD.
        assertEquals(VisitReason.NEW_HOUSEHOLD, firstVisit.visitReason);
        MemberEnumerationFormUtil enumeration = MemberEnumerationFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), firstVisit, created, null, noListener());
        // The checks run inside the answers, after the preloads and before the answers overwrite
        // any value.
        String xml = save(enumeration, values -> {
            // The first person of a new household opens as its head.
            assertEquals("1", values.get("relationHead").getValue());
            values.get("resides").setValue("1");
            values.get("firstName").setValue("Ana");
            values.get("lastName").setValue("Mussa");
            values.get("sex").setValue("2");
            values.get("dob").setValue("1990-05-01");
        });

        // The saved member's name joins the first and last names, "Ana" and "Mussa".
        Member head = box(Member.class).query(org.zendazo.hds.explorer.model.Member_.name.equal("Ana Mussa"))
                .build().findFirst();
        // With location RG02-007, the first member's code is RG02-007001.
        assertEquals(location.code + "001", head.code);
        // The household is read again by id, because the finish hook records its head on the
        // stored copy.
        assertEquals(head.code, box(Household.class).get(created.id).headCode);
        assertEquals(1, Queries.getHouseholdResidents(box(Residency.class), box(Member.class), created.code).size());
        HeadRelationship relationship = CoreEventRecords.openHeadRelationship(box(HeadRelationship.class), head.code, created.code);
        assertEquals(HeadRelationshipType.HEAD_OF_HOUSEHOLD, relationship.relationshipType);
        assertTrue(xml, xml.contains("<code>" + head.code + "</code>"));
        CoreCollectedData record = box(CoreCollectedData.class).query(
                org.zendazo.hds.explorer.model.CoreCollectedData_.collectedId.equal(head.collectedId)).build().findFirst();
        assertEquals(CoreFormEntity.MEMBER_ENU, record.formEntity);
        // The enumeration is stored as a MEMBER_ENU collected record, and that record is ready to
        // upload.
        assertTrue(CoreRecordSave.readyToUpload(box(CoreCollectedData.class), record));
    }

    @Test
    public void theHeadsDeathEndsTheStayAndAsksForANewHead() throws Exception {
        // The head and the spouse have both lived in the household since 900 days ago, well before
        // the death date used here.
        Member head = resident("RG01-001-001", "Joao Banda", HeadRelationshipType.HEAD_OF_HOUSEHOLD, daysAgo(900));
        Member spouse = resident("RG01-001-002", "Rita Banda", HeadRelationshipType.SPOUSE, daysAgo(900));
        household.headCode = head.code;
        box(Household.class).put(household);

        DeathFormUtil death = DeathFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, household, head, null, noListener());
        String deathDate = DateUtil.formatGregorianYMD(daysAgo(3));
        // fill runs no validation, so the death is first checked without a new head, and the
        // validation message asks for one.
        SilentFormSave.Result withoutHead = fill(death, values -> values.get("deathDate").setValue(deathDate));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.death_new_head_needed_lbl),
                death.onFormValidate(death.form, withoutHead.values).getMessage());

        // The same death with the spouse named as the new head passes validation and is saved.
        String xml = save(death, values -> {
            values.get("deathDate").setValue(deathDate);
            values.get("newHeadCode").setValue(spouse.code);
        });

        assertTrue(xml, xml.contains("<deathDate>" + deathDate + "</deathDate>"));
        // The head becomes DECEASED, the residency is closed, and the household's head code moves
        // to the spouse.
        assertEquals(MemberStatus.DECEASED, box(Member.class).get(head.id).status);
        assertNull(CoreEventRecords.openResidency(box(Residency.class), head.code, household.code));
        assertEquals(spouse.code, box(Household.class).get(household.id).headCode);
        HeadRelationship now = CoreEventRecords.openHeadRelationship(box(HeadRelationship.class), spouse.code, household.code);
        assertEquals(HeadRelationshipType.HEAD_OF_HOUSEHOLD, now.relationshipType);
        // The spouse now holds an open head relationship that starts as a new head of household.
        assertEquals(HeadRelationshipStartType.NEW_HEAD_OF_HOUSEHOLD, now.startType);
        // Exactly one of the spouse's head relationships was ended with the DEATH end type.
        assertEquals(1, box(HeadRelationship.class).query(org.zendazo.hds.explorer.model.HeadRelationship_.endType
                .equal(HeadRelationshipEndType.DEATH.code).and(org.zendazo.hds.explorer.model.HeadRelationship_.memberCode
                        .equal(spouse.code))).build().count());

        // An edited date moves the end of the stay the death closed.
        String editedDate = DateUtil.formatGregorianYMD(daysAgo(4));
        // In edit mode the death form takes no member and the Death read back from the box
        // instead.
        save(DeathFormUtil.newInstance(FormUtil.Mode.EDIT, fragment, RuntimeEnvironment.getApplication(), visit,
                household, null, box(Death.class).getAll().get(0), noListener()),
                values -> values.get("deathDate").setValue(editedDate));
        // The head has a single residency (the one resident() saved), so the first match is the
        // one the death closed.
        Residency closed = box(Residency.class).query(org.zendazo.hds.explorer.model.Residency_.memberCode
                .equal(head.code)).build().findFirst();
        assertEquals(editedDate, DateUtil.formatGregorianYMD(closed.endDate));
    }

    @Test
    public void anEditedArrivalMovesTheStayItOpened() throws Exception {
        // The same answers are entered again on edit, with only moveDate and relationHead changed.
        Map<String, String> answers = new java.util.HashMap<>();
        answers.put("firstName", "Eva");
        answers.put("lastName", "Banda");
        answers.put("sex", "2");
        answers.put("dob", "1990-05-01");
        answers.put("moveDate", DateUtil.formatGregorianYMD(daysAgo(10)));
        answers.put("inmigrationReason", "2");
        answers.put("relationHead", "5");
        save(ExternalInMigrationFormUtil.newInstance(FormUtil.Mode.CREATE, fragment, RuntimeEnvironment.getApplication(),
                visit, household, null, noListener()), values -> answers.forEach((name, value) -> values.get(name).setValue(value)));
        // The arrival saved by the create step; the edit below opens it in edit mode.
        Inmigration arrival = box(Inmigration.class).getAll().get(0);

        String editedDate = DateUtil.formatGregorianYMD(daysAgo(12));
        answers.put("moveDate", editedDate);
        answers.put("relationHead", "3");
        save(ExternalInMigrationFormUtil.newInstance(FormUtil.Mode.EDIT, fragment, RuntimeEnvironment.getApplication(),
                visit, household, arrival, noListener()), values -> answers.forEach((name, value) -> values.get(name).setValue(value)));

        // The edited move date, 12 days ago, becomes the start of the member, of the open
        // residency and of the head relationship.
        Member eva = Queries.getMemberByCode(box(Member.class), arrival.memberCode);
        assertEquals(editedDate, DateUtil.formatGregorianYMD(eva.startDate));
        assertEquals(editedDate, DateUtil.formatGregorianYMD(
                CoreEventRecords.openResidency(box(Residency.class), eva.code, household.code).startDate));
        HeadRelationship relationship = CoreEventRecords.openHeadRelationship(box(HeadRelationship.class), eva.code, household.code);
        assertEquals(editedDate, DateUtil.formatGregorianYMD(relationship.startDate));
        // The head relationship takes the same type as the member's field, so changing the answer
        // from "5" to "3" updates both.
        assertEquals(eva.headRelationshipType, relationship.relationshipType);
    }

    @Test
    public void anOutMigrationAndAnInMigrationMoveMembers() throws Exception {
        // A resident son since 900 days ago leaves 10 days ago, with reason "3".
        Member leaving = resident("RG01-001-003", "Tito Banda", HeadRelationshipType.SON_DAUGHTER, daysAgo(900));
        String moveDate = DateUtil.formatGregorianYMD(daysAgo(10));
        String outXml = save(OutmigrationFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, household, leaving, null, noListener()), values -> {
            values.get("migrationDate").setValue(moveDate);
            values.get("migrationReason").setValue("3");
        });
        // The out-migration XML names the member who left. After the save the member is
        // OUTMIGRATED and has no open residency.
        assertTrue(outXml, outXml.contains("<memberCode>" + leaving.code + "</memberCode>"));
        assertEquals(MemberStatus.OUTMIGRATED, box(Member.class).get(leaving.id).status);
        assertNull(CoreEventRecords.openResidency(box(Residency.class), leaving.code, null));
        // An edited date moves the end of the stay the out-migration closed.
        String editedDate = DateUtil.formatGregorianYMD(daysAgo(12));
        // The edit re-enters the reason together with the new date.
        save(OutmigrationFormUtil.newInstance(FormUtil.Mode.EDIT, fragment, RuntimeEnvironment.getApplication(), visit,
                household, null, box(Outmigration.class).getAll().get(0), noListener()), values -> {
            values.get("migrationDate").setValue(editedDate);
            values.get("migrationReason").setValue("3");
        });
        Residency closed = box(Residency.class).query(org.zendazo.hds.explorer.model.Residency_.memberCode
                .equal(leaving.code)).build().findFirst();
        assertEquals(editedDate, DateUtil.formatGregorianYMD(closed.endDate));

        // A second household, Phiri. resident() ties a member to Banda, so the member and the open
        // residency are moved to Phiri by hand.
        Household other = new Household();
        other.code = "RG01-002";
        other.name = "Phiri";
        box(Household.class).put(other);
        Member arriving = resident("RG01-002-001", "Lina Phiri", HeadRelationshipType.HEAD_OF_HOUSEHOLD, daysAgo(900));
        arriving.householdCode = other.code;
        box(Member.class).put(arriving);
        Residency before = CoreEventRecords.openResidency(box(Residency.class), arriving.code, null);
        before.householdCode = other.code;
        box(Residency.class).put(before);

        // The member moves from Phiri into Banda on the same date as the out-migration, answering
        // relationHead "5".
        String inXml = save(InternalInMigrationFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, household, arriving, null, noListener()), values -> {
            values.get("migrationDate").setValue(moveDate);
            values.get("migrationReason").setValue("2");
            values.get("relationHead").setValue("5");
        });
        // The in-migration XML records Phiri as the origin.
        assertTrue(inXml, inXml.contains("<originCode>" + other.code + "</originCode>"));
        // The member's single open residency is now in Banda and starts by internal in-migration,
        // while the Phiri residency is ended by internal out-migration.
        Residency now = CoreEventRecords.openResidency(box(Residency.class), arriving.code, null);
        assertEquals(household.code, now.householdCode);
        assertEquals(ResidencyStartType.INTERNAL_INMIGRATION, now.startType);
        assertEquals(ResidencyEndType.INTERNAL_OUTMIGRATION, box(Residency.class).get(before.id).endType);
        assertEquals(household.code, box(Member.class).get(arriving.id).householdCode);
        // relationHead "5" is saved as BROTHER_SISTER on the member.
        assertEquals(HeadRelationshipType.BROTHER_SISTER, box(Member.class).get(arriving.id).headRelationshipType);
    }

    @Test
    public void aMoveBeforeTheMembersLastEventIsRefused() {
        // The member's residency starts 5 days ago, so a move dated 20 days ago comes before the
        // member's last event.
        Member arriving = resident("RG01-001-004", "Zita Banda", HeadRelationshipType.SON_DAUGHTER, daysAgo(5));
        InternalInMigrationFormUtil move = InternalInMigrationFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, household, arriving, null, noListener());
        SilentFormSave.Result filled = fill(move, values -> {
            values.get("migrationDate").setValue(DateUtil.formatGregorianYMD(daysAgo(20)));
            values.get("relationHead").setValue("3");
        });

        ValidationResult result = move.onFormValidate(move.form, filled.values);
        assertTrue(result.hasErrors());
        // The refusal message carries the date of the last event, which is 5 days ago.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.core_event_date_before_last_event_lbl,
                DateUtil.formatGregorianYMD(daysAgo(5))), result.getMessage());
    }
}
