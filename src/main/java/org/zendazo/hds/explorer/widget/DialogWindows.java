package org.zendazo.hds.explorer.widget;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Sizes of the app's dialog windows, so every dialog card lines up the same way on any screen.
 */
public final class DialogWindows {

    /** Cards are laid on an 8 dp grid, so their edges line up with the rest of the layout. */
    private static final int GRID_DP = 8;

    private DialogWindows() { }

    /**
     * The card width for {@code widthPx}, snapped down to the grid in this screen's density; a
     * width under one grid step is kept as it is.
     */
    public static int cardWidth(int widthPx, float density) {
        // At least 1, so the remainder never divides by zero. At density 2.75 the step is 22 px,
        // and 1000 px snaps to 990.
        int step = Math.max(1, Math.round(GRID_DP * density));
        return widthPx < step ? widthPx : widthPx - widthPx % step;
    }

    /**
     * Sizes the window to {@code fraction} of the screen width, at most {@code maxWidthDp}, snapped
     * to the card grid; the height wraps the content.
     */
    public static void fitWidth(Window window, DisplayMetrics metrics, float fraction, int maxWidthDp) {
        // Example: 1080 px at 0.9 and 400 dp at density 3 gives min(972, 1200) = 972, which snaps
        // to 960 with a 24 px step.
        int widthPx = Math.min(Math.round(metrics.widthPixels * fraction),
                Math.round(maxWidthDp * metrics.density));
        window.setLayout(cardWidth(widthPx, metrics.density), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
