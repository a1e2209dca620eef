package org.zendazo.hds.explorer.main.details;

import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import org.zendazo.hds.explorer.R;

/**
 * Painting for the details screens' overflow (three-dot) button.
 */
public final class DetailsAppBar {

    private DetailsAppBar() {
    }

    /** Recolours the toolbar's overflow icon to the app bar foreground colour. */
    public static void tintOverflowIcon(AppCompatActivity activity, Toolbar toolbar) {
        // The toolbar may have no overflow icon when it has no overflow menu; then nothing is
        // tinted.
        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            DrawableCompat.setTint(overflow,
                    activity.getResources().getColor(R.color.ui_appbar_foreground));
        }
    }
}
