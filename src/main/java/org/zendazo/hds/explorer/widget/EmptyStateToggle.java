package org.zendazo.hds.explorer.widget;

/**
 * Switches between a list and its empty state from an item count, through a Target that
 * does the actual showing and hiding.
 */
public final class EmptyStateToggle {

    /** What is on screen right now; UNDECIDED until the first count or after invalidate/reset. */
    public enum Shown { UNDECIDED, LIST, EMPTY }

    /** The views the toggle shows and hides. */
    public interface Target {
        void setListShown(boolean shown);
        void setEmptyShown(boolean shown);
    }

    /** Runs every time the empty state is requested, before it is shown. */
    public interface OnEmpty {
        void onEmpty();
    }

    private final Target target;
    private OnEmpty onEmpty;
    private Shown shown = Shown.UNDECIDED;

    public EmptyStateToggle(Target target) {
        this.target = target;
    }

    public void setOnEmpty(OnEmpty callback) { this.onEmpty = callback; }

    public Shown shown() { return shown; }

    public void onItemCount(int count) {
        // Zero or a negative count both show the empty state.
        if (count > 0) showList(); else showEmpty();
    }

    /** Runs the OnEmpty callback and shows the empty state, if it is not shown already. */
    public void showEmpty() {
        // The callback runs even when the empty state is already shown, so content that depends on
        // the search text is refreshed on every empty count.
        if (onEmpty != null) onEmpty.onEmpty();
        // Repeated empty counts only rerun the callback; the views are set just once per change.
        if (shown == Shown.EMPTY) return;
        shown = Shown.EMPTY;
        target.setListShown(false);
        target.setEmptyShown(true);
    }

    private void showList() {
        if (shown == Shown.LIST) return;
        shown = Shown.LIST;
        target.setEmptyShown(false);
        target.setListShown(true);
    }

    /**
     * Forgets what is on screen so the next count is applied even if it matches the
     * last one.
     */
    public void invalidate() { shown = Shown.UNDECIDED; }

    /** Hides the empty state and shows the list, unless nothing has been decided yet. */
    public void reset() {
        // Without a decided state the views were never touched, so reset leaves them as the layout
        // set them.
        if (shown == Shown.UNDECIDED) return;
        shown = Shown.UNDECIDED;
        target.setEmptyShown(false);
        target.setListShown(true);
    }
}
