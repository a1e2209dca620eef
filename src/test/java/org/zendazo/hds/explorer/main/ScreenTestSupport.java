package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.model.User;

/**
 * What the screen tests share: the main thread run until it is idle, work away from it waited
 * for, a screen opened from another, home reached from the launcher through setup and sign-in, and
 * home opened for a signed-in field worker.
 */
public final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /**
     * Runs only the main-thread tasks already due; the looper clock does not move, so work posted
     * with a delay stays queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work away from the main thread posts its end back to it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 tries of 100 ms, about 10 seconds; each try idles after sleeping so that the
        // end posted back to the main thread runs.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        // Reached on success and on timeout alike, so a timeout fails here instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Taps the entry and builds the screen it opens. */
    public static <T extends Activity> T open(Activity from, int entry, Class<T> screen) {
        from.findViewById(entry).performClick();
        return opened(from, screen);
    }

    /** Builds the screen the activity started, which must be that screen. */
    public static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // Takes the recorded Intent off the queue, so the next call sees only a later start.
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // Building from the recorded Intent hands its extras to the screen; setup() takes it
        // through create, start and resume.
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    /** Waits for the screen to open the next one, which is then built the way Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        // Up to 1200 tries of 50 ms, about a minute, to allow for setup's downloads; each try
        // idles first so a start posted back to the main thread is recorded before it is looked
        // for.
        for (int i = 0; i < 1200; i++) {
            idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                assertEquals(expected.getName(), next.getComponent().getClassName());
                return Robolectric.buildActivity(expected, next).setup().get();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen opened after " + from.getClass().getSimpleName());
    }

    /**
     * Home as a field worker reaches it: the launcher's splash, setup against the server as fw1
     * (which downloads everything), then sign-in as fw1.
     */
    public static HomeActivity homeFromLauncher(String serverUrl) throws InterruptedException {
        // The splash must lead to the setup, so this needs a store where setup is not yet done.
        Activity setup = follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), SetupActivity.class);
        type(setup, R.id.edtSetupServerUrl, serverUrl);
        type(setup, R.id.edtSetupUsername, "fw1");
        type(setup, R.id.edtSetupPassword, "fieldworker1");
        setup.findViewById(R.id.btSetupStart).performClick();
        Activity login = follow(setup, LoginActivity.class);
        type(login, R.id.edtLoginUsername, "fw1");
        type(login, R.id.edtLoginPassword, "fieldworker1");
        login.findViewById(R.id.btLogin).performClick();
        return follow(login, HomeActivity.class);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The row at the position, after laying the list out so its rows exist. */
    public static View row(RecyclerListView list, int position) {
        // A RecyclerView makes no rows until measured and laid out; at 600 by 600 px only the rows
        // that fit exist, so the position must be one of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        return list.getChildAt(position);
    }

    /** The text of the message bar (Snack) the screen shows, or null. */
    public static String snackText(Activity screen) {
        idle();
        // The view exists only while a Snackbar is shown on the screen; idling first lets a
        // pending show run.
        TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Taps the row at the position of a list picker (ListPickerDialog). */
    public static void pickRow(Dialog picker, int position) {
        ((ViewGroup) picker.findViewById(R.id.layoutPickerRows)).getChildAt(position).performClick();
        idle();
    }

    /** The row of the list whose text view shows the text, after laying the list out. */
    public static View row(Activity screen, int listId, int textId, String shown) {
        RecyclerView list = screen.findViewById(listId);
        // Taller than the other row() so more rows exist; a row below 1600 px is reported as not
        // listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(textId);
            if (name != null && shown.equals(name.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(shown + " is not listed");
    }

    /** The household's visit of the sample round opened on its page; the round has ended, so it is confirmed first. */
    public static void openTheRoundVisit(Activity household) {
        household.findViewById(R.id.btVisitStart).performClick();
        // The positive button of the confirmation for the ended round.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the subject on the visit panel and taps the form in its list. */
    public static void startForm(Activity household, String subject, String form) {
        row(household, R.id.lvVisitPanel, R.id.txtSubjectName, subject).findViewById(R.id.layoutSubjectRow).performClick();
        idle();
        row(household, R.id.lvFormList, R.id.txtFormListName, form).performClick();
        idle();
    }

    /** Taps the button of the dialog shown last. */
    public static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The household's details, opened from home's households screen by a search for its code. */
    public static HouseholdDetailsActivity householdFromHome(HomeActivity home, String code) throws InterruptedException {
        HouseholdsActivity households = open(home, R.id.btHomeHouseholds, HouseholdsActivity.class);
        type(households, R.id.txtHouseholdFilter, code);
        // The search waits for typing to pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView summary = households.findViewById(R.id.txtHouseholdSummary);
        // The search runs away from the main thread; exactly one match makes row 0 the household.
        waitFor(() -> summary.getText().toString().startsWith("1 household"));
        row(households.findViewById(R.id.hfHouseholdsList), 0).performClick();
        HouseholdDetailsActivity details = opened(households, HouseholdDetailsActivity.class);
        idle();
        return details;
    }

    /** Home, signed in as the field worker fw1 (code FW1). */
    public static HomeActivity homeAsFieldWorker() {
        // Only code and username are set, and nothing is stored, so no sign-in takes place.
        User user = new User();
        user.code = "FW1";
        user.username = "fw1";
        Bootstrap.setCurrentUser(user);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }
}
