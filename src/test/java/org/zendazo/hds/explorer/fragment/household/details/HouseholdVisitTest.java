/*
 * Drives HouseholdDetailsActivity end to end under Robolectric. Before each test, a StandInServer
 * starts on a copy of the sample data, every download part is fetched into ObjectBox, and user fw1
 * is made current. The page then opens on household RG01-001-001. Tests tap the visit panel's
 * buttons and lists and fill forms through FormOnScreen. They check both the stored records and
 * the screen. The @After step stops the server and clears the current user so later tests start
 * clean.
 */
package org.zendazo.hds.explorer.fragment.household.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.ScreenTestSupport;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.ChosenForms;
import org.zendazo.hds.explorer.io.ServerDownload;
import org.zendazo.hds.explorer.main.GpsSearchedListActivity;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.main.ScreenTestSupport;
import org.zendazo.hds.explorer.main.hdsforms.FormOnScreen;
import org.zendazo.hds.explorer.main.maps.MapMarker;
import org.zendazo.hds.explorer.main.maps.MapViewActivity;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.IncompleteVisit;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.User_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;
import org.zendazo.hds.explorer.model.enums.LocationType;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.explorer.widget.member_details.Distance;

import standin.server.StandInServer;

/**
 * A household's page on the server stand-in's sample data: its round visit reopened (or, without
 * one, a new visit opened by the visit form), a respondent picked, and the visit finished with the
 * residents not seen recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseholdVisitTest {

    /**
     * Holds the server's data copy, the download cache and the forms folder, and is deleted after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    /**
     * Package-private and reassigned by tests that build a fresh activity, so helpers always read
     * the current one.
     */
    HouseholdDetailsActivity screen;
    /**
     * Kept so a test can recreate the same activity as a rotation would.
     */
    private ActivityController<HouseholdDetailsActivity> controller;

    @Before
    public void openHousehold() throws Exception {
        // The server works on a copy, so writes made in one test never reach the stubs folder or
        // the next test.
        server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        BoxStore store = ObjectBoxDatabase.get();
        // Downloads the legs of every part with all forms, giving the same data a full sync would.
        new ServerDownload(store, server.url(), "fw1", "fieldworker1", folder.newFolder(), new File(folder.getRoot(), "forms"))
                .run(DownloadPart.legsOf(Arrays.asList(DownloadPart.values())), ChosenForms.all());
        User user = store.boxFor(User.class).query(User_.username.equal("fw1", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        // A mutable set holding only the module DSS, assigned before the user is made current.
        user.selectedModules = new HashSet<>(Collections.singleton("DSS"));
        // Screens read the current user from Bootstrap, so it must be set before the activity is
        // built.
        Bootstrap.setCurrentUser(user);

        Household banda = store.boxFor(Household.class).query(Household_.code.equal("RG01-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HouseholdDetailsActivity.class);
        // The page finds its household by the ObjectBox id passed as the "household" extra.
        intent.putExtra("household", banda.id);
        controller = Robolectric.buildActivity(HouseholdDetailsActivity.class, intent).setup();
        screen = controller.get();
        // Drains posted main-thread work so the lists and panel are filled before any assert.
        idle();
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so a later test does not see this test's user.
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void theRoundVisitReopensTakesARespondentAndFinishesWithTheMembersNotSeen() {
        assertEquals("Banda", text(R.id.txtHouseholdDetailsName));
        // The sample household has three residents.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.lvHouseholdResidents)).getAdapter().getItemCount());

        openTheRoundVisit();
        // Visit codes are the household code, 000 and the visit number.
        assertEquals("Visit RG01-001-001-000-001", text(R.id.txtVisitTitle));
        Visit visit = box(Visit.class).query().build().find().stream()
                .filter(v -> "RG01-001-001-000-001".equals(v.code)).findFirst().get();
        // The visit is read back from the box so the assert sees the stored flag, not a cached
        // copy.
        assertFalse(box(Visit.class).get(visit.id).finished);

        screen.findViewById(R.id.btVisitRespondent).performClick();
        idle();
        RecyclerListView respondents = ShadowDialog.getLatestDialog().findViewById(R.id.lvRespondents);
        // Position 0 is the first respondent offered; the asserts below show it is Ana Banda.
        respondents.getLayoutManager().findViewByPosition(0).performClick();
        idle();
        Visit picked = box(Visit.class).get(visit.id);
        assertEquals("RG01-001-001-001", picked.respondentCode);
        assertTrue(text(R.id.txtVisitRespondent).contains("Ana Banda"));

        // Ana's update was collected in this visit; the other two residents were not seen.
        CoreCollectedData update = new CoreCollectedData();
        // Linking the record to this visit's id is what marks Ana as seen.
        update.visitId = visit.id;
        update.formEntity = CoreFormEntity.MEMBER_UPDATE;
        update.formEntityCode = "RG01-001-001-001";
        box(CoreCollectedData.class).put(update);

        screen.findViewById(R.id.btVisitFinish).performClick();
        idle();
        // Row 0 of the reason list is the one that becomes NOT_AT_HOME below.
        ScreenTestSupport.pickRow(ShadowDialog.getLatestDialog(), 0);

        List<IncompleteVisit> notSeen = box(IncompleteVisit.class).getAll();
        // One IncompleteVisit per resident without a record in this visit: three residents less
        // Ana give two.
        assertEquals(2, notSeen.size());
        assertEquals(IncompleteVisitReason.NOT_AT_HOME, notSeen.get(0).reason);
        Visit finished = box(Visit.class).get(visit.id);
        assertTrue(finished.finished);
        assertEquals(new HashSet<>(Arrays.asList("RG01-001-001-002", "RG01-001-001-003")), finished.nonVisitedMembers);
        // A finished visit brings back the button that starts a new one.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btVisitStart).getVisibility());
    }

    @Test
    public void withoutARoundVisitTheVisitFormOpensANewVisitAndThenTakesTheRespondent() throws Exception {
        Visit roundVisit = box(Visit.class).query().build().find().stream()
                .filter(v -> "RG01-001-001".equals(v.householdCode)).findFirst().get();
        // Removes the household's first visit so no round visit is left to reopen.
        box(Visit.class).remove(roundVisit);

        openTheRoundVisit();
        // review opens the visit form the panel is showing so its fields can be answered.
        DialogFragment form = FormOnScreen.review(visitPanel());
        FormOnScreen.answer(form, "Visit reason", "1");
        FormOnScreen.answer(form, "Visit possible", "1");
        FormOnScreen.captureGps(form, "Gps", -25.96, 32.58);
        FormOnScreen.save(form);

        // The newest visit of the household is the one the form has just created.
        Visit visit = visit();
        assertNotNull(visit);
        Visit stored = box(Visit.class).get(visit.id);
        assertEquals("RG01-001-001", stored.householdCode);
        // The site's rule numbers visits under the household and round, apart from its members' codes.
        assertEquals("RG01-001-001-000-001", stored.code);
        assertEquals(Integer.valueOf(1), stored.roundNumber);
        assertTrue(stored.visitPossible);
        assertEquals(-25.96, stored.gpsLatitude, 1e-6);
        CoreCollectedData record = box(CoreCollectedData.class).query().build().find().stream()
                .filter(r -> r.formEntity == CoreFormEntity.VISIT).findFirst().get();
        // The VISIT record ties the saved form to the new visit by both id and code.
        assertEquals(stored.id, record.visitId);
        assertEquals(stored.code, record.formEntityCode);
        // The form's answers are written to a file whose path the record keeps.
        assertTrue(new File(record.formFilename).isFile());

        // The respondent is asked for at once.
        RecyclerListView respondents = ShadowDialog.getLatestDialog().findViewById(R.id.lvRespondents);
        // No button is pressed: the respondent dialog is already the latest dialog after saving.
        respondents.getLayoutManager().findViewByPosition(0).performClick();
        idle();
        assertEquals("RG01-001-001-001", box(Visit.class).get(visit.id).respondentCode);
        String xml = new String(Files.readAllBytes(new File(record.formFilename).toPath()));
        // Picking the respondent also rewrites the saved form file, so the XML then holds
        // respondentCode.
        assertTrue(xml, xml.contains("<respondentCode>RG01-001-001-001</respondentCode>"));
    }

    @Test
    public void theLocationCorrectionWithinTheVisitIsSavedAndListedOnThePanel() throws Exception {
        openTheRoundVisit();

        screen.findViewById(R.id.btVisitLocationCorrection).performClick();
        idle();
        // The correction form opens inside the visit panel's child fragment manager, under the tag
        // "FormFragment".
        DialogFragment form = (DialogFragment) visitPanel().getChildFragmentManager().findFragmentByTag("FormFragment");
        assertNotNull(form);
        Toolbar bar = form.requireView().findViewById(org.zendazo.hds.forms.R.id.tbForm);
        // Titled with the code of the household's location.
        assertEquals("Correct location RG01-001", bar.getTitle().toString());

        // The name corrected, with the type and the point the location lacked.
        form = FormOnScreen.review(visitPanel());
        // Answers are given by question label, so these strings must match the form's labels.
        FormOnScreen.answer(form, "Location name", "Plot 1 East");
        FormOnScreen.answer(form, "Location type", LocationType.RESIDENTIAL.answer);
        FormOnScreen.captureGps(form, "Gps", -25.96, 32.58);
        FormOnScreen.save(form);

        Location corrected = box(Location.class).query().build().find().stream()
                .filter(l -> "RG01-001".equals(l.code)).findFirst().get();
        assertEquals("Plot 1 East", corrected.name);
        // The location had no point before, so hasPoint shows the captured GPS was stored.
        assertTrue(corrected.hasPoint());
        CoreCollectedData record = box(CoreCollectedData.class).query().build().find().stream()
                .filter(r -> r.formEntity == CoreFormEntity.EDITED_LOCATION).findFirst().get();
        // The correction is recorded against the visit the panel has open.
        assertEquals(visit().id, record.visitId);
        String xml = new String(Files.readAllBytes(new File(record.formFilename).toPath()));
        // The saved XML carries both the new name and the visit code.
        assertTrue(xml, xml.contains("<locationName>Plot 1 East</locationName>")
                && xml.contains("<visitCode>RG01-001-001-000-001</visitCode>"));
        // The panel shows the correction at once, and the page where the household now is.
        row(R.id.lvVisitPanel, R.id.txtCollectedDetail, "Plot 1 East");
        // The location card shows latitude and longitude with four decimals each.
        assertEquals("-25.9600, 32.5800", text(R.id.location_card_value));

        // Its map shows the household's point; nearby asks how far to look around it.
        screen.findViewById(R.id.location_card_map).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        // The map gets the household as its first marker, named after the household.
        MapMarker marker = map.<MapMarker>getParcelableArrayListExtra("markersList").get(0);
        assertEquals("Banda", marker.getTittle());
        screen.findViewById(R.id.location_card_nearby).performClick();
        idle();
        DialogFragment distances = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("GpsNearBySelectorDialog");
        // Rows are picked by position, so the KM1 ordinal must match its row in the dialog.
        ScreenTestSupport.pickRow(distances.getDialog(), Distance.KM1.ordinal());
        idle();
        Intent nearby = shadowOf(screen).getNextStartedActivity();
        assertEquals(GpsSearchedListActivity.class.getName(), nearby.getComponent().getClassName());
        // The nearby search is centred on the household's newly captured latitude.
        assertEquals(-25.96, nearby.getDoubleExtra("center_latitude", 0), 1e-6);
    }

    @Test
    public void aResidentsFormListStartsTheMemberUpdate() {
        openTheRoundVisit();
        // A tap on the resident's row fills the form list for that resident.
        row(R.id.lvVisitPanel, R.id.txtSubjectName, "Ana Banda").findViewById(R.id.layoutSubjectRow).performClick();
        idle();
        assertEquals("Forms for Ana Banda", text(R.id.txtVisitFormsFor));

        row(R.id.lvFormList, R.id.txtFormListName, "Member update").performClick();
        idle();
        // The chosen form opens in the panel's child fragment manager under "FormFragment".
        DialogFragment form = (DialogFragment) visitPanel().getChildFragmentManager().findFragmentByTag("FormFragment");
        assertNotNull(form);
        Toolbar bar = form.requireView().findViewById(org.zendazo.hds.forms.R.id.tbForm);
        assertTrue(bar.getTitle().toString(), bar.getTitle().toString().contains("Member update"));
    }

    @Test
    public void aLongPressOnAMotherOpensHerPregnancy() {
        openTheRoundVisit();
        row(R.id.lvVisitPanel, R.id.txtSubjectName, "Ana Banda").findViewById(R.id.layoutSubjectRow).performLongClick();
        idle();

        // A long press, unlike a tap, opens the pregnancy dialog for the member.
        DialogFragment pregnancy = (DialogFragment) visitPanel().getChildFragmentManager()
                .findFragmentByTag("PregnancySurveillanceDialog");
        assertNotNull(pregnancy);
        // The dialog shows the code of the member's pregnancy, RG01-001-001-001-PRG2.
        assertEquals("RG01-001-001-001-PRG2",
                ((TextView) pregnancy.requireView().findViewById(R.id.txtPregnancyCode)).getText().toString());

        // Recreated by the system, as on a rotation, the panel has nothing to show and closes.
        controller.recreate();
        // Recreation makes a new activity instance, so screen must be read again before visitPanel
        // is used.
        screen = controller.get();
        idle();
        // The recreated panel must not bring the pregnancy dialog back.
        assertNull(visitPanel().getChildFragmentManager().findFragmentByTag("PregnancySurveillanceDialog"));
    }

    @Test
    public void aNewHouseholdWithoutAHeadKeepsItsVisitOpen() {
        // As registered on this tablet before any member was made its head.
        Household banda = box(Household.class).query(Household_.code.equal("RG01-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        // Stored back before the page is rebuilt, so the new activity reads the changed household.
        banda.recentlyCreated = true;
        banda.headCode = null;
        box(Household.class).put(banda);
        // A new activity on the same intent picks up the change.
        screen = Robolectric.buildActivity(HouseholdDetailsActivity.class, screen.getIntent()).setup().get();
        idle();
        openTheRoundVisit();

        screen.findViewById(R.id.btVisitFinish).performClick();
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Finishing is refused with the no-head message shown in a dialog.
        assertEquals(screen.getString(R.string.household_visit_finish_no_head_lbl), message.getText().toString());
        // The visit stays unfinished after the refusal.
        assertFalse(box(Visit.class).get(visit().id).finished);
    }

    @Test
    public void aLocationWithRequestCode31OpensTheNewHouseholdForm() {
        Location plot = box(Location.class).query().build().find().stream()
                .filter(l -> "RG01-002".equals(l.code)).findFirst().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HouseholdDetailsActivity.class);
        intent.putExtra("location", plot.id);
        // The page is opened on a location rather than a household, with the request code for a
        // new household.
        intent.putExtra("request_code", RequestCodes.HOUSEHOLD_DETAILS_FROM_HFILTER_NEW_HOUSEHOLD);
        // Replaces the screen opened in the @Before step, so visitPanel below reads this one.
        screen = Robolectric.buildActivity(HouseholdDetailsActivity.class, intent).setup().get();
        idle();

        // The household form opens by itself in the panel, with no tap.
        DialogFragment form = (DialogFragment) visitPanel().getChildFragmentManager().findFragmentByTag("FormFragment");
        Toolbar bar = form.requireView().findViewById(org.zendazo.hds.forms.R.id.tbForm);
        assertTrue(bar.getTitle().toString(), bar.getTitle().toString().contains("Household"));
    }

    /** The sample round has ended, so opening its visit is confirmed first. */
    void openTheRoundVisit() {
        // Shared with other screen tests through ScreenTestSupport, which also confirms the
        // prompt.
        ScreenTestSupport.openTheRoundVisit(screen);
    }

    HouseholdVisitFragment visitPanel() {
        // The panel lives in householdVisitContainer of the current screen.
        return (HouseholdVisitFragment) screen.getSupportFragmentManager().findFragmentById(R.id.householdVisitContainer);
    }

    /** The visit the panel shows: the household's newest visit on the tablet. */
    Visit visit() {
        // Reads the same id the page was opened with, so it follows whichever screen is current.
        Household household = box(Household.class).get(screen.getIntent().getLongExtra("household", 0));
        return box(Visit.class).getAll().stream().filter(v -> household.code.equals(v.householdCode))
                .max(Comparator.comparingLong(v -> v.id)).get();
    }

    /** The row of the list whose text view shows the text, after laying the list out. */
    View row(int listId, int textId, String shown) {
        // The list is laid out first so its rows exist as views before the search.
        return ScreenTestSupport.row(screen, listId, textId, shown);
    }

    private String text(int id) {
        // Works only for views that are TextViews.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static <T> io.objectbox.Box<T> box(Class<T> type) {
        // Each call asks ObjectBoxDatabase for the store, so it sees the store the page uses.
        return ObjectBoxDatabase.get().boxFor(type);
    }
}
