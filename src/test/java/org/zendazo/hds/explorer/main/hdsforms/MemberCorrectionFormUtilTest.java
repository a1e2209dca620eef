package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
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
import org.zendazo.hds.explorer.model.MemberCorrection;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.forms.main.SilentFormSave;
import org.zendazo.hds.forms.model.parsers.SampleForms;
import mz.betainteractive.utilities.DateUtil;

/** A member correction that changes the first name, filled and saved. */
@RunWith(RobolectricTestRunner.class)
public class MemberCorrectionFormUtilTest {

    @After
    public void signOut() {
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void aSavedNameCorrectionRenamesTheMember() throws Exception {
        String[] names = {"visitCode", "householdCode", "memberCode", "firstName", "middleName", "lastName",
                "sex", "gender", "dob", "maritalStatusAnswer", "maritalStatus", "fatherCode", "fatherName",
                "motherCode", "motherName", "correctionReason", "correctionReasonOther",
                "collectedHouseholdId", "collectedMemberId"};
        String[][] columns = new String[names.length + 2][];
        columns[0] = SampleForms.COLUMNS_HEADERS;
        columns[1] = new String[]{"instance_id", "id", "Id", "", "meta"};
        for (int i = 0; i < names.length; i++) columns[i + 2] = new String[]{"string", names[i], names[i]};
        File xlsx = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rawMemberCorrection-v1.xlsx");
        Files.write(xlsx.toPath(), SampleForms.xlsx(new String[][]{SampleForms.SETTINGS_HEADERS,
                {"rawMemberCorrection", "Member correction", "1"}}, columns,
                new String[][]{SampleForms.OPTIONS_HEADERS}));
        AddOnFormDefinition definition = new AddOnFormDefinition();
        definition.formId = "rawMemberCorrection";
        definition.formVersion = "1";
        definition.status = "PUBLISHED";
        definition.active = true;
        definition.filePath = xlsx.getPath();
        ObjectBoxDatabase.get().boxFor(AddOnFormDefinition.class).put(definition);

        User user = new User();
        user.username = "fw1";
        Bootstrap.setCurrentUser(user);

        Household household = new Household();
        household.code = "RG01-001";
        household.collectedId = "hh-1";
        ObjectBoxDatabase.get().boxFor(Household.class).put(household);
        Member member = new Member();
        member.code = "RG01-001-001";
        member.name = "Ana Maria Banda";
        member.firstName = "Ana";
        member.middleName = "Maria";
        member.lastName = "Banda";
        member.gender = Gender.FEMALE;
        member.dob = DateUtil.toDateYMD("1990-01-01");
        member.collectedId = "mb-1";
        ObjectBoxDatabase.get().boxFor(Member.class).put(member);
        Visit visit = new Visit();
        visit.code = "RG01-001-V1";
        visit.householdCode = household.code;
        ObjectBoxDatabase.get().boxFor(Visit.class).put(visit);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();

        List<MemberCorrection> created = new ArrayList<>();
        MemberCorrectionFormUtil util = MemberCorrectionFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, member, null,
                new FormUtilListener<MemberCorrection>() {
                    @Override public void onNewEntityCreated(MemberCorrection entity, Map<String, Object> data) {
                        created.add(entity);
                    }
                    @Override public void onEntityEdited(MemberCorrection entity, Map<String, Object> data) { }
                    @Override public void onFormCancelled() { }
                });
        util.preloadValues();
        SilentFormSave.Result filled = SilentFormSave.save(util.form, Bootstrap.getSupportedCalendar(),
                Bootstrap.getInstancesPath(RuntimeEnvironment.getApplication()), "fw1", "dev",
                util.preloadedMap, values -> {
                    values.get("firstName").setValue("Anabela");
                    values.get("gender").setValue("F");
                    values.get("correctionReason").setValue("1");
                }, false);

        assertFalse(util.onFormValidate(util.form, filled.values).hasErrors());
        util.onBeforeFormFinished(util.form, filled.values);
        util.onFormFinished(util.form, filled.values, filled.xml);

        Member stored = ObjectBoxDatabase.get().boxFor(Member.class).get(member.id);
        assertEquals("Anabela", stored.firstName);
        assertEquals(1, created.size());
        assertEquals("Anabela", created.get(0).firstName);
        CoreCollectedData row = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).getAll().get(0);
        assertEquals(CoreFormEntity.MEMBER_CORRECTION, row.formEntity);
    }
}
