package org.zendazo.hds.explorer.main;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.log.DeviceLogUpload;
import org.zendazo.hds.explorer.log.DeviceLogs;
import org.zendazo.hds.explorer.server.ServerAuthenticator;
import org.zendazo.hds.explorer.settings.AppLanguage;
import org.zendazo.hds.explorer.settings.ServerUrlPrompt;
import org.zendazo.hds.explorer.settings.ServerUrlRule;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;
import org.zendazo.hds.explorer.update.AppUpdateFlow;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The app's settings; they open without a sign-in: the server address, the language, the check
 * for updates and sending the device logs.
 */
public class SettingsActivity extends TextsAppCompatActivity {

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
        Toast.makeText(this, R.string.settings_saved_msg, Toast.LENGTH_SHORT).show();
    }

    /** No parameter names a server list of languages, so the built-in ones are offered. */
    private static List<AppLanguage.Option> offered() {
        return AppLanguage.offered(null);
    }

    private void chooseLanguage() {
        List<AppLanguage.Option> options = offered();
        String[] names = new String[options.size()];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = options.get(i).name;
            if (options.get(i).tag.equals(AppLanguage.current())) checked = i;
        }
        new AlertDialog.Builder(this).setTitle(R.string.settings_language_lbl)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    AppLanguage.choose(options.get(which).tag);
                    // Rebuilt so this screen's texts are read again in the new language.
                    recreate();
                }).show();
    }

    /** Sends the unsent logs off the main thread, then says how it went. */
    private void sendLogs() {
        final String url = TabletSetup.getServerUrl();
        final String username = UserSession.getUsername();
        final String password = UserSession.getPassword();
        new Thread(() -> {
            int status = DeviceLogUpload.send(DeviceLogs.folder(this), DeviceLogs.header(), url, username, password,
                    AndroidDeviceInfo.read(this).headers());
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                String message = status == 200 ? getString(R.string.settings_logs_sent_msg)
                        : status == 0 ? getString(R.string.settings_logs_none_msg)
                        : getString(R.string.settings_logs_failed_msg, status);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            });
        }, "device-logs").start();
    }
}
