package org.zendazo.hds.forms.utilities;

/**
 * Which chrome a form shows at a given point -- one policy for the header and the footer
 * buttons, together.
 */
public final class FormChrome {

    public final boolean footerShown;
    /** Back disappears on the first page. */
    public final boolean backShown;
    public final boolean nextShown;
    /** Whether Next saves. */
    public final boolean nextSaves;
    public final boolean saveShown;
    public final boolean reviewShown;
    /** The header's draft menu. */
    public final boolean draftMenuShown;
    public final boolean editShown;
    public final boolean arrowCloses;

    private FormChrome(boolean footerShown, boolean backShown, boolean nextShown,
            boolean nextSaves, boolean saveShown, boolean reviewShown,
            boolean draftMenuShown, boolean editShown, boolean arrowCloses) {
        this.footerShown = footerShown;
        this.backShown = backShown;
        this.nextShown = nextShown;
        this.nextSaves = nextSaves;
        this.saveShown = saveShown;
        this.reviewShown = reviewShown;
        this.draftMenuShown = draftMenuShown;
        this.editShown = editShown;
        this.arrowCloses = arrowCloses;
    }

    public static FormChrome of(int page, int pageCount, boolean exits, boolean readOnly,
            boolean editMode, boolean draftNote) {
        // Edit mode shows only the edit button, and the header arrow closes.
        if (editMode && !readOnly) {
            return new FormChrome(false, false, false, false, false, false, false, true, true);
        }

        boolean hasNote = draftNote && !readOnly;

        // An exiting form shows every footer button, with Next saving, unless read-only; review is
        // hidden.
        if (exits) {
            boolean footer = !readOnly;
            return new FormChrome(footer, footer, footer, footer, footer, false,
                hasNote, false, readOnly);
        }

        // With no pages there is no footer at all, yet Save still depends only on readOnly.
        boolean footer = pageCount > 0;
        // Back is hidden on page 0.
        boolean back = footer && page > 0;
        boolean next = footer;
        boolean save = !readOnly;
        return new FormChrome(footer, back, next, false, save, true, hasNote, false, readOnly);
    }

    /**
     * True on the last page (or beyond).
     */
    public static boolean nextOpensReview(int page, int pageCount) {
        // With pageCount 0 this is true for every page from -1 up.
        return page >= pageCount - 1;
    }
}
