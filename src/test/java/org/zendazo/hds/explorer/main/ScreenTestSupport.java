package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.model.User;

/**
 * What the screen tests share: the main thread run until it is idle, work away from it waited
 * for, a screen opened from another, and home opened for a signed-in field worker.
 */
public final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work away from the main thread posts its end back to it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the entry and builds the screen it opens. */
    public static <T extends Activity> T open(Activity from, int entry, Class<T> screen) {
        from.findViewById(entry).performClick();
        return opened(from, screen);
    }

    /** Builds the screen the activity started, which must be that screen. */
    public static <T extends Activity> T opened(Activity from, Class<T> screen) {
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    /** Home, signed in as the field worker fw1 (code FW1). */
    public static HomeActivity homeAsFieldWorker() {
        User user = new User();
        user.code = "FW1";
        user.username = "fw1";
        Bootstrap.setCurrentUser(user);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }
}
