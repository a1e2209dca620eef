package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;

import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The launcher, the first screen of the app; it opens without a sign-in, and the sign-in gate sends a signed-out worker back to it.
 */
public class SplashScreenActivity extends TextsAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The route is read from the store each time, so a finished setup leads to the sign-in.
        Class<?> next = TabletSetup.startupRoute() == StartupRoute.LOGIN ? LoginActivity.class : SetupActivity.class;
        // The choice is made anew on each launch; this screen itself shows nothing.
        startActivity(new Intent(this, next));
        // Finished so Back from the next screen leaves the app instead of returning here.
        finish();
    }
}
