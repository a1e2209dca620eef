/*
 * Drives the locations screen under Robolectric against a StandInServer whose sample data is
 * downloaded into ObjectBox before each test, and stops that server and clears the current user
 * after it. Setup goes through homeOnSampleData, which the members tests also call. It downloads
 * the requested parts, signs in fw1 with the DSS module and remembers RG01 as the working area,
 * all before HomeActivity is built, so the screen opened from home lists that area. The tests then
 * search and open the location page dialog fragment tagged "locations". They also register
 * households and create a location through a form, checking the intents the screen starts.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.open;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.row;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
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
import org.zendazo.hds.explorer.io.ChosenForms;
import org.zendazo.hds.explorer.io.ServerDownload;
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordSave;
import org.zendazo.hds.explorer.main.hdsforms.FormOnScreen;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Round;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.User_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.LocationType;
import org.zendazo.hds.explorer.settings.RememberedArea;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.widget.RecyclerListView;

import standin.server.StandInServer;

/**
 * The locations screen home opens, on the server stand-in's sample areas, locations and
 * households: a search by name and by code, a location's page, and a household opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsScreenTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so one test's server data,
     * downloads and forms never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    /**
     * Built from home's locations button before each test; every test reads its views and fragment
     * manager.
     */
    private LocationsActivity screen;

    /**
     * The server must start first, because the download inside homeOnSampleData needs its url().
     */
    @Before
    public void openFromHome() throws Exception {
        // The server is given stubs/server/data and a new "data" folder inside this test's
        // temporary folder.
        server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        // Only settings, areas and households are downloaded here; the form test downloads FORMS
        // itself later.
        HomeActivity home = homeOnSampleData(server, folder, DownloadPart.SETTINGS, DownloadPart.AREAS, DownloadPart.HOUSEHOLDS);
        // open taps btHomeLocations, asserts that the started intent names LocationsActivity, and
        // builds that activity from the intent.
        screen = open(home, R.id.btHomeLocations, LocationsActivity.class);
    }

    /** Home, signed in as fw1 with the stand-in's data of those parts, working in the village. */
    static HomeActivity homeOnSampleData(StandInServer server, TemporaryFolder folder, DownloadPart... parts) throws Exception {
        // The download, the user lookup and the remembered area all work on this one store, the
        // same ObjectBoxDatabase.get() that the screens read.
        BoxStore store = ObjectBoxDatabase.get();
        // The last two arguments are a fresh temporary folder and a "forms" folder at the
        // temporary root; the form test's later download passes the same forms path.
        new ServerDownload(store, server.url(), "fw1", "fieldworker1", folder.newFolder(), new File(folder.getRoot(), "forms"))
                .run(DownloadPart.legsOf(Arrays.asList(parts)), ChosenForms.all());
        // The match is case sensitive, so the user must be stored exactly as fw1; if the download
        // brought no such user, findFirst gives null and the next line throws.
        User user = store.boxFor(User.class).query(User_.username.equal("fw1", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        // DSS becomes the only selected module before the user is made current.
        user.selectedModules = new HashSet<>(Collections.singleton("DSS"));
        // The current user is static state, so stop() sets it back to null after each test.
        Bootstrap.setCurrentUser(user);
        // The worker chose the village as working area on home before.
        RememberedArea.get().save(user.code, region("RG01"));

        // setup() runs create, start and resume, so home is built only after the user and the
        // remembered area are in place.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the user keeps one test's sign-in from reaching the next.
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void searchesByNameAndCodeAndOpensAHouseholdFromTheLocationPage() throws Exception {
        RecyclerListView list = screen.findViewById(R.id.lfLocationsList);
        TextView summary = screen.findViewById(R.id.txtLocationSummary);
        // The list fills off the main thread; waitFor polls up to 100 times, 100 ms apart, idling
        // the main looper between tries, which allows about ten seconds.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("2 locations in North Village", summary.getText().toString());

        // search sets the filter text and then lets 300 ms of main-looper time pass so the delayed
        // search can run.
        search("plot 2");
        // The lower-case "plot 2" still finds Plot 2, so the name match ignores case, and the
        // summary switches to the singular.
        waitFor(() -> "1 location in North Village".equals(summary.getText().toString()));
        assertEquals("Plot 2", rowName(list, 0));

        search("RG01-001");
        // Both conditions are needed, because after the previous search the summary already reads
        // "1 location in North Village"; the summary alone would pass before the code filter
        // applied.
        waitFor(() -> "1 location in North Village".equals(summary.getText().toString())
                && "Plot 1".equals(rowName(list, 0)));
        // row lays the list out at 600 by 600 before taking child 0, so the row exists to be
        // clicked; idle then lets the page dialog show.
        row(list, 0).performClick();
        idle();

        // The location page lists the household living there; a tap opens it.
        DialogFragment page = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("locations");
        // requireView throws if the page has no view yet, so the test fails here when the tap did
        // not open it.
        View pageView = page.requireView();
        assertEquals("Plot 1", ((TextView) pageView.findViewById(R.id.txtLocationListTitle)).getText().toString());
        RecyclerListView households = pageView.findViewById(R.id.lvLocationList);
        // Banda is the household of Plot 1 in the sample; assertOpenedBanda later checks its code,
        // RG01-001-001.
        assertEquals("Banda", rowName(households, 0));
        row(households, 0).performClick();
        idle();

        // The check reads the next intent the screen started, so it must run before anything else
        // takes that intent.
        assertOpenedBanda(screen);
    }

    @Test
    public void registeringAHouseholdWarnsOfALocationWithoutPositionAndNeedsARound() throws Exception {
        // Opens Plot 2's page and taps its primary button; with no position on the location, a
        // warning dialog is the latest one shown.
        registerInPlot2();

        // The sample's locations have no position: the warning goes back to the page on cancel.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the location as "name (code)", which here is Plot 2 with code
        // RG01-002.
        assertEquals(screen.getString(R.string.location_no_point_chosen_msg_lbl, "Plot 2 (RG01-002)"),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The neutral button leads back to the page, which is why the page still shows Plot 2
        // afterwards.
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Plot 2", ((TextView) page().findViewById(R.id.txtLocationListTitle)).getText().toString());

        // Without a round no household is registered.
        ObjectBoxDatabase.get().boxFor(Round.class).removeAll();
        // With every Round removed, the same primary button now shows the missing-round message as
        // the latest dialog.
        page().findViewById(R.id.btLocationListPrimary).performClick();
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.round_does_not_exists_lbl), message.getText().toString());
        // A null next intent proves that no household screen was started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theAreaCardOpensTheVillagesDetailsWithItsLocations() throws Exception {
        RecyclerListView list = screen.findViewById(R.id.lfLocationsList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ((Toolbar) screen.findViewById(R.id.appBar)).getMenu().performIdentifierAction(R.id.actionAreaDetails, 0);

        // The menu action starts RegionDetailsActivity, which is then built from that intent so
        // its views can be read.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        RegionDetailsActivity details = Robolectric.buildActivity(RegionDetailsActivity.class, opened).setup().get();
        assertEquals("North Village", details.getSupportActionBar().getSubtitle().toString());
        // The summary counts households across the area, 2 in the sample, while the locations list
        // counts 2 locations.
        assertEquals("2 households", ((TextView) details.findViewById(R.id.txtRegionDetailsSummary)).getText().toString());
        RecyclerListView children = details.findViewById(R.id.lvRegionDetailsChildren);
        assertEquals("Plot 2", rowName(children, 1));
        // Row 1 of the children is Plot 2, and its meta line ends with its single household.
        assertTrue(((TextView) row(children, 1).findViewById(R.id.suAreaChildMeta)).getText().toString().endsWith("1 household"));
    }

    @Test
    public void aNewHouseFromTheWarningRegistersALocationAndOpensTheHouseholdThere() throws Exception {
        // The tablet also has the core forms.
        new ServerDownload(ObjectBoxDatabase.get(), server.url(), "fw1", "fieldworker1", folder.newFolder(),
                new File(folder.getRoot(), "forms")).run(DownloadPart.legsOf(Collections.singletonList(DownloadPart.FORMS)),
                ChosenForms.all());
        // This time the warning is answered with the negative button, which opens the new-location
        // form instead of returning to the page.
        registerInPlot2();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The form dialog is looked up through the fragment in R.id.locationsFragment.
        DialogFragment form = FormOnScreen.review(screen.getSupportFragmentManager().findFragmentById(R.id.locationsFragment));
        FormOnScreen.answer(form, "Location type", LocationType.RESIDENTIAL.answer);
        // A new location is not saved without its point.
        FormOnScreen.save(form);
        // The first save is refused with the empty-GPS message; only after the point is captured
        // does the second save go through.
        assertEquals(screen.getString(R.string.new_location_gps_empty_lbl), FormOnScreen.error(form));
        FormOnScreen.captureGps(form, "Gps", -25.96, 32.58);
        FormOnScreen.save(form);

        io.objectbox.Box<CoreCollectedData> records = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class);
        // The store starts with no collected records in this test, so get(0) is the record that
        // the location save wrote.
        CoreCollectedData record = records.getAll().get(0);
        assertEquals(CoreFormEntity.LOCATION, record.formEntity);
        assertTrue(CoreRecordSave.readyToUpload(records, record));
        // formEntityId links the record to the Location it created.
        Location created = ObjectBoxDatabase.get().boxFor(Location.class).get(record.formEntityId);
        // The next number in the village, under the site's code rules.
        assertEquals("RG01-003", created.code);
        assertEquals("RG01", created.region);
        assertEquals(LocationType.RESIDENTIAL, created.type);
        // The tolerance of 1e-9 allows for rounding of the stored double.
        assertEquals(-25.96, created.gpsLatitude, 1e-9);
        // The saved form file must carry the generated code in its locationCode element, not just
        // the store.
        assertTrue(new String(Files.readAllBytes(new File(record.formFilename).toPath()))
                .contains("<locationCode>" + created.code + "</locationCode>"));

        // The household is then registered in the new location.
        Intent details = shadowOf(screen).getNextStartedActivity();
        // After the location is saved, the screen starts HouseholdDetailsActivity for the new
        // location's id with the new-household request code.
        assertEquals(HouseholdDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(created.id, details.getLongExtra("location", -1));
        assertEquals(RequestCodes.HOUSEHOLD_DETAILS_FROM_HFILTER_NEW_HOUSEHOLD, details.getIntExtra("request_code", -1));
    }

    /** Registers a household from the page of Plot 2, the second location listed. */
    private void registerInPlot2() throws InterruptedException {
        RecyclerListView list = screen.findViewById(R.id.lfLocationsList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Position 1 is Plot 2 in the unfiltered list of two.
        row(list, 1).performClick();
        idle();
        // What this tap shows next depends on the store, which the callers set up and check.
        page().findViewById(R.id.btLocationListPrimary).performClick();
        idle();
    }

    private View page() {
        // The fragment is looked up on each call, so this fails when the page is not open.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("locations")).requireView();
    }

    private void search(String text) {
        ((EditText) screen.findViewById(R.id.txtLocationFilter)).setText(text);
        // idleFor moves the paused main looper's clock on by 300 ms and runs what was posted until
        // then, so a search delayed after the text change can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static Region region(String code) {
        // Gives null when no region has the code, which RememberedArea would then receive.
        return ObjectBoxDatabase.get().boxFor(Region.class)
                .query(Region_.code.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
    }

    /** The screen opened the household details of Banda. */
    static void assertOpenedBanda(Activity screen) {
        // Also used by the members tests; it needs an activity that has just started a screen, or
        // details is null and the call throws.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(HouseholdDetailsActivity.class.getName(), details.getComponent().getClassName());
        Household banda = ObjectBoxDatabase.get().boxFor(Household.class)
                .query(Household_.code.equal("RG01-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        // The household extra must equal the ObjectBox id of the household coded RG01-001-001.
        assertEquals(banda.id, details.getLongExtra("household", -1));
    }

    static String rowName(RecyclerListView list, int position) {
        View row = row(list, position);
        // A position with no laid-out child gives null rather than throwing.
        return row == null ? null : ((TextView) row.findViewById(R.id.suAreaChildName)).getText().toString();
    }
}
