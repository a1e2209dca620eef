package org.zendazo.hds.explorer.main;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.zendazo.hds.explorer.R;

import standin.server.StandInServer;

/**
 * Not a check: runs the app from its launcher with the server stand-in on 127.0.0.1 and saves what
 * the screen shows, a PNG and its text, so a person can look at it. Runs only when asked with
 * {@code -Dstart.screen=setup|login|home}: the first screen, the sign-in after a setup as fw1, or
 * home after signing in. Files go to {@code -Dscreens.dir}, by default target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xxhdpi")
public class StartScreenShot {

    @Test
    public void saveTheScreen() throws Exception {
        String wanted = System.getProperty("start.screen", "");
        // Without the property the test is skipped rather than failed.
        assumeTrue(!wanted.isEmpty());
        // Serves stubs/server/data in place, not a copy.
        StandInServer server = StandInServer.start(0, new File("stubs/server/data"));
        try {
            Activity screen = next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
            // Any value but setup goes through setup; any value but home stops at sign-in, so an
            // unknown value saves the sign-in screen under that name.
            if (!wanted.equals("setup")) {
                type(screen, R.id.edtSetupServerUrl, server.url());
                type(screen, R.id.edtSetupUsername, "fw1");
                type(screen, R.id.edtSetupPassword, "fieldworker1");
                screen.findViewById(R.id.btSetupStart).performClick();
                screen = next(screen);
            }
            if (wanted.equals("home")) {
                type(screen, R.id.edtLoginUsername, "fw1");
                type(screen, R.id.edtLoginPassword, "fieldworker1");
                screen.findViewById(R.id.btLogin).performClick();
                screen = next(screen);
            }
            save(screen, new File(System.getProperty("screens.dir", "target/screens")), wanted);
        } finally {
            server.stop();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The screen this one opens, built from its recorded Intent once the work behind it ends. */
    private static Activity next(Activity from) throws Exception {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                // The class comes from the Intent, so one loop follows whichever screen opens
                // next.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen opened after " + from.getClass().getSimpleName());
    }

    private static void save(Activity activity, File dir, String name) throws Exception {
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        // Sized as the window: 360 by 640 dp at xxhdpi, three pixels to the dp, gives about 1080
        // by 1920 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels.
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless; the quality of 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        texts(root, text);
        Files.write(new File(dir, name + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Every visible text, an empty field by its hint. */
    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all it holds.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Texts come out in view-tree order; an empty field shows its hint, and one with
            // neither adds nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
