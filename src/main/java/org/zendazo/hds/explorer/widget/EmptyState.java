package org.zendazo.hds.explorer.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.zendazo.hds.explorer.R;

/**
 * The empty state shown in place of a list that has nothing to show.
 *
 * Holds the icon circle, title, hint and optional action button of {@code layout/ui_empty_state}.
 * The block is measured against the height of its scroller on every layout change; when it does
 * not fit, it steps down to a compact fit (smaller circle, tighter gaps) and then drops the
 * circle, and steps back up once the space it needed is available again (see EmptyStateFit).
 *
 * A list toggles it by watching its adapter:
 *
 *   EmptyState es = EmptyState.in(rootView, recyclerView);
 *   es.set(iconRes, titleRes, hintRes)
 *     .onEmpty(() -> closeSearch())
 *     .action(actionLabelRes, v -> newRecord())
 *     .watch(adapter);
 *
 * Call showEmpty() to force the empty state regardless of the adapter.
 */
public final class EmptyState {

    private final View root;                  // layout/ui_empty_state
    private final ImageView icon;
    private final TextView title;
    private final TextView hint;
    private final Button action;

    private Runnable unwatch;                 // removes the observer registered by watch(...)

    /** The regular fit level, with the full circle and the layout's own spacing. */
    private static final int WANT_REGULAR = 0;

    /** Decides the fit level from the measured block height and the available height. */
    private final EmptyStateFit fit = new EmptyStateFit();

    /** The fit that is currently applied, so a pass that moves nothing stays cheap. */
    private int appliedLevel = WANT_REGULAR;

    /** The element that is measured and moved: the block holding the icon, texts and action. */
    private final ViewGroup body;
    // The parent of the block; its height is the space the block has.
    private final View scroller;

    // The regular fit, read out of the layout once rather than restated here.

    private final int regularMinHeight;
    private final int regularPaddingVertical;
    private final int regularCircle;
    private final int regularIconInset;
    private final int regularTitleMargin;
    private final int regularActionMargin;

    private final EmptyStateToggle toggle;

    private EmptyState(View root, View list) {
        this.root = root;
        this.icon = root.findViewById(R.id.empty_state_icon);
        this.title = root.findViewById(R.id.empty_state_title);
        this.hint = root.findViewById(R.id.empty_state_hint);
        this.action = root.findViewById(R.id.empty_state_action);
        // The block is found as the icon's parent and the scroller as the block's parent, so the
        // layout must keep that nesting or these casts and measurements go to the wrong views.
        this.body = (ViewGroup) icon.getParent();
        this.scroller = (View) body.getParent();

        // The regular values are read before fitToSpace() can change anything, so they always hold
        // the layout's own sizes and the regular level can be restored exactly.
        this.regularMinHeight = body.getMinimumHeight();
        this.regularPaddingVertical = body.getPaddingTop();
        this.regularCircle = icon.getLayoutParams().height;
        this.regularIconInset = icon.getPaddingTop();
        this.regularTitleMargin = ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).topMargin;
        this.regularActionMargin = ((ViewGroup.MarginLayoutParams) action.getLayoutParams()).topMargin;

        // The listener is only installed here; the first fit happens on the scroller's next layout
        // pass, not now.
        fitToSpace();

        // The toggle starts UNDECIDED, so neither view is touched until watch, showEmpty or reset
        // is called.
        this.toggle = new EmptyStateToggle(new EmptyStateToggle.Target() {
            @Override public void setListShown(boolean shown) {
                // A null list, as from bind(), leaves only the empty block to toggle.
                if (list != null) list.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            @Override public void setEmptyShown(boolean shown) {
                root.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Binds a {@code layout/ui_empty_state} already included in {@code containerRoot}. */
    public static EmptyState in(View containerRoot, View list) {
        // Looks up the include by its id, so the include tag must keep the id empty_state.
        View found = containerRoot.findViewById(R.id.empty_state);
        if (found == null) {
            throw new IllegalStateException("layout/ui_empty_state is not included here");
        }
        return new EmptyState(found, list);
    }

    /** Binds to an already-inflated {@code layout/ui_empty_state} view. */
    public static EmptyState of(View emptyStateRoot, View list) {
        return new EmptyState(emptyStateRoot, list);
    }

    /**
     * Does {@code of(root, null).set(iconRes, titleRes, hintRes).action(actionLabelRes, listener)}
     * in one line.
     */
    public static EmptyState bind(View root, int iconRes, int titleRes, int hintRes,
                                  int actionLabelRes, View.OnClickListener actionListener) {
        return of(root, null).set(iconRes, titleRes, hintRes).action(actionLabelRes, actionListener);
    }

    /**
     * Keeps the block at least at the compact fit. The live measuring in fitToSpace() can still
     * drop the circle when the space runs out, but never goes back to the regular fit.
     */
    public EmptyState compact() {
        // Level 1 is EmptyStateFit.COMPACT; applying at once makes the compact look visible before
        // any layout pass.
        fit.setFloor(1);
        applyFit(fit.level());
        return this;
    }

    /** Re-measures whenever the layout of the scroller changes. */
    private void fitToSpace() {
        scroller.addOnLayoutChangeListener((v, l, t, rt, b, ol, ot, or, ob) -> {
            // The fit moves at most one level per pass, and each applied change triggers another
            // layout, so a block that needs two steps settles over two passes.
            int level = fit.onLayout(body.getMeasuredHeight(), scroller.getHeight());
            if (level != appliedLevel) {
                // Posted rather than applied inline, because changing padding and layout params
                // inside a layout callback would request layout during layout.
                scroller.post(() -> applyFit(level));
            }
        });
    }

    /** Applies the given fit level to the block's padding, the icon and the gaps between rows. */
    private void applyFit(int level) {
        appliedLevel = level;
        // The compact sizes are in dp; for example at density 2.0 the 48 dp circle is 96 px and
        // the 12 dp inset is 24 px.
        float d = root.getResources().getDisplayMetrics().density;
        boolean regular = level == WANT_REGULAR;

        // The block's minimum height and vertical padding.
        body.setMinimumHeight(regular ? regularMinHeight : 0);
        int vertical = regular ? regularPaddingVertical
                : Math.round((level == EmptyStateFit.NO_ICON ? 8 : 12) * d);
        body.setPadding(body.getPaddingStart(), vertical, body.getPaddingEnd(), vertical);
        // The circle and the inset around its glyph.
        ViewGroup.LayoutParams iconLp = icon.getLayoutParams();
        iconLp.height = iconLp.width = regular ? regularCircle : Math.round(48 * d);
        icon.setLayoutParams(iconLp);
        int inset = regular ? regularIconInset : Math.round(12 * d);
        icon.setPadding(inset, inset, inset, inset);
        // The circle is resized even at NO_ICON so that stepping back to COMPACT finds it already
        // at the compact size.
        icon.setVisibility(level == EmptyStateFit.NO_ICON ? View.GONE : View.VISIBLE);
        // And what separates the rows.
        ViewGroup.MarginLayoutParams titleLp = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        // With the circle gone there is nothing above the title, so its top gap is removed rather
        // than tightened.
        titleLp.topMargin = level == EmptyStateFit.NO_ICON ? 0
                : (regular ? regularTitleMargin : Math.round(10 * d));
        title.setLayoutParams(titleLp);
        ViewGroup.MarginLayoutParams actionLp = (ViewGroup.MarginLayoutParams) action.getLayoutParams();
        actionLp.topMargin = regular ? regularActionMargin : Math.round(12 * d);
        action.setLayoutParams(actionLp);
    }

    /** Sets the icon, title and hint from resources; a zero {@code hintRes} hides the hint. */
    public EmptyState set(int iconRes, int titleRes, int hintRes) {
        // Zero is not a valid resource id, so it means no hint here instead of failing in getText.
        CharSequence hintText = hintRes == 0 ? null : root.getContext().getText(hintRes);
        return set(iconRes, root.getContext().getText(titleRes), hintText);
    }

    /** Sets the icon, title and hint with free text, for content that is not a resource (an
     *  echoed search query, a name, a count). A null or empty hint is hidden. */
    public EmptyState set(int iconRes, CharSequence titleText, CharSequence hintText) {
        icon.setImageResource(iconRes);
        title.setText(titleText);
        hint.setText(hintText);
        // An empty hint is hidden so its line and spacing take no room in the block.
        hint.setVisibility(hintText == null || hintText.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Shows the action button with {@code labelRes} and {@code listener}, or hides it if either
     *  is missing. */
    public EmptyState action(int labelRes, View.OnClickListener listener) {
        // Either missing part hides the button, which also drops any earlier listener.
        if (labelRes == 0 || listener == null) return noAction();
        action.setText(labelRes);
        action.setOnClickListener(listener);
        action.setVisibility(View.VISIBLE);
        return this;
    }

    /** Hides the action button and drops its listener. */
    public EmptyState noAction() {
        action.setOnClickListener(null);
        action.setVisibility(View.GONE);
        return this;
    }

    /** Shows the "no match" content for {@code query}, with a clear-search action. */
    public EmptyState setNoMatch(CharSequence query, int hintRes,
                                 View.OnClickListener clearSearch) {
        return set(R.drawable.ic_ui_search_20,
                root.getContext().getString(R.string.empty_state_no_match_title, query),
                hintRes == 0 ? null : root.getContext().getText(hintRes))
                .action(R.string.empty_state_clear_search_lbl, clearSearch);
    }

    /**
     * When the list becomes empty, shows the regular empty content if the search field is blank,
     * or the "no match" content with an action that clears the field otherwise.
     */
    public EmptyState withSearch(android.widget.TextView field, int emptyIcon, int emptyTitle,
                                 int emptyHint, int noMatchHint) {
        return onEmpty(() -> {
            // Trimmed, so a field holding only spaces counts as blank and shows the regular
            // content.
            String typed = field.getText().toString().trim();
            if (typed.isEmpty()) {
                set(emptyIcon, emptyTitle, emptyHint).noAction();
            } else {
                // Clearing the field is expected to refilter the list; the cleared field then
                // selects the regular content on the next empty request.
                setNoMatch(typed, noMatchHint, v -> field.setText(""));
            }
        });
    }

    /**
     * Registers a callback that runs every time the empty state is requested, before the block
     * is shown.
     */
    public EmptyState onEmpty(EmptyStateToggle.OnEmpty onEmpty) {
        toggle.setOnEmpty(onEmpty);
        return this;
    }

    /**
     * Watches {@code adapter} so the block shows when it empties and hides when it gains items.
     * A null adapter counts as empty.
     */
    public void watch(RecyclerView.Adapter<?> adapter) {
        stopWatching();
        // Invalidating first makes the initial count below apply even when it matches what is
        // already shown.
        toggle.invalidate();
        if (adapter == null) { toggle.onItemCount(0); return; }
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            // Every change notification recounts the whole adapter rather than tracking ranges, so
            // the count never drifts.
            @Override public void onChanged() { toggle.onItemCount(adapter.getItemCount()); }
            @Override public void onItemRangeInserted(int s, int c) { onChanged(); }
            @Override public void onItemRangeRemoved(int s, int c) { onChanged(); }
        };
        adapter.registerAdapterDataObserver(observer);
        // Kept so a later watch, showEmpty or reset unregisters this exact observer and an old
        // adapter can no longer flip the block.
        unwatch = () -> adapter.unregisterAdapterDataObserver(observer);
        toggle.onItemCount(adapter.getItemCount());
    }

    /** Watches a {@link BaseAdapter}, counting its items with {@link Adapter#getCount()}. */
    public void watch(BaseAdapter adapter) {
        watchCount(adapter, adapter == null ? null : adapter::getCount);
    }

    /** Watches an {@link ExpandableListAdapter}, counting its groups with
     *  {@link ExpandableListAdapter#getGroupCount()}. */
    public void watch(ExpandableListAdapter adapter) {
        stopWatching();
        toggle.invalidate();
        if (adapter == null) { toggle.onItemCount(0); return; }
        DataSetObserver observer = new DataSetObserver() {
            // Only groups are counted; a list with groups whose children are all empty still shows
            // as non-empty.
            @Override public void onChanged() { toggle.onItemCount(adapter.getGroupCount()); }
            @Override public void onInvalidated() { onChanged(); }
        };
        adapter.registerDataSetObserver(observer);
        unwatch = () -> adapter.unregisterDataSetObserver(observer);
        toggle.onItemCount(adapter.getGroupCount());
    }

    /** Registers a data set observer on {@code adapter} that feeds {@code count} to the toggle.
     *  A null adapter counts as empty. */
    private void watchCount(Adapter adapter, Count count) {
        stopWatching();
        toggle.invalidate();
        if (adapter == null) { toggle.onItemCount(0); return; }
        DataSetObserver observer = new DataSetObserver() {
            @Override public void onChanged() { toggle.onItemCount(count.get()); }
            @Override public void onInvalidated() { onChanged(); }
        };
        adapter.registerDataSetObserver(observer);
        unwatch = () -> adapter.unregisterDataSetObserver(observer);
        toggle.onItemCount(count.get());
    }

    /** Supplies an adapter's item count. */
    private interface Count { int get(); }

    /**
     * Stops watching the adapter and forces the empty state.
     */
    public void showEmpty() {
        // Stopping first keeps a pending adapter notification from switching back to the list.
        stopWatching();          // later adapter notifications no longer change the state
        toggle.showEmpty();
    }

    /**
     * Stops watching the adapter, hides the block and shows the list.
     */
    public void reset() {
        stopWatching();
        toggle.reset();
    }

    /** Drops the adapter observer, so a late callback cannot flip the block afterwards. */
    public void stopWatching() {
        if (unwatch != null) { unwatch.run(); unwatch = null; }
    }

    /** {@code true} while the empty state is shown. */
    public boolean isShowing() {
        return toggle.shown() == EmptyStateToggle.Shown.EMPTY;
    }
}
