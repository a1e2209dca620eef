package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.ChosenForms;
import org.zendazo.hds.explorer.io.ServerDownload;
import org.zendazo.hds.explorer.io.testing.TestFormsSync;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormsReady;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormsReadyMessages;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.main.sync.SetupDownload;
import org.zendazo.hds.explorer.model.SyncReport;
import org.zendazo.hds.explorer.model.enums.SyncStatus;
import org.zendazo.hds.explorer.server.ServerAuthResult;
import org.zendazo.hds.explorer.server.ServerAuthenticator;
import org.zendazo.hds.explorer.settings.ServerUrlRule;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * Sets the tablet up against the server; it opens without a sign-in.
 *
 * <p>The worker gives the server's address and their own credentials; once the server accepts
 * them and allows a setup, everything is downloaded and the tablet is marked as set up.
 */
public class SetupActivity extends TextsAppCompatActivity {

    /**
     * Both worker threads post their results here, so the views are only touched on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private EditText serverUrl;
    private EditText username;
    private EditText password;
    private View start;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        setTitle(R.string.setup_title_lbl);
        serverUrl = findViewById(R.id.edtSetupServerUrl);
        username = findViewById(R.id.edtSetupUsername);
        password = findViewById(R.id.edtSetupPassword);
        start = findViewById(R.id.btSetupStart);
        status = findViewById(R.id.txtSetupStatus);
        String saved = TabletSetup.getServerUrl();
        if (saved != null) serverUrl.setText(saved);
        start.setOnClickListener(v -> check());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return StartMenu.create(this, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return StartMenu.selected(this, item) || super.onOptionsItemSelected(item);
    }

    private void check() {
        // Normalised as in the settings, so an address saved from either screen has the same form.
        String url = ServerAuthenticator.trimTrailingSlash(serverUrl.getText().toString().trim());
        ServerUrlRule.Verdict verdict = ServerUrlRule.check(this, url);
        if (verdict != ServerUrlRule.Verdict.OK) {
            serverUrl.setError(getString(ServerUrlRule.message(verdict, ServerUrlRule.isCleartextAllowed(this))));
            return;
        }
        String user = username.getText().toString().trim();
        // Not trimmed: spaces in a password count.
        String pass = password.getText().toString();
        if (user.isEmpty()) {
            username.setError(getString(R.string.error_field_required));
            return;
        }
        if (pass.isEmpty()) {
            password.setError(getString(R.string.error_field_required));
            return;
        }

        // The start button stays disabled until idle(), so a second tap cannot begin another check
        // or download.
        busy(R.string.setup_checking_lbl);
        // The server is asked off the main thread; the answer comes back to the screen.
        new Thread(() -> {
            ServerAuthResult result = ServerAuthenticator.authenticate(this, url, user, pass);
            // The checked values travel with the result, so the download uses what the server
            // accepted even if the fields change meanwhile.
            main.post(() -> checked(result, url, user, pass));
        }, "setup").start();
    }

    private void checked(ServerAuthResult result, String url, String user, String pass) {
        if (!result.isOk()) {
            idle();
            ServerAuthMessages.show(this, result);
            return;
        }
        if (result.refusesSetup()) {
            idle();
            DialogFactory.createMessageInfo(this, null, getString(R.string.setup_refused_msg)).show();
            return;
        }
        // Saved once the server accepts it. A failed download later does not undo this, so the
        // address is there for the next try.
        TabletSetup.setServerUrl(url);
        busy(R.string.setup_downloading_lbl);
        new Thread(() -> {
            boolean succeeded = downloadEverything(url, user, pass);
            main.post(() -> downloaded(succeeded));
        }, "setup-download").start();
    }

    /** Runs every pass of filling the tablet; the first pass that fails ends the setup's download. */
    private boolean downloadEverything(String url, String user, String pass) {
        // Passes run in order, each with its own ServerDownload on the shared store.
        for (List<DownloadPart> together : DownloadPart.everything()) {
            List<SyncReport> reports = new ServerDownload(ObjectBoxDatabase.get(), url, user, pass,
                    new File(getCacheDir(), "download"), new File(Bootstrap.getFormsPath(this)))
                    .run(DownloadPart.legsOf(together), ChosenForms.all());
            for (SyncReport report : reports) {
                // One report that did not sync fails the whole setup, and the test forms are then
                // not fetched.
                if (report.status != SyncStatus.STATUS_SYNCED) return false;
            }
        }
        // The settings name the user's test forms; their drafts come along, as on the sync screen.
        TestFormsSync.run(this, url, user, pass);
        return true;
    }

    private void downloaded(boolean succeeded) {
        idle();
        if (!SetupDownload.completesSetup(succeeded)) {
            DialogFactory.createMessageInfo(this, null, getString(R.string.setup_download_failed_msg)).show();
            return;
        }
        // Setup stands on the core forms: one that cannot be shown stops it before it is marked.
        CoreFormsReady.Result forms = CoreFormsReady.evaluate();
        if (!forms.isReady()) {
            DialogFactory.createMessageInfo(this, null, CoreFormsReadyMessages.setupBlocked(this, forms)).show();
            return;
        }
        if (forms.hasWarning()) {
            // This screen goes once setup completes, so the warning is read before it does.
            DialogFactory.createMessageInfo(this, null, CoreFormsReadyMessages.previousVersionWarning(this, forms),
                    button -> complete()).show();
            return;
        }
        complete();
    }

    private void complete() {
        // The download may have brought the site's calendar.
        new Bootstrap(this).init();
        // Marked only after the download and the core-forms checks have passed. Returning earlier
        // leaves the tablet unmarked.
        TabletSetup.markComplete();
        startActivity(new Intent(this, LoginActivity.class));
        // Finished so Back from the sign-in does not lead to the setup again.
        finish();
    }

    private void busy(int message) {
        start.setEnabled(false);
        status.setText(message);
    }

    private void idle() {
        start.setEnabled(true);
        status.setText(null);
    }
}
