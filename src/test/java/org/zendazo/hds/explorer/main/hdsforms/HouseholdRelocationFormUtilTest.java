/*
 * Tests the household relocation helper in two ways: seeded directly into the database and driven
 * by calling its form callbacks, and walked through the real screens against a server started on a
 * copy of the stub data. The direct tests share setUp, which registers the relocation form, signs
 * in, seeds a household with two residents and a visit, and hosts a plain Fragment. movedOutside
 * then opens the helper and answers its two prompts, and fill saves the form with a date and a
 * reason. Each direct test calls validation, onBeforeFormFinished and onFormFinished in that
 * order, then inspects the store or the validation message.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.answerDialog;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeFromLauncher;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.householdFromHome;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.openTheRoundVisit;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.row;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.startForm;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;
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

import io.objectbox.Box;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdRelocation;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.forms.main.SilentFormSave;

import standin.server.StandInServer;

/**
 * The household relocation as the visit screen starts it: who moves, inside or outside, then
 * the stand-in's own relocation form filled and saved; from the launcher, a partial move saved on
 * the visit panel and deleted again before upload.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseholdRelocationFormUtilTest {

    /**
     * Holds the copy of the server data for the launcher test; JUnit creates a fresh folder per
     * test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Receives every entity passed to the listener's onNewEntityCreated, so a test can count and
     * inspect the saved relocations.
     */
    private final List<HouseholdRelocation> created = new ArrayList<>();
    /**
     * Set only by setUp, so the launcher test, which never calls it, leaves these null and uses
     * its own screens instead.
     */
    private FragmentActivity activity;
    private Fragment fragment;
    private Household household;
    private Visit visit;

    /** The tablet seeded directly; the walk from the launcher starts on an empty one instead. */
    private void setUp() {
        // Registers the relocation form as a published, active add-on definition, with the xlsx
        // path resolved against the working directory so the helper can load the file.
        AddOnFormDefinition definition = new AddOnFormDefinition();
        definition.formId = "rawHouseholdRelocation";
        definition.formVersion = "1";
        definition.status = "PUBLISHED";
        definition.active = true;
        definition.filePath = new File("stubs/server/data/export/formdefinitions/rawHouseholdRelocation-v1.xlsx")
                .getAbsolutePath();
        ObjectBoxDatabase.get().boxFor(AddOnFormDefinition.class).put(definition);

        // signIn and banda come from CoreEventFormsTest; the household banda returns supplies the
        // code that every resident, residency and visit below points to.
        signIn();
        household = banda();
        // The two residents are stored in this order, which the outside test relies on when it
        // expects two repeat entries and the joined code list RG01-001-001;RG01-001-002.
        resident("RG01-001-001", "John Banda", HeadRelationshipType.HEAD_OF_HOUSEHOLD);
        resident("RG01-001-002", "Mary Banda", HeadRelationshipType.SPOUSE);

        // The visit date bounds the relocation date: aRelocationAfterTheVisitIsRefused fills a
        // later date and expects the not-after-visit message.
        visit = new Visit();
        visit.code = "RG01-001-V1";
        visit.householdCode = household.code;
        visit.visitDate = DateUtil.toDateYMD("2026-03-10");
        ObjectBoxDatabase.get().boxFor(Visit.class).put(visit);

        // The helper needs a host fragment inside a set-up activity; commitNow attaches it at
        // once, so its child fragment manager can show the member tick dialog.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
    }

    /**
     * Stores one current resident as three rows, a member, a residency and a head relationship,
     * each with a NOT_APPLICABLE end type, so the relocation has open records to close. The head
     * code is fixed to RG01-001-001, so the head is recorded as his own head.
     */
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

    /**
     * Clears the signed-in user so the next test does not start as fw1.
     */
    @After
    public void signOut() {
        Bootstrap.setCurrentUser(null);
    }

    /**
     * Builds the helper in CREATE mode for the seeded visit and household, passing null as given;
     * of the three listener callbacks only onNewEntityCreated records anything.
     */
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
        // Runs queued main-looper work so the tick dialog is attached before it is looked up by
        // its member-tick tag.
        idle();
        DialogFragment ticks = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("member-tick");
        // Continue is pressed without touching a box, so every resident stays ticked and moves.
        ticks.requireView().findViewById(R.id.btTickContinue).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return util;
    }

    /**
     * Saves the loaded form with the preloaded values plus two answers, the given date and reason
     * code 3, and returns the saved values and XML. The trailing false is passed as given.
     */
    private SilentFormSave.Result fill(HouseholdRelocationFormUtil util, String date) {
        return SilentFormSave.save(util.form, Bootstrap.getSupportedCalendar(),
                Bootstrap.getInstancesPath(activity), "fw1", "dev", util.preloadedMap, values -> {
                    values.get("relocationDate").setValue(date);
                    values.get("relocationReason").setValue("3");
                }, false);
    }

    @Test
    public void aHouseholdThatLeavesTheAreaHasItsResidenciesAndHeadshipsClosed() {
        setUp();
        HouseholdRelocationFormUtil util = movedOutside();
        SilentFormSave.Result filled = fill(util, "2026-03-01");
        // One repeat entry per ticked resident, so two shows both seeded residents were carried
        // into the form.
        assertEquals(2, filled.values.getRepeatColumn("members").getCount());

        // onFormFinished comes last and is the step whose store changes are checked below;
        // validation must report no errors first.
        assertFalse(util.onFormValidate(util.form, filled.values).hasErrors());
        util.onBeforeFormFinished(util.form, filled.values);
        util.onFormFinished(util.form, filled.values, filled.xml);

        // Because the move is outside, each residency ends as EXTERNAL_OUTMIGRATION on the
        // relocation date, and the loops below expect the same end type on headships and members.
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
        // The one collected-data row names the relocation entity, lists the moved members' codes
        // joined by semicolons and has no pending form file.
        CoreCollectedData row = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).getAll().get(0);
        assertEquals(CoreFormEntity.HOUSEHOLD_RELOCATION, row.formEntity);
        assertEquals("RG01-001-001;RG01-001-002", row.formEntityCodes);
        assertNull(row.pendingFormFile);
    }

    @Test
    public void aMemberWhoJoinsAnotherHouseholdLeavesTheHeadBehindAndTheDeletionBeforeUploadBringsHimBack() throws Exception {
        // The server runs on a copy of the stub data inside the temporary folder, so writes during
        // the walk leave the stub files unchanged.
        StandInServer server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        try {
            // From the launcher to home and into household RG01-001-001, whose residents carry
            // four-part codes such as RG01-001-001-002.
            HouseholdDetailsActivity screen = householdFromHome(homeFromLauncher(server.url()), "RG01-001-001");
            openTheRoundVisit(screen);
            startForm(screen, screen.getString(R.string.household_visit_events_for_household_lbl), "Household relocation");
            // The visit panel is the fragment in householdVisitContainer; the tick dialog, the
            // household picker and the form are all children of it.
            Fragment panel = screen.getSupportFragmentManager().findFragmentById(R.id.householdVisitContainer);

            // Paulo alone moves: Ana, the head, and Rita stay. He joins the Phiri household inside the area.
            View ticks = ((DialogFragment) panel.getChildFragmentManager().findFragmentByTag("member-tick")).requireView();
            ((CheckBox) ((LinearLayout) ticks.findViewById(R.id.tickRows)).getChildAt(0)).setChecked(false);
            ((CheckBox) ((LinearLayout) ticks.findViewById(R.id.tickRows)).getChildAt(2)).setChecked(false);
            // With rows 0 and 2 unticked, only the second resident, RG01-001-001-002, moves.
            ticks.findViewById(R.id.btTickContinue).performClick();
            idle();
            // The positive answer chooses a move inside the area, which opens the household
            // picker.
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            RecyclerListView households = ((DialogFragment) panel.getChildFragmentManager()
                    .findFragmentByTag("household-picker")).requireView().findViewById(R.id.lvPickerHouseholds);
            // The picker's list fills after the dialog appears, so the test waits until the
            // adapter has at least one row before clicking the first.
            waitFor(() -> households.getAdapter() != null && households.getAdapter().getItemCount() > 0);
            row(households, 0).performClick();
            idle();

            DialogFragment form = FormOnScreen.review(panel);
            FormOnScreen.answer(form, "Relocation date", "2024-01-10");
            FormOnScreen.answer(form, "Relocation reason", "3");
            // The members repeat lists every resident; Paulo, the second, joins as the head's brother.
            FormOnScreen.answer(form, "Relation head", 1, "5");
            FormOnScreen.save(form);

            Box<Member> members = ObjectBoxDatabase.get().boxFor(Member.class);
            Box<Residency> residencies = ObjectBoxDatabase.get().boxFor(Residency.class);
            // The origin keeps its first and third residents in query order; the destination is
            // compared as a set, since the order of its two residents is not asserted.
            assertEquals(Arrays.asList("RG01-001-001-001", "RG01-001-001-003"),
                    codes(Queries.getHouseholdResidents(residencies, members, "RG01-001-001")));
            assertEquals(new HashSet<>(Arrays.asList("RG01-002-001-001", "RG01-001-001-002")),
                    new HashSet<>(codes(Queries.getHouseholdResidents(residencies, members, "RG01-002-001"))));
            assertEquals(HeadRelationshipType.BROTHER_SISTER,
                    Queries.getMemberByCode(members, "RG01-001-001-002").headRelationshipType);

            // A long press on the saved relocation, not sent yet, deletes it once confirmed.
            row(screen, R.id.lvVisitPanel, R.id.txtCollectedName, "Household relocation").performLongClick();
            idle();
            answerDialog(DialogInterface.BUTTON_POSITIVE);

            // Deleting the relocation undoes it: three residents back in the origin, only its own
            // resident in the destination, the mover's household code restored and no relocation
            // row left.
            assertEquals(Arrays.asList("RG01-001-001-001", "RG01-001-001-002", "RG01-001-001-003"),
                    codes(Queries.getHouseholdResidents(residencies, members, "RG01-001-001")));
            assertEquals(Collections.singletonList("RG01-002-001-001"),
                    codes(Queries.getHouseholdResidents(residencies, members, "RG01-002-001")));
            assertEquals("RG01-001-001", Queries.getMemberByCode(members, "RG01-001-001-002").householdCode);
            assertEquals(0, ObjectBoxDatabase.get().boxFor(HouseholdRelocation.class).count());
        } finally {
            // Stopped in finally so the server shuts down even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Keeps the order of the query result, so list comparisons depend on it; the destination check
     * wraps the result in a set instead.
     */
    private static List<String> codes(List<Member> members) {
        List<String> codes = new ArrayList<>();
        for (Member member : members) {
            codes.add(member.code);
        }
        return codes;
    }

    @Test
    public void aRelocationAfterTheVisitIsRefused() {
        setUp();
        HouseholdRelocationFormUtil util = movedOutside();
        // The date filled here falls after the visit date, so validation fails with the
        // not-after-visit message; only the message text is compared.
        SilentFormSave.Result filled = fill(util, "2026-03-20");

        assertEquals(activity.getString(R.string.household_relocation_event_date_not_after_visit_lbl),
                util.onFormValidate(util.form, filled.values).getMessage());
    }
}
