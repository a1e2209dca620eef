package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.io.LastUploadTime;
import org.zendazo.hds.explorer.main.clock.ClockGuard;
import org.zendazo.hds.explorer.main.maps.LocationActions;
import org.zendazo.hds.explorer.main.scan.LabelScanActions;
import org.zendazo.hds.explorer.main.sync.SyncActivity;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.SyncReport;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.enums.SyncStatus;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.settings.ServerUrlPrompt;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.explorer.update.AppUpdateClient;
import org.zendazo.hds.explorer.update.AppUpdateFlow;
import org.zendazo.hds.explorer.widget.CalendarDates;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The home screen after sign-in: who is signed in, how the tablet stands with the server, and the
 * ways into the app's work.
 */
public class HomeActivity extends TextsAppCompatActivity {

    private TextView syncStatus;
    /** Set when the sync screen is opened, so the return from it checks the clock again. */
    private boolean syncOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setTitle(R.string.home_title_lbl);
        User user = Bootstrap.getCurrentUser();
        TextView signedIn = findViewById(R.id.txtHomeUser);
        // With no signed-in user the name is left blank.
        signedIn.setText(getString(R.string.home_signed_in_as_lbl, user == null ? "" : user.username));
        syncStatus = findViewById(R.id.txtHomeSyncStatus);
        // The server address is ensured first; beforeSync runs as the callback of that prompt.
        findViewById(R.id.btHomeSync).setOnClickListener(v -> ServerUrlPrompt.ensure(this, this::beforeSync));
        findViewById(R.id.btHomeHouseholds).setOnClickListener(v -> startActivity(new Intent(this, HouseholdsActivity.class)));
        findViewById(R.id.btHomeLocations).setOnClickListener(v -> startActivity(new Intent(this, LocationsActivity.class)));
        findViewById(R.id.btHomeMembers).setOnClickListener(v -> startActivity(new Intent(this, MembersActivity.class)));
        findViewById(R.id.btHomePregnancies).setOnClickListener(v -> startActivity(new Intent(this, OpenPregnanciesActivity.class)));
        findViewById(R.id.btHomeTrackingLists).setOnClickListener(v -> startActivity(new Intent(this, TrackingListActivity.class)));
        findViewById(R.id.btHomeNearby).setOnClickListener(v -> LocationActions.searchNearbyFromCurrentLocation(this));
        findViewById(R.id.btHomeScan).setOnClickListener(v -> LabelScanActions.scan(this));
        findViewById(R.id.btHomeShare).setOnClickListener(v -> startActivity(new Intent(this, DataSharingActivity.class)));
        findViewById(R.id.btHomeTestForms).setOnClickListener(v -> startActivity(new Intent(this, TestFormsActivity.class)));
        findViewById(R.id.btHomeCollected).setOnClickListener(v -> startActivity(new Intent(this, CollectedDataActivity.class)));
        findViewById(R.id.btHomeSignOut).setOnClickListener(v -> signOut());
        // The working area card: the searches start from the area chosen here.
        WorkingAreaFragment workingArea = WorkingAreaFragment.attach(this);
        workingArea.bind(findViewById(R.id.homeAreaCard));
        workingArea.refresh();
        // The clock is checked at sign-in, at sync, and again after returning from sync.
        ClockGuard.checkAtSignIn(this);
    }

    /** The nearby search asks for location permission first; once granted, it starts again. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored here.
        if (requestCode != RequestCodes.NEARBY_LOCATION_PERMISSION) return;
        // fine or coarse, either is enough for the search
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                LocationActions.searchNearbyFromCurrentLocation(this);
                return;
            }
        }
    }

    /** The scanner app's answer to the label scan. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.SCAN_BARCODE) {
            LabelScanActions.onScanResult(this, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (syncOpened) {
            // Reset before the check, so it runs once per visit to the sync screen.
            syncOpened = false;
            ClockGuard.checkAfterSync(this);
        }
        // Shown again on each return, since a sync may have changed it.
        showSyncStatus();
        // A sync may bring test forms, or the last test record may have gone.
        findViewById(R.id.btHomeTestForms).setVisibility(
                TestFormsActivity.hasTestForms(Bootstrap.getCurrentUser()) ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void showSyncStatus() {
        // Records uploaded with an error are the ones that need correction.
        long corrections = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).query()
                .equal(CoreCollectedData_.uploadedWithError, true).build().count();
        HomeSyncStatus status = HomeSyncStatus.of(corrections, lastSync());
        String text = status.hasSynced()
                ? getString(R.string.home_sync_last_lbl, status.lastSyncText(Locale.getDefault(), CalendarDates.current(this)))
                : getString(R.string.home_sync_never_lbl);
        if (status.needsCorrection()) {
            text += "\n" + getString(R.string.home_sync_corrections_lbl, status.correctionQuantity());
        }
        syncStatus.setText(text);
    }

    /** When the tablet last finished an upload or a download, setup's included; null when never. */
    private Date lastSync() {
        long finishedAt = getSharedPreferences(LastUploadTime.PREFS, MODE_PRIVATE).getLong(LastUploadTime.KEY_FINISHED_AT, 0);
        // 0 is the default for a missing time and means never uploaded.
        Date last = finishedAt == 0 ? null : new Date(finishedAt);
        for (SyncReport report : ObjectBoxDatabase.get().boxFor(SyncReport.class).getAll()) {
            // Only synced reports count; latest keeps the later of the two dates.
            if (report.status == SyncStatus.STATUS_SYNCED) last = LastUploadTime.latest(last, report.date);
        }
        return last;
    }

    /**
     * The gate before a sync: the clock is checked, and the server is asked whether this build may
     * sync or must be updated first; only an open answer, or "Later" on an optional update, opens
     * the sync screen.
     */
    private void beforeSync() {
        // The clock check runs on the UI thread before the update question is sent.
        ClockGuard.checkAtSync(this);
        final String url = TabletSetup.getServerUrl();
        final String username = UserSession.getUsername();
        // The address and credentials are read on the UI thread and captured before the network
        // thread starts.
        final String password = UserSession.getPassword();
        final AppUpdateFlow flow = new AppUpdateFlow(this);
        new Thread(() -> {
            // The update check goes over the network, so it runs off the UI thread.
            AppUpdateClient.Answer answer = AppUpdateFlow.check(this, url, username, password);
            runOnUiThread(() -> {
                // The answer may come after the screen has closed; then nothing is shown or
                // started.
                if (isFinishing() || isDestroyed()) return;
                flow.offerBeforeSync(answer, () -> {
                    // Set just before the sync screen opens, so onResume on return runs the clock
                    // check.
                    syncOpened = true;
                    startActivity(new Intent(this, SyncActivity.class));
                });
            });
        }, "before-sync").start();
    }

    /** Ends the session and goes back to the start, where the next worker signs in. */
    private void signOut() {
        UserSession.clear();
        // The session and the current user are both cleared before leaving, so the next screens
        // see nobody signed in.
        Bootstrap.setCurrentUser(null);
        Intent start = new Intent(this, SplashScreenActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to a signed-in
        // screen.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(start);
        finish();
    }
}
