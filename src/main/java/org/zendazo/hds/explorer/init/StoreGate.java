package org.zendazo.hds.explorer.init;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.StoreRecoveryActivity;

/**
 * Keeps activities closed while the store is not open, sending them to the recovery screen.
 */
public final class StoreGate {

    /**
     * The activities that open without a store: the recovery screen, the one leading to it, and the
     * sign-in gate's own stand-in, which would otherwise be shut in its turn.
     */
    private static final Set<String> OPEN_WITHOUT_STORE = new HashSet<>(Arrays.asList(
            StoreRecoveryActivity.class.getName(),
            StoreClosedActivity.class.getName(),
            SignInRequiredActivity.class.getName()
    ));

    /**
     * Holds only static members and is never instantiated.
     */
    private StoreGate() { }

    /** True when the activity must not open, the store being closed. */
    public static boolean shuts(String roomName) {
        // The match is on the full class name, so a subclass of an exempt activity is still shut
        // while the store is closed.
        return !ObjectBoxDatabase.isOpen() && !OPEN_WITHOUT_STORE.contains(roomName);
    }

    /** Opens the recovery screen in a new, cleared task, so Back cannot return to a shut activity. */
    public static void openRecovery(Context context) {
        Intent recovery = new Intent(context, StoreRecoveryActivity.class);
        // NEW_TASK lets any context start the screen, not only an activity; CLEAR_TASK empties the
        // task first.
        recovery.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(recovery);
    }

    /**
     * Below Android P checks each activity as it is created; from P on HdsComponentFactory swaps
     * shut activities before they are made.
     */
    static void install(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override public void onActivityCreated(Activity room, Bundle bundle) {
                // An activity already finishing will never show, so it needs no recovery screen.
                if (room.isFinishing() || !shuts(room.getClass().getName())) {
                    return;
                }
                // Finished first, so the shut activity never reaches the screen; it then serves as
                // the context that starts recovery.
                room.finish();
                openRecovery(room);
            }

            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }
}
