package org.zendazo.hds.explorer.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import io.objectbox.query.QueryBuilder;

import java.util.Arrays;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.init.ApplicationInit;
import org.zendazo.hds.explorer.init.SignInGate;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.io.CoreFormBackups;
import org.zendazo.hds.explorer.log.DeviceLogUpload;
import org.zendazo.hds.explorer.log.DeviceLogs;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.User_;
import org.zendazo.hds.explorer.server.ServerAuthenticator;
import org.zendazo.hds.explorer.settings.AppLanguage;
import org.zendazo.hds.explorer.settings.ServerUrlPrompt;
import org.zendazo.hds.explorer.settings.ServerTextsLoader;
import org.zendazo.hds.explorer.settings.ServerUrlRule;
import org.zendazo.hds.explorer.settings.StorageEraser;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;
import org.zendazo.hds.explorer.update.AppUpdateFlow;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.explorer.widget.ListPickerDialog;
import org.zendazo.hds.explorer.widget.Snack;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The app's settings; they open without a sign-in: the server address, the language, the check
 * for updates, sending the device logs and, behind a worker's password, erasing the app's storage.
 */
public class SettingsActivity extends TextsAppCompatActivity {

    /**
     * The top-level folders an erase leaves in the files directory: the device's own logs, which
     * this process goes on writing and this screen sends, and the core-forms backups, the copies
     * kept for when collected forms are lost.
     */
    private static final List<String> KEPT_BY_ERASE = Arrays.asList(DeviceLogs.FOLDER, CoreFormBackups.FOLDER);

    /**
     * Filled from the saved address on open; it is stored again only through save().
     */
    private EditText serverUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_lbl);
        serverUrl = findViewById(R.id.edtSettingsServerUrl);
        String saved = TabletSetup.getServerUrl();
        if (saved != null) serverUrl.setText(saved);
        findViewById(R.id.btSettingsSave).setOnClickListener(v -> save());
        Button language = findViewById(R.id.btSettingsLanguage);
        language.setText(AppLanguage.nameOf(offered(), AppLanguage.current()));
        language.setOnClickListener(v -> chooseLanguage());
        // Both reach the server, so a saved address the rule refuses is asked for first.
        findViewById(R.id.btSettingsCheckUpdate).setOnClickListener(v ->
                ServerUrlPrompt.ensure(this, () -> new AppUpdateFlow(this).checkNow()));
        findViewById(R.id.btSettingsSendLogs).setOnClickListener(v -> ServerUrlPrompt.ensure(this, this::sendLogs));
        findViewById(R.id.btSettingsErase).setOnClickListener(v -> askToErase());
    }

    /** No one is signed in here, so the worker names themself; the password is the one of sign-in. */
    private void askToErase() {
        // Inflated with no parent because the dialog takes it as its view just below.
        View form = getLayoutInflater().inflate(R.layout.settings_erase_dialog, null);
        EditText username = form.findViewById(R.id.edtSettingsEraseUsername);
        EditText password = form.findViewById(R.id.edtSettingsErasePassword);
        DialogFactory dialog = DialogFactory.createMessageYN(this, getString(R.string.settings_erase_lbl),
                getString(R.string.settings_erase_msg), getString(R.string.settings_erase_bt_lbl), getString(R.string.bt_cancel_lbl),
                new DialogFactory.OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        // The name is trimmed but the password is not, so spaces typed in a
                        // password count.
                        erase(username.getText().toString().trim(), password.getText().toString());
                    }

                    @Override
                    public void onNoClicked() {
                    }
                });
        dialog.setView(form);
        dialog.show();
    }

    /**
     * Checks the password against the sign-in's lockout, then empties the files directory but for
     * KEPT_BY_ERASE, opens a new store there and goes back to the first screen, which, with no
     * users left, leads to the tablet's setup.
     */
    private void erase(String name, String typed) {
        // The name must match exactly: "Ana" and "ana" are different users. With no such user,
        // findFirst gives null, and that null goes on to the check.
        User user = ObjectBoxDatabase.get().boxFor(User.class).query()
                .equal(User_.username, name, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
        // The same attempts object as the sign-in, so wrong passwords here and at sign-in add up
        // to one lockout.
        PasswordPrompt.Checked checked = PasswordPrompt.check(LoginActivity.ATTEMPTS, user, typed);
        if (!checked.matches) {
            Snack.show(this, PasswordPrompt.refusalMessage(this, checked, R.string.login_wrong_password_msg), Snack.Kind.FAILURE);
            return;
        }

        // The store's files are erased with the rest, so it is closed first.
        ObjectBoxDatabase.get().close();
        // False when something in the files directory could not be deleted. The store is reopened
        // and the session cleared either way.
        boolean erased = StorageEraser.deleteContents(getFilesDir(), KEPT_BY_ERASE);
        // As at the app's start; a store that does not open is left to the store gate.
        if (((ApplicationInit) getApplication()).initDatabases()) {
            ServerTextsLoader.load();
        }
        // The users are gone with the store, so no one stays signed in.
        UserSession.clear();
        Bootstrap.setCurrentUser(null);
        if (erased) {
            leaveAfterErase();
            return;
        }
        // The worker reads what was left before this screen goes.
        DialogFactory.createMessageInfo(this, getString(R.string.settings_erase_lbl), getString(R.string.settings_erase_incomplete_msg),
                button -> leaveAfterErase()).show();
    }

    private void leaveAfterErase() {
        // Finished first so Back from the next screen does not return to a settings screen whose
        // store was replaced.
        finish();
        SignInGate.openSignIn(this);
    }

    /** TabletSetup stores what it is given, so the address is checked here first. */
    private void save() {
        String url = ServerAuthenticator.trimTrailingSlash(serverUrl.getText().toString().trim());
        ServerUrlRule.Verdict verdict = ServerUrlRule.check(this, url);
        if (verdict != ServerUrlRule.Verdict.OK) {
            serverUrl.setError(getString(ServerUrlRule.message(verdict, ServerUrlRule.isCleartextAllowed(this))));
            return;
        }
        TabletSetup.setServerUrl(url);
        Snack.show(this, R.string.settings_saved_msg, Snack.Kind.SUCCESS);
    }

    /** No parameter names a server list of languages, so the built-in ones are offered. */
    private static List<AppLanguage.Option> offered() {
        return AppLanguage.offered(null);
    }

    private void chooseLanguage() {
        List<AppLanguage.Option> options = offered();
        String[] names = new String[options.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = options.get(i).name;
        }
        ListPickerDialog.single(this, R.string.settings_language_lbl, names, which -> {
            // which is an index into names, which was built in the same order as options.
            AppLanguage.choose(options.get(which).tag);
            // Rebuilt so this screen's texts are read again in the new language.
            recreate();
        }).show();
    }

    /** Sends the unsent logs off the main thread, then says how it went. */
    private void sendLogs() {
        // Read on the main thread before the upload starts, so the upload uses what was set at the
        // time of the tap.
        final String url = TabletSetup.getServerUrl();
        final String username = UserSession.getUsername();
        final String password = UserSession.getPassword();
        new Thread(() -> {
            int status = DeviceLogUpload.send(DeviceLogs.folder(this), DeviceLogs.header(), url, username, password,
                    AndroidDeviceInfo.read(this).headers());
            runOnUiThread(() -> {
                // The screen may have closed while the upload ran; then nothing is shown.
                if (isFinishing() || isDestroyed()) return;
                // 200 means sent, 0 takes the nothing-to-send message, and any other status is
                // shown in the failure message.
                String message = status == 200 ? getString(R.string.settings_logs_sent_msg)
                        : status == 0 ? getString(R.string.settings_logs_none_msg)
                        : getString(R.string.settings_logs_failed_msg, status);
                Snack.show(this, message, status == 200 ? Snack.Kind.SUCCESS : status == 0 ? Snack.Kind.NEUTRAL : Snack.Kind.FAILURE);
            });
        }, "device-logs").start();
    }
}
