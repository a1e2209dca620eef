package org.zendazo.hds.explorer.main;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.zendazo.hds.explorer.R;

/**
 * The app bar of the screens opened from home: a title, and the way back up. A screen whose layout
 * holds the Toolbar {@code R.id.appBar} gets it as its action bar; any other keeps the window's.
 */
public final class AppBar {

    private AppBar() { }

    public static void setup(AppCompatActivity activity, int titleRes) {
        Toolbar toolbar = activity.findViewById(R.id.appBar);
        // Only with the toolbar in the layout; otherwise the window's action bar, which may be
        // absent, is used.
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }
        activity.setTitle(titleRes);
        ActionBar bar = activity.getSupportActionBar();
        // No action bar at all leaves nothing to put the up arrow on.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        if (toolbar != null) {
            // Up finishes the screen and goes back to whatever opened it; no parent activity is
            // involved.
            toolbar.setNavigationOnClickListener(v -> activity.finish());
        }
    }

    public static void setSubtitle(Activity activity, String subtitle) {
        // Plain Activities and screens with no action bar are left unchanged.
        ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (bar != null) {
            bar.setSubtitle(subtitle);
        }
    }
}
