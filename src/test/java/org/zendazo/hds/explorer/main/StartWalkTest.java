package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.follow;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.type;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.settings.TabletSetup;

import standin.server.StandInServer;

/**
 * The start a field worker taps through: splash, setup against the server stand-in, sign-in and
 * home, following the screens' recorded Intents; and the start's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWalkTest {

    /**
     * Gives each test a new empty directory, which is removed after the test, so every server
     * starts from an unedited copy of the stubs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private File data;

    @Before
    public void startServer() throws Exception {
        data = folder.newFolder("data");
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its entries, so each directory is created
            // before any file is copied into it. The first path is the root itself, which
            // relativizes to an empty path and resolves to data, which already exists.
            for (Path path : (Iterable<Path>) files::iterator) {
                // Rebuilds the same relative path under data; for example
                // stubs/server/data/export/form_definitions.tsv becomes
                // data/export/form_definitions.tsv.
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to);
            }
        }
        // The tests never fix a port; every address is read back through server.url().
        server = StandInServer.start(0, data);
    }

    @After
    public void stopServer() {
        server.stop();
        // UserSession and Bootstrap hold static state that outlives the activities, so both are
        // reset here.
        UserSession.clear();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void splashSetupSignInHomeAndSignOut() throws Exception {
        // The launcher entry of the package must be the splash screen, because the walk starts
        // where a tap on the app icon starts.
        assertEquals(SplashScreenActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // On a tablet that has not been set up, the splash screen forwards to setup.
        Activity setup = follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), SetupActivity.class);

        // The address is typed with a trailing slash, and the check after setup expects it to be
        // stored without one.
        type(setup, R.id.edtSetupServerUrl, server.url() + "/");
        type(setup, R.id.edtSetupUsername, "fw1");
        type(setup, R.id.edtSetupPassword, "fieldworker1");
        setup.findViewById(R.id.btSetupStart).performClick();
        Activity login = follow(setup, LoginActivity.class);
        // After a successful setup, its completion and the server address are kept in TabletSetup.
        assertTrue(TabletSetup.isComplete());
        assertEquals(server.url(), TabletSetup.getServerUrl());

        type(login, R.id.edtLoginUsername, "fw1");
        // A wrong password is reported on the password field itself, and no credentials are kept.
        type(login, R.id.edtLoginPassword, "wrong");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(login.getString(R.string.login_wrong_password_msg), error(login, R.id.edtLoginPassword));
        assertFalse(UserSession.hasCredentials());
        type(login, R.id.edtLoginPassword, "fieldworker1");
        login.findViewById(R.id.btLogin).performClick();
        Activity home = follow(login, HomeActivity.class);
        // After a good sign-in, the session holds the password and Bootstrap holds the signed-in
        // user.
        assertEquals("fieldworker1", UserSession.getPassword());
        assertEquals("fw1", Bootstrap.getCurrentUser().username);
        assertTrue(((TextView) home.findViewById(R.id.txtHomeUser)).getText().toString().contains("fw1"));

        // Share opens the data sharing screen. Sign out returns to the splash screen and drops the
        // credentials.
        home.findViewById(R.id.btHomeShare).performClick();
        follow(home, DataSharingActivity.class);
        home.findViewById(R.id.btHomeSignOut).performClick();
        follow(home, SplashScreenActivity.class);
        assertFalse(UserSession.hasCredentials());
        // Setup stays complete after sign-out, so a newly started splash screen goes straight to
        // sign-in.
        follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
    }

    @Test
    public void setupRefusesABadAddressWrongCredentialsAndAUserTheServerKeepsFromSetup() throws Exception {
        // An ftp address is refused on the address field before any call to the server.
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        type(setup, R.id.edtSetupServerUrl, "ftp://server");
        type(setup, R.id.edtSetupUsername, "fw1");
        type(setup, R.id.edtSetupPassword, "fieldworker1");
        setup.findViewById(R.id.btSetupStart).performClick();
        assertEquals(setup.getString(R.string.setup_server_url_invalid_msg), error(setup, R.id.edtSetupServerUrl));

        // With a valid address, the wrong password reaches the server, and the refusal comes back
        // as a dialog.
        type(setup, R.id.edtSetupServerUrl, server.url());
        type(setup, R.id.edtSetupPassword, "wrong");
        setup.findViewById(R.id.btSetupStart).performClick();
        assertEquals(setup.getString(R.string.server_auth_wrong_credentials_msg), awaitDialogText());

        // fw2 signs in successfully but is refused setup by the server. The screen stays put, and
        // setup is not marked complete.
        type(setup, R.id.edtSetupUsername, "fw2");
        type(setup, R.id.edtSetupPassword, "fieldworker2");
        setup.findViewById(R.id.btSetupStart).performClick();
        assertEquals(setup.getString(R.string.setup_refused_msg), awaitDialogText());
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(TabletSetup.isComplete());
    }

    @Test
    public void setupStopsWhenTheServerPublishesNoDefinitionOfACoreForm() throws Exception {
        // The server's copy no longer publishes the death form.
        Path definitions = new File(data, "export/form_definitions.tsv").toPath();
        // Removes the rawDeath row from this test's copy of the definitions table and deletes its
        // workbook. The stubs themselves are untouched because the server reads the copy.
        StringBuilder kept = new StringBuilder();
        for (String line : Files.readAllLines(definitions)) {
            if (!line.startsWith("rawDeath\t")) kept.append(line).append('\n');
        }
        Files.write(definitions, kept.toString().getBytes(StandardCharsets.UTF_8));
        Files.delete(new File(data, "export/formdefinitions/rawDeath-v1.xlsx").toPath());

        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        type(setup, R.id.edtSetupServerUrl, server.url());
        type(setup, R.id.edtSetupUsername, "fw1");
        type(setup, R.id.edtSetupPassword, "fieldworker1");
        setup.findViewById(R.id.btSetupStart).performClick();

        String message = awaitDialogText();
        // The dialog names the missing form by its label and id with the reason. It does not list
        // rawVisit, which is still published.
        assertTrue(message, message.contains(setup.getString(R.string.core_entity_death_lbl) + " (rawDeath): "
                + setup.getString(R.string.setup_core_form_why_not_published_lbl)));
        assertFalse(message, message.contains("rawVisit"));
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(TabletSetup.isComplete());
    }

    @Test
    public void signInAsksForAnEmptyPassword() {
        // Only the user name is filled in, so the empty password is flagged as required and no
        // screen is started.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtLoginUsername, "fw1");
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.edtLoginPassword));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void revealingThePasswordIsAnnouncedAsShown() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AccessibilityManager accessibility = (AccessibilityManager) login.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The shadow manager records events only once accessibility is enabled.
        shadowOf(accessibility).setEnabled(true);
        // A click delivered as an accessibility action on the password field.
        login.findViewById(R.id.edtLoginPassword).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        List<AccessibilityEvent> sent = shadowOf(accessibility).getSentAccessibilityEvents();
        // Only the last event sent is checked, since the click may send others before the
        // announcement.
        assertEquals(login.getString(R.string.password_shown_lbl), sent.get(sent.size() - 1).getText().get(0).toString());
    }

    /**
     * Returns null when the field shows no error.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Waits for the screen's work off the main thread to end in a dialog, and reads its message. */
    private static String awaitDialogText() throws InterruptedException {
        // Remembers the dialog already showing, so an older dialog is not taken for the one this
        // step raises.
        Dialog before = ShadowDialog.getLatestDialog();
        // Up to 600 rounds with a 50 ms sleep each, which gives roughly 30 seconds for the
        // background work before the test fails.
        for (int i = 0; i < 600; i++) {
            // Running the main looper's queued tasks lets the background result post its dialog.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != before) {
                TextView message = latest.findViewById(android.R.id.message);
                assertNotNull(message);
                // The dialog is closed before the test goes on, as the user would close it.
                latest.dismiss();
                return message.getText().toString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }
}
