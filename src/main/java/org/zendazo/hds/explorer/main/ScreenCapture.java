package org.zendazo.hds.explorer.main;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps the app's windows out of screenshots, screen recordings and the recent-apps preview,
 * since they show the names and details of the people surveyed.
 */
public final class ScreenCapture {

    private ScreenCapture() { }

    /** Marks the window of every activity as it is created. */
    public static void install(Application application) {
        // Only activities created after this call are covered, so it has to run before the first
        // activity is created.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override public void onActivityCreated(Activity activity, Bundle bundle) {
                // The flag is set as each activity is created, before its screen can be seen or
                // captured.
                secure(activity.getWindow());
            }

            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Marks a dialog's window, which is not the activity's and so is not covered by it. */
    public static void protect(Dialog dialog) {
        // Each dialog has to be passed here separately; install does not reach it.
        secure(dialog.getWindow());
    }

    private static void secure(Window window) {
        // A dialog that was never shown may have no window yet.
        if (window != null) {
            // FLAG_SECURE also blanks the window in the recent-apps preview.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
