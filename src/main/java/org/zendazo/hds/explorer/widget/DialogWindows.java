package org.zendazo.hds.explorer.widget;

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
        int step = Math.max(1, Math.round(GRID_DP * density));
        return widthPx < step ? widthPx : widthPx - widthPx % step;
    }
}
