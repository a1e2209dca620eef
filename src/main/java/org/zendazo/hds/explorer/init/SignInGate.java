/*
 * Decides which activities may open without a signed-in session and sends the others to sign-in.
 * The set of open activity names is fixed, while shuts asks UserSession on each call, so starting
 * or clearing a session changes the answer at once. install registers lifecycle callbacks that
 * finish a shut activity as it is created and open the splash screen in a fresh task;
 * SignInRequiredActivity calls openSignIn the same way.
 */
package org.zendazo.hds.explorer.init;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zendazo.hds.explorer.main.LoginActivity;
import org.zendazo.hds.explorer.main.SettingsActivity;
import org.zendazo.hds.explorer.main.SetupActivity;
import org.zendazo.hds.explorer.main.SplashScreenActivity;
import org.zendazo.hds.explorer.main.StoreRecoveryActivity;

/**
 * Keeps activities closed to anyone who has not signed in.
 */
public final class SignInGate {

    /**
     * The activities that open before anyone has signed in.
     */
    private static final Set<String> OPEN_WITHOUT_SIGN_IN = new HashSet<>(Arrays.asList(
            SplashScreenActivity.class.getName(),
            SetupActivity.class.getName(),
            LoginActivity.class.getName(),
            SettingsActivity.class.getName(),
            StoreRecoveryActivity.class.getName(),
            StoreClosedActivity.class.getName(),
            SignInRequiredActivity.class.getName()
    ));

    private SignInGate() { }

    /**
     * True when the activity must not open without a sign-in.
     *
     * <p>Whether anyone is signed in is checked on every call.
     */
    public static boolean shuts(String roomName) {
        // The session is read at call time, never cached.
        return shuts(roomName, UserSession.hasCredentials());
    }

    /**
     * Takes the signed-in flag as an argument, so the decision does not depend on reading
     * UserSession.
     */
    static boolean shuts(String roomName, boolean signedIn) {
        if (signedIn) {
            return false;
        }

        // Names must match exactly, so a subclass of an open activity has its own name and is
        // shut.
        return !OPEN_WITHOUT_SIGN_IN.contains(roomName);
    }

    /**
     * Opens the splash screen in a new, cleared task.
     */
    public static void openSignIn(Context context) {
        Intent sendToLogin = new Intent(context, SplashScreenActivity.class);
        // CLEAR_TASK with NEW_TASK drops the activities already in the task, so Back cannot return
        // to the shut screen.
        sendToLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(sendToLogin);
    }

    static void install(Application application) {

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override public void onActivityCreated(Activity room, Bundle bundle) {
                // An activity that is already finishing is left alone, so it does not start a
                // second sign-in.
                if (room.isFinishing() || !shuts(room.getClass().getName())) {
                    return;
                }

                room.finish();
                openSignIn(room);
            }

            // Only creation is acted on; the other callbacks are left empty.
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }
}
