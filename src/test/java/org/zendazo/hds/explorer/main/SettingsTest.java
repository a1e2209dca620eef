/*
 * Exercises the settings screen, the setup menu, and home's clock and update gates under
 * Robolectric. Each test runs against a server on its own copy of stubs/server/data, with the
 * tablet pointed at it and fw1 in session. Some tests rewrite files in the copy, such as the
 * update APK, server.properties and app-update.properties, before the screens read them. Dialogs
 * that appear after background work are found by helpers that idle the main looper and sleep 50 ms
 * between up to 600 tries. After each test the server stops and the session ends. The app locales,
 * the default Locale and the server texts are reset, so the next test starts in English.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.io.CoreFormBackups;
import org.zendazo.hds.explorer.log.AppLog;
import org.zendazo.hds.explorer.log.DeviceLogs;
import org.zendazo.hds.explorer.main.clock.ClockGuard;
import org.zendazo.hds.explorer.main.sync.SyncActivity;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.settings.AppLanguage;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;
import org.zendazo.hds.explorer.update.DeviceInfo;
import org.zendazo.hds.forms.texts.ServerTexts;

import standin.server.StandInServer;

/**
 * The settings screen's jobs against the server stand-in: the language and its server texts, the
 * update check and download, sending the logs, erasing the storage; and the clock and update gates
 * of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The per-test copy of the server data, which the update, clock and required-build tests
     * rewrite.
     */
    private File data;
    private StandInServer server;

    /**
     * The copy must exist before the server starts on it, and the server must run before its url()
     * is stored in the tablet setup.
     */
    @Before
    public void startServer() throws Exception {
        data = folder.newFolder("data");
        Path from = new File("stubs/server/data").toPath();
        // try-with-resources closes the walk's directory handles once the copy ends.
        try (Stream<Path> files = Files.walk(from)) {
            // The method reference turns the stream into an Iterable, so a for-each loop can throw
            // IOException from Files.copy.
            for (Path path : (Iterable<Path>) files::iterator) {
                // Resolving each relative path under data rebuilds the same tree in the copy.
                Path to = data.toPath().resolve(from.relativize(path).toString());
                // Files.walk lists a directory before its contents, so each parent folder exists
                // before any file is copied into it.
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to);
            }
        }
        // The server serves from the copy, never from stubs/server/data itself; its address is
        // read back through url().
        server = StandInServer.start(0, data);
        TabletSetup.setServerUrl(server.url());
        UserSession.start("fw1", "fieldworker1");
    }

    /**
     * The resets undo what tests change: the session, the app and JVM locales, and the cached
     * server texts.
     */
    @After
    public void stopServer() {
        server.stop();
        UserSession.clear();
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        Locale.setDefault(Locale.ENGLISH);
        ServerTexts.clear();
    }

    @Test
    public void choosingALanguageShowsItsServerTexts() {
        // The Amharic server texts hold only the send-logs label, so other labels keep their
        // resource text.
        TabletSetup.setParam("hds.explorer.texts.am", "{\"settings_send_logs_lbl\":\"መዝገብ ላክ\"}");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Before a language is chosen, the button shows the English resource.
        assertEquals("Send logs", text(settings, R.id.btSettingsSendLogs));

        settings.findViewById(R.id.btSettingsLanguage).performClick();
        // Row 1 of the language picker is Amharic, as the next assertion confirms.
        ScreenTestSupport.pickRow(ShadowDialog.getLatestDialog(), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("am", AppLanguage.current());

        // From Android 13 the system hands the app's language to the screens it builds; Robolectric
        // does not, so the test does that part.
        RuntimeEnvironment.setQualifiers("+am");
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("መዝገብ ላክ", text(again, R.id.btSettingsSendLogs));
        // The title has no entry in the server texts, so it stays English even under the am
        // qualifier.
        assertEquals("Settings", again.getTitle().toString());
    }

    @Test
    public void theStartMenuShowsTheServerTexts() {
        TabletSetup.setParam("hds.explorer.texts.am", "{\"settings_lbl\":\"ቅንብሮች\"}");
        RuntimeEnvironment.setQualifiers("+am");
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // A PopupMenu is built only to obtain an empty Menu; onCreateOptionsMenu then fills it
        // directly, without a toolbar.
        Menu menu = new PopupMenu(setup, setup.getWindow().getDecorView()).getMenu();
        setup.onCreateOptionsMenu(menu);
        assertEquals("ቅንብሮች", menu.findItem(R.id.menuSettings).getTitle().toString());
    }

    @Test
    public void anUpdateIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        Activity settings = offeredUpdate();
        Intent install = null;
        // Polls for up to 600 rounds of 50 ms; if no installer intent ever comes, install stays
        // null and the next line throws.
        for (int i = 0; i < 600 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(settings).getNextStartedActivity();
            Thread.sleep(50);
        }
        // The installer is reached by a view intent with the APK MIME type.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file is kept under the cache's updates folder.
        assertTrue(new File(app.getCacheDir(), "updates/hds-explorer-5.apk").isFile());
    }

    @Test
    public void anUpdateWhoseChecksumIsWrongIsRefused() throws Exception {
        // The APK is overwritten after the offer appears and before Update is tapped, so the bytes
        // downloaded differ from the offer's checksum.
        Activity settings = offeredUpdate(() -> Files.write(new File(data, "app-update-5.apk").toPath(),
                "not the build offered".getBytes(StandardCharsets.UTF_8)));
        assertEquals(settings.getString(R.string.app_update_checksum_failed_msg), awaitDialog().second);
        assertFalse(new File(app.getCacheDir(), "updates/hds-explorer-5.apk").exists());
        // Neither the final file nor its .part file is left behind after the refusal.
        assertFalse(new File(app.getCacheDir(), "updates/hds-explorer-5.apk.part").exists());
    }

    @Test
    public void logsAreSentSignedOutFromTheSetupMenuAndKeptByTheServerUnderTheDevice() throws Exception {
        // Clearing the session makes this a signed-out send, reached from the setup screen's menu
        // rather than from home.
        UserSession.clear();
        AppLog.warn("settings-test", "a line for the server");
        Activity setup = ScreenTestSupport.follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(),
                SetupActivity.class);
        shadowOf(setup).clickMenuItem(R.id.menuSettings);
        Activity settings = ScreenTestSupport.opened(setup, SettingsActivity.class);
        settings.findViewById(R.id.btSettingsSendLogs).performClick();
        File kept = new File(data, "received/device-logs");
        // Polls up to 600 times, 50 ms apart, for the server to write a file into
        // received/device-logs.
        for (int i = 0; i < 600 && (kept.list() == null || kept.list().length == 0); i++) Thread.sleep(50);
        File[] files = kept.listFiles();
        assertEquals(1, files.length);
        // The file name starts with the device id from the request headers followed by a dash.
        assertTrue(files[0].getName().startsWith(AndroidDeviceInfo.read(app).headers().get(DeviceInfo.HEADER_DEVICE_ID) + "-"));
        ScreenTestSupport.waitFor(() -> ScreenTestSupport.snackText(settings) != null);
        assertEquals(settings.getString(R.string.settings_logs_sent_msg), ScreenTestSupport.snackText(settings));
        // The received file is gzip data that must contain the line logged above.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(files[0]))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("a line for the server"));
        }
    }

    @Test
    public void anEraseTakesAWorkersPasswordKeepsLogsAndBackupsAndLeadsToTheSetup() throws Exception {
        User user = new User();
        user.username = "fw1";
        // Cost 4 is the lowest bcrypt work factor, which keeps hashing fast in the test.
        user.password = BCrypt.hashpw("fieldworker1", BCrypt.gensalt(4));
        ObjectBoxDatabase.get().boxFor(User.class).put(user);
        // Marks setup as done, so the erase has a completed tablet to undo.
        TabletSetup.markComplete();
        File answers = new File(Bootstrap.getInstancesPath(app), "answers.xml");
        File log = new File(DeviceLogs.folder(app), "app.log");
        File backup = CoreFormBackups.newFile(CoreFormBackups.folder(app.getFilesDir()), "20240101-000000");
        for (File file : new File[] {answers, log, backup}) {
            file.getParentFile().mkdirs();
            // One byte each is enough, since only the existence of each file is checked.
            Files.write(file.toPath(), new byte[] {1});
        }
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // A wrong password shows the wrong-password message, leaves the answers file in place and
        // starts no screen.
        erase(settings, "fieldworker2");
        assertEquals(settings.getString(R.string.login_wrong_password_msg), ScreenTestSupport.snackText(settings));
        assertTrue(answers.exists());
        assertNull(shadowOf(settings).getNextStartedActivity());

        erase(settings, "fieldworker1");
        assertFalse(answers.exists());
        // The erase removes the form answers but leaves the device logs and the core-form backups.
        assertTrue(log.exists() && backup.exists());
        Intent start = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), start.getComponent().getClassName());
        // The store opened again, empty: the first screen leads to the setup.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, start).setup().get();
        assertEquals(SetupActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClockFarFromTheServersIsWarnedAtSignIn() throws Exception {
        // The server reports a clock 2880 minutes, two days, ahead, far enough for home to block
        // at sign-in.
        Files.write(new File(data, "server.properties").toPath(),
                "version=2.2.0 build 17\nclockAheadMinutes=2880\n".getBytes(StandardCharsets.UTF_8));
        // The sign-in mark must come before home is built, because home shows the clock dialog
        // when it opens.
        ClockGuard.onSignedIn();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(home.getString(R.string.clock_blocked_title_lbl), awaitDialog().first);
    }

    @Test
    public void syncOpensAfterAnOptionalUpdateIsPutOff() throws Exception {
        ClockGuard.onSignedIn();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btHomeSync).performClick();
        // The offer's title carries the server's version name "1.0.1 build 5-local".
        Dialog offer = awaitDialogTitled(home.getString(R.string.app_update_available_title_lbl, "1.0.1 build 5-local"));
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Putting off the optional update with the negative button still lets sync start.
        assertEquals(SyncActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedBuildNeverOpensSync() throws Exception {
        // This update file sets minVersionCode=5, which turns the offer into the required-update
        // dialog.
        Files.write(new File(data, "app-update.properties").toPath(),
                ("flavor=local\nversionCode=6\nversionName=1.0.2 build 6-local\nminVersionCode=5\n"
                        + "file=app-update-5.apk\n").getBytes(StandardCharsets.UTF_8));
        ClockGuard.onSignedIn();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btHomeSync).performClick();
        awaitDialogTitled(home.getString(R.string.app_update_required_title_lbl));
        // With the required dialog shown, home starts no activity, sync included.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so the checksum test's lambda can call
     * Files.write.
     */
    private interface Step {
        void run() throws Exception;
    }

    private Activity offeredUpdate() throws Exception {
        return offeredUpdate(() -> { });
    }

    /** Checks for updates on the settings screen, runs {@code beforeUpdate}, then taps Update. */
    private Activity offeredUpdate(Step beforeUpdate) throws Exception {
        // The shadow package manager reports that the app may request package installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btSettingsCheckUpdate).performClick();
        Dialog offer = awaitDialogTitled(settings.getString(R.string.app_update_available_title_lbl, "1.0.1 build 5-local"));
        // The step runs while the offer is showing, before the download begins.
        beforeUpdate.run();
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns right after the tap; callers wait for the installer intent or for the failure
        // dialog.
        return settings;
    }

    /** Taps Erase storage and answers the password dialog as fw1. */
    private static void erase(Activity settings, String password) {
        // The password dialog is the latest one shown after the tap.
        settings.findViewById(R.id.btSettingsErase).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSettingsEraseUsername)).setText("fw1");
        ((EditText) dialog.findViewById(R.id.edtSettingsErasePassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, whether the erase or the
        // wrong-password message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Scans every dialog shown so far, not only the latest, for a showing one with this title; it
     * gives up after 600 tries, 50 ms apart.
     */
    private static Dialog awaitDialogTitled(String title) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
                if (d.isShowing() && t != null && title.equals(t.getText().toString())) return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Waits for a new message dialog, and reads its title and message. */
    private static android.util.Pair<String, String> awaitDialog() throws InterruptedException {
        // The dialog that is already latest is remembered, so only a dialog shown after this call
        // counts.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a dialog with a message view matches, so a dialog without one does not end the
            // wait.
            if (latest != null && latest != before && latest.findViewById(android.R.id.message) != null) {
                TextView title = latest.findViewById(androidx.appcompat.R.id.alertTitle);
                TextView message = latest.findViewById(android.R.id.message);
                // The title view must exist, or reading it throws.
                return android.util.Pair.create(title.getText().toString(), message.getText().toString());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }
}
