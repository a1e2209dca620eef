package org.zendazo.hds.explorer.widget;

import android.content.Context;

/**
 * Answers whether a screen is too small for two side-by-side host-row buttons.
 *
 * <p>The width used is {@code smallestScreenWidthDp}, the smallest width the app can have in any
 * orientation or multi-window mode, so the answer does not flip as a window or the device rotates.
 */
public final class CompactScreen {

    /**
     * The smallest-width threshold below which the screen is treated as compact.
     */
    static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

    private CompactScreen() {}

    /**
     * True when the screen is narrower than the tablet threshold, so a host row should stack its
     * buttons. The width is read from the resource configuration rather than from a laid-out view.
     */
    public static boolean isCompact(Context context) {
        // The configuration value does not depend on layout, so this can be called before any view
        // has been measured.
        return isCompact(context.getResources().getConfiguration().smallestScreenWidthDp);
    }

    /**
     * True when {@code smallestScreenWidthDp} is positive and strictly below the tablet threshold.
     * A value of zero or less (an unknown width) is not treated as compact.
     */
    static boolean isCompact(int smallestScreenWidthDp) {
        // An unset width reads as 0, so the lower bound keeps an unknown screen on the
        // side-by-side layout; a width of exactly 600 is not compact.
        return smallestScreenWidthDp > 0 && smallestScreenWidthDp < TABLET_MIN_SMALLEST_WIDTH_DP;
    }
}
