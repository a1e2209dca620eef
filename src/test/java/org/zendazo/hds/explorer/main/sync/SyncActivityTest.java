/*
 * Runs the sync screen, and the flows that lead to it, against a StandInServer started on a fresh
 * copy of stubs/server/data in a temporary folder, so a test may append to that copy or read what
 * the server wrote under received/. One test builds SyncActivity directly after setting the
 * session and the server address. The others come in through homeFromLauncher with the server's
 * URL, work on screens, and then open sync from home and upload. Downloads and uploads end off the
 * main thread, so the helpers poll dialogs and texts until they change.
 */
package org.zendazo.hds.explorer.main.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.follow;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeFromLauncher;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.householdFromHome;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.open;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.row;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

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
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.main.HomeActivity;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.main.LocationsActivity;
import org.zendazo.hds.explorer.main.MembersActivity;
import org.zendazo.hds.explorer.main.hdsforms.FormOnScreen;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.LocationType;
import org.zendazo.hds.explorer.model.followup.TrackingList;
import org.zendazo.hds.explorer.widget.RecyclerListView;

import standin.server.StandInServer;

/**
 * The sync screen against the server stand-in: a part downloaded from its row, and, reached from
 * the launcher through setup and sign-in, what setup brings and what an upload sends or holds up.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    /**
     * JUnit deletes this folder after each test, taking the server's copy of the data with it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File data;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        data = folder.newFolder("data");
        // The stub data is copied into data, and the server reads and writes only there, so each
        // test sees the same starting data.
        server = StandInServer.startOnCopy(new File("stubs/server/data"), data);
    }

    @After
    public void stop() {
        // Stops the server, then clears the session and the current user, so that the next test
        // does not start signed in.
        server.stop();
        UserSession.clear();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void aRowDownloadsItsPartAndShowsItsState() throws Exception {
        // The screen is built directly here, not reached through sign-in, so the session and the
        // app-url parameter are set by hand before it is created.
        UserSession.start("fw1", "fieldworker1");
        ObjectBoxDatabase.get().boxFor(ApplicationParam.class).put(new ApplicationParam("app-url", "string", server.url()));
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // Rows are taken by DownloadPart ordinal, which relies on the rows being laid out in the
        // enum's order.
        ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.syncParts))
                .getChildAt(DownloadPart.FOLLOW_UP_LISTS.ordinal());

        // In a row, the first child is a group whose second child shows the state, and the second
        // child is the download button.
        TextView state = (TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1);
        assertEquals("Not downloaded yet", state.getText().toString());

        row.getChildAt(1).performClick();
        // The download runs off the main thread and posts its end back to it.
        for (int i = 0; i < 100 && !state.getText().toString().startsWith("Downloaded on"); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Downloaded on"));
        // The download stored exactly one tracking list from the stub data.
        assertEquals(1, ObjectBoxDatabase.get().boxFor(TrackingList.class).count());
    }

    @Test
    public void setupBringsTheTestFormsAndHomeTellsWhenTheTabletLastSynchronized() throws Exception {
        HomeActivity home = homeFromLauncher(server.url());

        assertEquals(View.VISIBLE, home.findViewById(R.id.btHomeTestForms).getVisibility());
        String status = ((TextView) home.findViewById(R.id.txtHomeSyncStatus)).getText().toString();
        assertTrue(status, status.startsWith("Last synchronized: "));
    }

    @Test
    public void aLocationCorrectedInAVisitIsTakenByTheServer() throws Exception {
        HomeActivity home = homeFromLauncher(server.url());
        HouseholdDetailsActivity household = householdFromHome(home, "RG01-001-001");
        // The sample round has ended, so opening its visit is confirmed first.
        household.findViewById(R.id.btVisitStart).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        household.findViewById(R.id.btVisitLocationCorrection).performClick();
        // review returns the form dialog opened in the household's visit panel.
        DialogFragment form = FormOnScreen.review(visitPanel(household));
        FormOnScreen.answer(form, "Location name", "Plot 1 East");
        // The type is answered with the enum's answer value, as the form expects.
        FormOnScreen.answer(form, "Location type", LocationType.RESIDENTIAL.answer);
        FormOnScreen.captureGps(form, "Gps", -25.96, 32.58);
        FormOnScreen.save(form);
        // The correction is found by its form entity so that the same record can be read again by
        // id after the upload.
        CoreCollectedData correction = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).getAll().stream()
                .filter(r -> r.formEntity == CoreFormEntity.EDITED_LOCATION).findFirst().get();

        upload(syncFromHome(home));

        // Read again from the box, since the upload marks the stored record as uploaded.
        assertTrue(ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).get(correction.id).uploaded);
        // The server keeps the raw answers under the form's folder, in a file named by the
        // corrected location's code.
        String kept = new String(Files.readAllBytes(new File(data, "received/core/rawEditedLocation/RG01-001.xml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("<locationName>Plot 1 East</locationName>"));
    }

    @Test
    public void aLocationThatNoLongerExistsGivesItsNumberUpWithTheUpload() throws Exception {
        // The server has an empty third plot in the village.
        Files.write(new File(data, "export/locations.tsv").toPath(),
                "location\tRG01-003\tPlot 3\tRG01\ttrue\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The launcher flow runs setup after the append, so the tablet downloads the extra plot
        // too.
        HomeActivity home = homeFromLauncher(server.url());
        LocationsActivity locations = open(home, R.id.btHomeLocations, LocationsActivity.class);
        RecyclerListView list = locations.findViewById(R.id.lfLocationsList);
        // The list fills off the main thread; three rows means the appended plot has arrived, and
        // row 2, the third, is the one taken to be that plot.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        row(list, 2).performClick();
        idle();
        ((DialogFragment) locations.getSupportFragmentManager().findFragmentByTag("locations")).requireView()
                .findViewById(R.id.btLocationListTertiary).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        upload(syncFromHome(home));

        String numbers = new String(Files.readAllBytes(new File(data, "received/deleted-location-numbers.tsv").toPath()),
                StandardCharsets.UTF_8);
        // A single line holding the region code, the freed number 3 and the user fw1, separated by
        // tabs.
        assertEquals("RG01\t3\tfw1\n", numbers);
        Region village = ObjectBoxDatabase.get().boxFor(Region.class).getAll().stream()
                .filter(r -> "RG01".equals(r.code)).findFirst().get();
        // Once the server takes them, the region keeps no deleted numbers still waiting to be
        // sent.
        assertNull(village.deletedLocationsUnsent);
    }

    @Test
    public void aDownloadHeldUpByARefusedFormSaysWhy() throws Exception {
        HomeActivity home = homeFromLauncher(server.url());
        // A form whose answers carry no id: the server refuses it on every upload.
        File answers = new File(Bootstrap.getInstancesPath(home), "refused.xml");
        Files.write(answers.toPath(), "<data><name>no id</name></data>".getBytes(StandardCharsets.UTF_8));
        CoreCollectedData refused = new CoreCollectedData();
        refused.formEntity = CoreFormEntity.VISIT;
        // The form entity and code are set only so that the record counts as a visit to upload.
        refused.formEntityCode = "RG01-001-001-000-001";
        refused.formFilename = answers.getPath();
        ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).put(refused);
        SyncActivity sync = syncFromHome(home);

        // Asking for the follow-up lists while a refused form is still pending makes the screen
        // upload first; the result must end with the upload-first label.
        ViewGroup row = (ViewGroup) ((ViewGroup) sync.findViewById(R.id.syncParts)).getChildAt(DownloadPart.FOLLOW_UP_LISTS.ordinal());
        row.getChildAt(1).performClick();

        String shown = resultOfUpload();
        assertTrue(shown, shown.endsWith(sync.getString(R.string.sync_upload_first_lbl)));
    }

    private static Fragment visitPanel(HouseholdDetailsActivity household) {
        return household.getSupportFragmentManager().findFragmentById(R.id.householdVisitContainer);
    }

    /** The sync screen from home's button, the update the stand-in offers put off. */
    private static SyncActivity syncFromHome(HomeActivity home) throws InterruptedException {
        // The dialog before the tap is kept, so that waitFor can tell when a new one, the update
        // offer, has appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.btHomeSync).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // follow returns the SyncActivity that home started.
        return follow(home, SyncActivity.class);
    }

    private static void upload(SyncActivity sync) throws InterruptedException {
        sync.findViewById(R.id.btSyncUpload).performClick();
        // Only waiting matters here; callers check the store and the server's files instead of the
        // text.
        resultOfUpload();
    }

    /** The upload's result lines, shown after its "Uploading" message. */
    private static String resultOfUpload() throws InterruptedException {
        // message gives "" while there is no dialog or no message view, so polling can begin
        // before the result dialog exists.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).startsWith("Upload finished"));
        return message(ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void membersAreFoundByTheHouseholdNameSetupDownloaded() throws Exception {
        HomeActivity home = homeFromLauncher(server.url());
        MembersActivity screen = open(home, R.id.btHomeMembers, MembersActivity.class);
        RecyclerListView list = screen.findViewById(R.id.lvMembers);
        // The four members that setup downloaded must be listed before filtering.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);

        screen.findViewById(R.id.btMemMoreFilters).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.txtMoreHousehold)).setText("phiri");
        sheet.findViewById(R.id.btMoreShow).performClick();

        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Joao Phiri", ((TextView) row(list, 0).findViewById(R.id.memberItemName)).getText().toString());
    }
}
