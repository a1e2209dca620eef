package org.zendazo.hds.explorer.widget;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import org.zendazo.hds.explorer.R;

/**
 * Shows a transient message as a Snackbar (a brief bar at the bottom of the screen that
 * goes away on its own).
 *
 * Every Snackbar gets the same look: a background color chosen by the message kind and
 * readable text on top, shown for the same duration.
 */
public final class Snack {

    private Snack() {}

    /** The kind of message; it decides the background color of the bar. */
    public enum Kind { NEUTRAL, SUCCESS, FAILURE }

    /** Shows a plain text message as a Snackbar at the bottom of the screen. Does nothing
     * for a null activity or when the activity has no content view. */
    public static void show(Activity activity, String message, Kind kind) {
        // Both overloads return early here, so a call from a finished or detached screen is
        // silently dropped rather than failing.
        if (activity == null) {
            return;
        }
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        // The bar is anchored to the activity's content view, so it appears over whatever screen
        // is current; LENGTH_LONG is the one duration every message uses.
        Snackbar bar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
        int backgroundRes;
        // A null kind falls through to the neutral color, the same as NEUTRAL.
        if (kind == Kind.SUCCESS) {
            backgroundRes = R.color.status_settled;
        } else if (kind == Kind.FAILURE) {
            backgroundRes = R.color.status_blocking;
        } else {
            backgroundRes = R.color.neutral_l13;
        }
        bar.setBackgroundTint(ContextCompat.getColor(activity, backgroundRes));
        // Text color is fixed for all kinds, so each background color must stay readable under it.
        bar.setTextColor(ContextCompat.getColor(activity, R.color.ui_on_primary));
        bar.show();
    }

    /** Looks up the message string in the resources, then shows it — a convenience wrapper
     * around {@link #show(Activity, String, Kind)}. Does nothing for a null activity. */
    public static void show(Activity activity, int messageRes, Kind kind) {
        if (activity == null) {
            return;
        }
        // The string is resolved only after the null check, because getString needs a live
        // activity.
        show(activity, activity.getString(messageRes), kind);
    }
}
