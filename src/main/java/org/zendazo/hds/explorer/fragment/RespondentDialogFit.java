package org.zendazo.hds.explorer.fragment;

/**
 * Sizing shared by the dialogs with a scrolling member list: the list gets the share of the
 * window height that is left after the fixed chrome and the action rows.
 */
public final class RespondentDialogFit {

    /** Share of the screen height the dialog window takes. */
    static final float WINDOW_HEIGHT_FRACTION = 0.90f;
    /** Fixed chrome around the list. */
    static final int BASE_CHROME_DP = 116;
    /** Each action row under the list. */
    static final int ACTION_DP = 72;
    /** Upper bound of the list height. */
    static final int MAX_LIST_DP = 380;
    /** Lower bound of the list height. */
    static final int MIN_LIST_DP = 96;

    public static final int SEARCH_FIELD_DP = 64;

    private RespondentDialogFit() { }

    /**
     * How many dp the scrolling list may grow to when the screen is {@code screenHeightDp} dp tall and
     * the dialog shows {@code extraActions} action rows.
     */
    public static int listHeightDp(int screenHeightDp, int extraActions) {
        return listHeightDp(screenHeightDp, extraActions, 0);
    }

    /**
     * {@link #listHeightDp(int, int)} with {@code reservedDp} also taken out of the window, for content
     * that sits outside the list.
     */
    public static int listHeightDp(int screenHeightDp, int extraActions, int reservedDp) {
        // Example with one action row: a 400 dp screen gives 360 − 188 = 172 dp. An 800 dp screen
        // gives 720 − 188 = 532, capped to 380.
        int sheetDp = Math.round(screenHeightDp * WINDOW_HEIGHT_FRACTION);
        int listDp = sheetDp
                - chromeDp(extraActions)
                - reservedDp;
        // The minimum is checked first. Too little room still yields 96 dp, so the list can push
        // the window taller than the share.
        if (listDp < MIN_LIST_DP) {
            return MIN_LIST_DP;
        }
        if (listDp > MAX_LIST_DP) {
            return MAX_LIST_DP;
        }
        return listDp;
    }

    /** The fixed chrome plus every action row. */
    public static int chromeDp(int extraActions) {
        // Example: 3 action rows give 3 × 72 + 116 = 332 dp.
        return RespondentDialogFit.ACTION_DP * extraActions + RespondentDialogFit.BASE_CHROME_DP;
    }
}
