package org.zendazo.hds.explorer.init;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.AppComponentFactory;

/**
 * Replaces an activity shut by the store gate or the sign-in gate with the screen that redirects.
 */
public class HdsComponentFactory extends AppComponentFactory {

    @Override
    public Activity instantiateActivityCompat(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {

        // The store gate is checked first, so an activity that both gates shut goes to the
        // recovery screen.
        if (StoreGate.shuts(className)) {
            className = StoreClosedActivity.class.getName();
        } else if (SignInGate.shuts(className)) {
            className = SignInRequiredActivity.class.getName();
        }

        // Only the class name is changed; the original intent is passed through unchanged.
        return super.instantiateActivityCompat(cl, className, intent);
    }
}
