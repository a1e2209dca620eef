/*
 * Tests the member update helper without screens. setUp writes a minimal xlsx with the columns the
 * helper reads and writes, registers it as the published rawMemberUpdate definition, signs in fw1
 * and stores one household, member and round-2 visit. open builds the helper in CREATE mode, fill
 * preloads the member's values and saves the form with a new occupation and phone, and each test
 * then calls the validation and finishing callbacks itself. One test checks the stored member, the
 * listener's entity and the upload-ready row; the other blanks the visit code and expects
 * validation to fail.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberUpdate;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.forms.main.SilentFormSave;
import org.zendazo.hds.forms.model.parsers.SampleForms;

/** The member update opened through the base of the core forms, filled and saved. */
@RunWith(RobolectricTestRunner.class)
public class MemberUpdateFormUtilTest {

    /**
     * Receives each entity handed to onNewEntityCreated; the first test expects exactly one.
     */
    private final List<MemberUpdate> created = new ArrayList<>();
    private Member member;
    private Visit visit;
    private Fragment fragment;

    @Before
    public void setUp() throws Exception {
        // The plainest core form carrying the columns the update reads and writes.
        String[][] columns = {SampleForms.COLUMNS_HEADERS, {"instance_id", "id", "Id", "", "meta"},
                {"string", "visitCode", "Visit"}, {"string", "householdCode", "Household"},
                {"string", "householdName", "Household name"}, {"string", "memberCode", "Member"},
                {"string", "memberName", "Name"}, {"string", "dob", "Birth"},
                {"string", "collectedHouseholdId", "Household id"}, {"string", "collectedMemberId", "Member id"},
                {"string", "religionAnswer", "Religion answer"}, {"string", "otherReligion", "Other religion"},
                {"string", "religion", "Religion"}, {"string", "everattendedSchool", "Ever at school"},
                {"string", "preSchool", "Pre-school"}, {"string", "eduStatus", "Education status"},
                {"string", "education", "Education"}, {"string", "occupation", "Occupation"},
                {"string", "otherOccupation", "Other occupation"}, {"string", "hasPhoneNumbers", "Has phones"},
                {"string", "phonePrimary", "Phone"}, {"string", "phoneAlternative", "Other phone"},
                {"string", "modules", "Modules"}};
        // Written into the app's files directory on every run, so the definition below always
        // points to a form built from these columns.
        File xlsx = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rawMemberUpdate-v1.xlsx");
        // The settings row gives the id rawMemberUpdate and version 1, matching the definition;
        // the options sheet holds only its header row.
        Files.write(xlsx.toPath(), SampleForms.xlsx(new String[][]{SampleForms.SETTINGS_HEADERS,
                {"rawMemberUpdate", "Member update", "1"}}, columns,
                new String[][]{SampleForms.OPTIONS_HEADERS}));
        AddOnFormDefinition definition = new AddOnFormDefinition();
        definition.formId = "rawMemberUpdate";
        definition.formVersion = "1";
        definition.status = "PUBLISHED";
        definition.active = true;
        definition.filePath = xlsx.getPath();
        ObjectBoxDatabase.get().boxFor(AddOnFormDefinition.class).put(definition);

        // The same username, fw1, is passed to the save in fill.
        User user = new User();
        user.username = "fw1";
        Bootstrap.setCurrentUser(user);

        Household household = new Household();
        household.code = "RG01-001";
        household.name = "Banda";
        household.collectedId = "hh-1";
        ObjectBoxDatabase.get().boxFor(Household.class).put(household);
        member = new Member();
        member.code = "RG01-001-001";
        member.name = "Ana Banda";
        member.collectedId = "mb-1";
        // The occupation before the update; it must come back as previousOccupation on the created
        // entity once the form sets teacher.
        member.occupation = "farmer";
        ObjectBoxDatabase.get().boxFor(Member.class).put(member);
        visit = new Visit();
        visit.code = "RG01-001-V1";
        visit.householdCode = household.code;
        // The visit's round, 2, is what the saved member is expected to carry as
        // memberUpdateRound.
        visit.roundNumber = 2;
        ObjectBoxDatabase.get().boxFor(Visit.class).put(visit);

        // The helper is given a fragment attached to a set-up activity; commitNow attaches it
        // before open is called.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
    }

    @After
    public void signOut() {
        Bootstrap.setCurrentUser(null);
    }

    /**
     * Builds the helper in CREATE mode for the given member, with the application as the context
     * and null passed as given.
     */
    private MemberUpdateFormUtil open(Member whom) {
        return MemberUpdateFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, whom, null,
                new FormUtilListener<MemberUpdate>() {
                    @Override
                    public void onNewEntityCreated(MemberUpdate entity, Map<String, Object> data) {
                        created.add(entity);
                    }

                    @Override
                    public void onEntityEdited(MemberUpdate entity, Map<String, Object> data) {
                    }

                    @Override
                    public void onFormCancelled() {
                    }
                });
    }

    private SilentFormSave.Result fill(MemberUpdateFormUtil util) {
        // preloadValues must run before the save so util.preloadedMap holds the member's current
        // values, such as the memberCode checked in the first test.
        util.preloadValues();
        return SilentFormSave.save(util.form, Bootstrap.getSupportedCalendar(),
                Bootstrap.getInstancesPath(RuntimeEnvironment.getApplication()), "fw1", "dev",
                util.preloadedMap, values -> {
                    // Answers are set by column name; hasPhoneNumbers is set to true together with
                    // the primary phone that the test reads back.
                    values.get("occupation").setValue("teacher");
                    values.get("hasPhoneNumbers").setValue("true");
                    values.get("phonePrimary").setValue("841234567");
                }, false);
    }

    @Test
    public void aSavedUpdateChangesTheMemberAndLeavesARowReadyToUpload() {
        MemberUpdateFormUtil util = open(member);
        SilentFormSave.Result filled = fill(util);
        // memberCode holds the member's code after the save, which shows the preload reached the
        // saved values.
        assertEquals("RG01-001-001", filled.values.get("memberCode").getValue());

        assertFalse(util.onFormValidate(util.form, filled.values).hasErrors());
        util.onBeforeFormFinished(util.form, filled.values);
        util.onFormFinished(util.form, filled.values, filled.xml);

        // The member is read again by id, so the asserts see what onFormFinished stored, not the
        // local object.
        Member stored = ObjectBoxDatabase.get().boxFor(Member.class).get(member.id);
        assertEquals("teacher", stored.occupation);
        assertEquals("841234567", stored.phonePrimary);
        assertEquals(Integer.valueOf(2), stored.memberUpdateRound);
        assertEquals(1, created.size());
        assertEquals("farmer", created.get(0).previousOccupation);
        CoreCollectedData row = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).getAll().get(0);
        assertEquals(CoreFormEntity.MEMBER_UPDATE, row.formEntity);
        // The row must be ready to upload straight after saving, with no further step.
        assertTrue(CoreRecordSave.readyToUpload(ObjectBoxDatabase.get().boxFor(CoreCollectedData.class), row));
    }

    @Test
    public void anUpdateWithoutAVisitCodeIsRefused() {
        MemberUpdateFormUtil util = open(member);
        SilentFormSave.Result filled = fill(util);
        // Only the visit code changes from values that pass validation in the first test, so the
        // error can only come from the empty visit code.
        filled.values.get("visitCode").setValue("");

        assertTrue(util.onFormValidate(util.form, filled.values).hasErrors());
    }
}
