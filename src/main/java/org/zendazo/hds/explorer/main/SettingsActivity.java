package org.zendazo.hds.explorer.main;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.server.ServerAuthenticator;
import org.zendazo.hds.explorer.settings.ServerUrlRule;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The app's settings; they open without a sign-in.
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
}
