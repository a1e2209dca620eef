package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.widget.ColumnView;

/**
 * A core form open on the screen, answered the way a field worker does it: pages turned to the
 * review, answers typed under their questions' labels, the position captured from the tablet's
 * GPS (Robolectric's location shadow), dates from their picker, and the form saved from its menu
 * or left.
 */
public final class FormOnScreen {

    /**
     * Only static helpers, so no instances.
     */
    private FormOnScreen() {
    }

    /** The form the fragment opened, turned to the review where every question shows. */
    public static DialogFragment review(Fragment host) {
        idle();
        DialogFragment form = (DialogFragment) host.getChildFragmentManager().findFragmentByTag("FormFragment");
        assertNotNull(form);
        Button next = form.requireView().findViewById(R.id.btFormNext);
        // Turns at most 100 pages. If the button never reads "Finish", the loop stops there and
        // returns without failing.
        for (int page = 0; page < 100 && !"Finish".contentEquals(next.getText()); page++) {
            next.performClick();
            idle();
        }
        return form;
    }

    /** Types the answer under the question with the label. */
    public static void answer(DialogFragment form, String label, String text) {
        ((EditText) question(form, label).findViewById(R.id.edtColumnValue)).setText(text);
        idle();
    }

    /** The answer shown under the question with the label. */
    public static String shown(DialogFragment form, String label) {
        return ((EditText) question(form, label).findViewById(R.id.edtColumnValue)).getText().toString();
    }

    /** Answers the date question with the label from its picker, which opens on today. */
    public static void chooseToday(DialogFragment form, String label) {
        question(form, label).findViewById(R.id.btColumnAction).performClick();
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Whether the question with the label is asked as the answers stand: shown on the review the
     * worker lays out again by going back to the last page and on.
     */
    public static boolean asked(Fragment host, String label) {
        DialogFragment form = (DialogFragment) host.getChildFragmentManager().findFragmentByTag("FormFragment");
        // Going back a page and on again lays out the review anew. Visibility then follows the
        // current answers.
        form.requireView().findViewById(R.id.btFormBack).performClick();
        review(host);
        View found = find(form.requireView().findViewById(R.id.svFormPage), label);
        // A label that is not found counts as not asked, where question() would fail the test.
        return found != null && found.getVisibility() == View.VISIBLE;
    }

    /** Leaves the form with the back key, confirming when it asks. */
    public static void leave(DialogFragment form) {
        form.requireDialog().onBackPressed();
        idle();
        // The form is still attached only when leaving needs confirmation, so the dialog is
        // answered only then.
        if (form.isAdded()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /** Types the answer under the question with the label in the repeat's item (0 the first). */
    public static void answer(DialogFragment form, String label, int item, String text) {
        List<ColumnView> found = new ArrayList<>();
        for (ColumnView column : of(form.requireView().findViewById(R.id.svFormPage), ColumnView.class)) {
            // Every repeat item shows the same label. Matches are kept in view order, and an item
            // beyond them throws.
            if (((TextView) column.findViewById(R.id.txtColumnName)).getText().toString().endsWith(label)) found.add(column);
        }
        ((EditText) found.get(item).findViewById(R.id.edtColumnValue)).setText(text);
        idle();
    }

    /** Captures the point for the question with the label from a fix 3 m accurate. */
    public static void captureGps(DialogFragment form, String label, double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and the GPS provider enabled before the capture
        // button is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        question(form, label).findViewById(R.id.btColumnAction).performClick();
        idle();

        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(3f);
        // The fix is stamped now on both the wall clock and the elapsed-realtime clock. With
        // accuracy and provider set too, it is a complete Location.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        idle();
    }

    /** Saves from the form's menu. */
    public static void save(DialogFragment form) {
        ((Toolbar) form.requireView().findViewById(R.id.tbForm)).getMenu().performIdentifierAction(R.id.menuFormSave, 0);
        idle();
    }

    /** The message the form shows above its page, or null when none. */
    public static String error(DialogFragment form) {
        TextView error = form.requireView().findViewById(R.id.txtFormError);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** The visible views of that class, in order. */
    public static <T extends View> List<T> of(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // An invisible view is skipped with its whole subtree, so hidden questions are never
        // returned.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(of(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static View question(DialogFragment form, String label) {
        View found = find(form.requireView().findViewById(R.id.svFormPage), label);
        assertNotNull(label + " is not asked", found);
        return found;
    }

    /** The question whose label (after its code tag) is the text. */
    private static View find(View view, String label) {
        // A ColumnView is not searched inside. The first match in view order wins, and because of
        // endsWith, "Name" also matches "First Name".
        if (view instanceof ColumnView) {
            TextView name = view.findViewById(R.id.txtColumnName);
            return name != null && name.getText().toString().endsWith(label) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
