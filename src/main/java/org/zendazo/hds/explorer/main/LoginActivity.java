package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import io.objectbox.query.QueryBuilder;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.main.clock.ClockGuard;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.User_;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * Where a field worker signs in; it opens without a sign-in.
 *
 * <p>The password is checked offline against the users the setup downloaded, so a worker can
 * sign in without a network.
 */
public class LoginActivity extends TextsAppCompatActivity {

    /**
     * Shared by every sign-in of the process, so reopening the screen does not lift a lockout; the
     * settings' erase counts in it too, so it is no way round one.
     */
    static final SignInAttempts ATTEMPTS = new SignInAttempts();

    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title_lbl);
        username = findViewById(R.id.edtLoginUsername);
        password = findViewById(R.id.edtLoginPassword);
        findViewById(R.id.btLogin).setOnClickListener(v -> signIn());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return StartMenu.create(this, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return StartMenu.selected(this, item) || super.onOptionsItemSelected(item);
    }

    private void signIn() {
        String name = username.getText().toString().trim();
        String typed = password.getText().toString();
        if (name.isEmpty()) {
            username.setError(getString(R.string.error_field_required));
            return;
        }
        if (typed.isEmpty()) {
            password.setError(getString(R.string.error_field_required));
            return;
        }

        User user = ObjectBoxDatabase.get().boxFor(User.class).query()
                .equal(User_.username, name, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
        PasswordPrompt.Checked checked = PasswordPrompt.check(ATTEMPTS, user, typed);
        if (!checked.matches) {
            password.setError(PasswordPrompt.refusalMessage(this, checked, R.string.login_wrong_password_msg));
            return;
        }

        // Nothing on the tablet chooses among the worker's modules yet, so the session works in all
        // of them; every search filters by the selected modules.
        if (user.selectedModules == null || user.selectedModules.isEmpty()) user.selectedModules = user.modules;
        // The typed password is kept for the session: the server calls sign with it.
        UserSession.start(name, typed);
        Bootstrap.setCurrentUser(user);
        // A new sign-in earns a new clock check on the home screen.
        ClockGuard.onSignedIn();
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
