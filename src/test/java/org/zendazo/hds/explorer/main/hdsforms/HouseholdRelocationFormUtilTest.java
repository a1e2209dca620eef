package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.banda;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventFormsTest.signIn;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.fragment.showcollected.utilities.CoreCollectedDataDeletionUtil;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdRelocation;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.forms.main.SilentFormSave;
import org.zendazo.hds.forms.model.RepeatColumnValue;

/**
 * The household relocation as the visit screen starts it: who moves, inside or outside, then
 * the stand-in's own relocation form filled and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseholdRelocationFormUtilTest {

    private final List<HouseholdRelocation> created = new ArrayList<>();
    private FragmentActivity activity;
    private Fragment fragment;
    private Household household;
    private Visit visit;

    @Before
    public void setUp() {
        AddOnFormDefinition definition = new AddOnFormDefinition();
        definition.formId = "rawHouseholdRelocation";
        definition.formVersion = "1";
        definition.status = "PUBLISHED";
        definition.active = true;
        definition.filePath = new File("stubs/server/data/export/formdefinitions/rawHouseholdRelocation-v1.xlsx")
                .getAbsolutePath();
        ObjectBoxDatabase.get().boxFor(AddOnFormDefinition.class).put(definition);

        signIn();
        household = banda();
        resident("RG01-001-001", "John Banda", HeadRelationshipType.HEAD_OF_HOUSEHOLD);
        resident("RG01-001-002", "Mary Banda", HeadRelationshipType.SPOUSE);

        visit = new Visit();
        visit.code = "RG01-001-V1";
        visit.householdCode = household.code;
        visit.visitDate = DateUtil.toDateYMD("2026-03-10");
        ObjectBoxDatabase.get().boxFor(Visit.class).put(visit);

        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
    }

    private void resident(String code, String name, HeadRelationshipType relation) {
        Member member = new Member();
        member.code = code;
        member.name = name;
        member.householdCode = household.code;
        member.endType = ResidencyEndType.NOT_APPLICABLE;
        ObjectBoxDatabase.get().boxFor(Member.class).put(member);
        Residency residency = new Residency();
        residency.householdCode = household.code;
        residency.memberCode = code;
        residency.startDate = DateUtil.toDateYMD("2020-01-01");
        residency.endType = ResidencyEndType.NOT_APPLICABLE;
        ObjectBoxDatabase.get().boxFor(Residency.class).put(residency);
        HeadRelationship headship = new HeadRelationship();
        headship.householdCode = household.code;
        headship.memberCode = code;
        headship.headCode = "RG01-001-001";
        headship.relationshipType = relation;
        headship.startDate = residency.startDate;
        headship.endType = HeadRelationshipEndType.NOT_APPLICABLE;
        ObjectBoxDatabase.get().boxFor(HeadRelationship.class).put(headship);
    }

    @After
    public void signOut() {
        Bootstrap.setCurrentUser(null);
    }

    private HouseholdRelocationFormUtil open() {
        return HouseholdRelocationFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                activity, visit, household, null, new FormUtilListener<HouseholdRelocation>() {
                    @Override
                    public void onNewEntityCreated(HouseholdRelocation entity, Map<String, Object> data) {
                        created.add(entity);
                    }

                    @Override
                    public void onEntityEdited(HouseholdRelocation entity, Map<String, Object> data) {
                    }

                    @Override
                    public void onFormCancelled() {
                    }
                });
    }

    /** Opens the relocation: everybody moves (the ticks as offered), outside the study area. */
    private HouseholdRelocationFormUtil movedOutside() {
        HouseholdRelocationFormUtil util = open();
        util.collect();
        idle();
        DialogFragment ticks = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("member-tick");
        ticks.requireView().findViewById(R.id.btTickContinue).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return util;
    }

    private SilentFormSave.Result fill(HouseholdRelocationFormUtil util, String date) {
        return SilentFormSave.save(util.form, Bootstrap.getSupportedCalendar(),
                Bootstrap.getInstancesPath(activity), "fw1", "dev", util.preloadedMap, values -> {
                    values.get("relocationDate").setValue(date);
                    values.get("relocationReason").setValue("3");
                }, false);
    }

    @Test
    public void aHouseholdThatLeavesTheAreaHasItsResidenciesAndHeadshipsClosed() {
        HouseholdRelocationFormUtil util = movedOutside();
        SilentFormSave.Result filled = fill(util, "2026-03-01");
        assertEquals(2, filled.values.getRepeatColumn("members").getCount());

        assertFalse(util.onFormValidate(util.form, filled.values).hasErrors());
        util.onBeforeFormFinished(util.form, filled.values);
        util.onFormFinished(util.form, filled.values, filled.xml);

        for (Residency residency : ObjectBoxDatabase.get().boxFor(Residency.class).getAll()) {
            assertEquals(ResidencyEndType.EXTERNAL_OUTMIGRATION, residency.endType);
            assertEquals(DateUtil.toDateYMD("2026-03-01"), residency.endDate);
        }
        for (HeadRelationship headship : ObjectBoxDatabase.get().boxFor(HeadRelationship.class).getAll()) {
            assertEquals(HeadRelationshipEndType.EXTERNAL_OUTMIGRATION, headship.endType);
        }
        for (Member member : ObjectBoxDatabase.get().boxFor(Member.class).getAll()) {
            assertEquals(ResidencyEndType.EXTERNAL_OUTMIGRATION, member.endType);
        }
        assertEquals(1, created.size());
        assertEquals(HouseholdRelocationFormUtil.OUTSIDE, created.get(0).relocationDestination);
        CoreCollectedData row = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).getAll().get(0);
        assertEquals(CoreFormEntity.HOUSEHOLD_RELOCATION, row.formEntity);
        assertEquals("RG01-001-001;RG01-001-002", row.formEntityCodes);
        assertNull(row.pendingFormFile);
    }

    @Test
    public void aMemberWhoJoinsAnotherHouseholdLeavesTheHeadBehindAndLivesThereAsSpouse() throws Exception {
        Household joined = new Household();
        joined.code = "RG01-002";
        joined.name = "Phiri";
        joined.modules = new HashSet<>(Collections.singletonList("M1"));
        joined.location = "RG01-L002";
        ObjectBoxDatabase.get().boxFor(Household.class).put(joined);
        Location place = new Location();
        place.code = joined.location;
        ObjectBoxDatabase.get().boxFor(Location.class).put(place);
        Residency headHome = new Residency();
        headHome.householdCode = joined.code;
        headHome.memberCode = "RG01-002-001";
        headHome.startDate = DateUtil.toDateYMD("2019-01-01");
        headHome.endType = ResidencyEndType.NOT_APPLICABLE;
        ObjectBoxDatabase.get().boxFor(Residency.class).put(headHome);
        Member head = new Member();
        head.code = "RG01-002-001";
        head.name = "Peter Phiri";
        ObjectBoxDatabase.get().boxFor(Member.class).put(head);
        HeadRelationship headship = new HeadRelationship();
        headship.householdCode = joined.code;
        headship.memberCode = head.code;
        headship.relationshipType = HeadRelationshipType.HEAD_OF_HOUSEHOLD;
        headship.startDate = headHome.startDate;
        headship.endType = HeadRelationshipEndType.NOT_APPLICABLE;
        ObjectBoxDatabase.get().boxFor(HeadRelationship.class).put(headship);
        Bootstrap.getCurrentUser().selectedModules = new HashSet<>(Collections.singletonList("M1"));

        HouseholdRelocationFormUtil util = open();
        util.collect();
        idle();
        View ticks = ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("member-tick")).requireView();
        ((CheckBox) ((LinearLayout) ticks.findViewById(R.id.tickRows)).getChildAt(0)).setChecked(false);
        ticks.findViewById(R.id.btTickContinue).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RecyclerListView households = ((DialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag("household-picker")).requireView().findViewById(R.id.lvPickerHouseholds);
        for (int i = 0; i < 100 && (households.getAdapter() == null || households.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            idle();
        }
        households.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        households.layout(0, 0, 600, 600);
        households.getChildAt(0).performClick();
        idle();

        SilentFormSave.Result filled = SilentFormSave.save(util.form, Bootstrap.getSupportedCalendar(),
                Bootstrap.getInstancesPath(activity), "fw1", "dev", util.preloadedMap, values -> {
                    values.get("relocationDate").setValue("2026-03-01");
                    values.get("relocationReason").setValue("3");
                    RepeatColumnValue members = values.getRepeatColumn("members");
                    for (int i = 0; i < members.getCount(); i++) {
                        members.get("relationHead", i).setValue("2");
                    }
                }, false);
        assertFalse(util.onFormValidate(util.form, filled.values).hasErrors());
        util.onBeforeFormFinished(util.form, filled.values);
        util.onFormFinished(util.form, filled.values, filled.xml);

        Member mary = Queries.getMemberByCode(ObjectBoxDatabase.get().boxFor(Member.class), "RG01-001-002");
        assertEquals("RG01-002", mary.householdCode);
        assertEquals(HeadRelationshipType.SPOUSE, mary.headRelationshipType);
        assertEquals(Collections.singletonList("RG01-001-001"), codes(Queries.getHouseholdResidents(
                ObjectBoxDatabase.get().boxFor(Residency.class), ObjectBoxDatabase.get().boxFor(Member.class), "RG01-001")));
        assertEquals(Arrays.asList("RG01-002-001", "RG01-001-002"), codes(Queries.getHouseholdResidents(
                ObjectBoxDatabase.get().boxFor(Residency.class), ObjectBoxDatabase.get().boxFor(Member.class), "RG01-002")));
        assertEquals("RG01-002", created.get(0).destinationHouseholdId);
        assertEquals("RG01-L002", created.get(0).destinationLocationId);
    }

    private static List<String> codes(List<Member> members) {
        List<String> codes = new ArrayList<>();
        for (Member member : members) {
            codes.add(member.code);
        }
        return codes;
    }

    @Test
    public void deletingTheRelocationReopensWhatItClosed() {
        HouseholdRelocationFormUtil util = movedOutside();
        SilentFormSave.Result filled = fill(util, "2026-03-01");
        util.onBeforeFormFinished(util.form, filled.values);
        util.onFormFinished(util.form, filled.values, filled.xml);

        new CoreCollectedDataDeletionUtil(activity)
                .deleteRecord(ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).getAll().get(0));

        for (Residency residency : ObjectBoxDatabase.get().boxFor(Residency.class).getAll()) {
            assertEquals(ResidencyEndType.NOT_APPLICABLE, residency.endType);
            assertNull(residency.endDate);
        }
        for (Member member : ObjectBoxDatabase.get().boxFor(Member.class).getAll()) {
            assertEquals(ResidencyEndType.NOT_APPLICABLE, member.endType);
        }
        assertEquals(0, ObjectBoxDatabase.get().boxFor(HouseholdRelocation.class).count());
    }

    @Test
    public void aRelocationAfterTheVisitIsRefused() {
        HouseholdRelocationFormUtil util = movedOutside();
        SilentFormSave.Result filled = fill(util, "2026-03-20");

        assertEquals(activity.getString(R.string.household_relocation_event_date_not_after_visit_lbl),
                util.onFormValidate(util.form, filled.values).getMessage());
    }
}
