package org.zendazo.hds.explorer.init;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import org.zendazo.hds.forms.texts.TextsResources;

/**
 * Stands in for an activity shut by the sign-in gate: finishes at once and opens the sign-in.
 */
public class SignInRequiredActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is passed as null so the restored state of a replaced activity is not
        // applied to this one.
        super.onCreate(null);
        finish();
        SignInGate.openSignIn(this);
    }

    /**
     * Left empty so that restored state from the replaced activity is ignored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { }

    @Override
    public Resources getResources() {
        return TextsResources.forScreen(super.getResources());
    }
}
