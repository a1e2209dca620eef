package org.zendazo.hds.explorer.fragment;

import android.content.Context;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;

/**
 * Which detail tabs are active.
 *
 * <p>MAIN and COLLECTED are unconditional. DATASETS appears only when
 * {@link #isDatasetsEnabled(Context)} (see {@code feature_external_datasets_enabled}).
 */
public final class DetailsTabs {

    /**
     * The ordinals serve as item ids, so reordering constants changes the ids of existing tabs.
     */
    public enum Tab {
        MAIN,
        DATASETS,
        COLLECTED,
        EDIT
    }

    private final List<Tab> tabs;

    public DetailsTabs(boolean datasetsEnabled) {
        // The order is MAIN, then DATASETS when enabled, then COLLECTED; EDIT is never added here.
        List<Tab> active = new ArrayList<>();
        active.add(Tab.MAIN);
        if (datasetsEnabled) {
            active.add(Tab.DATASETS);
        }
        active.add(Tab.COLLECTED);
        tabs = DesugarCollections.unmodifiableList(active);
    }

    public static DetailsTabs of(Context context) {
        return new DetailsTabs(isDatasetsEnabled(context));
    }

    public static boolean isDatasetsEnabled(Context context) {
        // A null context counts as disabled, so DATASETS is left out.
        return context != null
                && context.getResources().getBoolean(R.bool.feature_external_datasets_enabled);
    }

    public int size() {
        return tabs.size();
    }

    /** Tab at the given active position, or null when out of range. */
    public Tab tabAt(int position) {
        if (position < 0 || position >= tabs.size()) return null;
        return tabs.get(position);
    }

    /** Active position of the given tab, or -1 when it is not active. */
    public int indexOf(Tab tab) {
        return tabs.indexOf(tab);
    }

    public boolean contains(Tab tab) {
        return tabs.contains(tab);
    }

    /** Stable id (the ordinal) of the tab at the given position, or -1 when out of range. */
    public long itemId(int position) {
        Tab tab = tabAt(position);
        // The id does not depend on position, so COLLECTED keeps id 2 whether or not DATASETS is
        // shown.
        return tab == null ? -1 : tab.ordinal();
    }

    /** Whether {@code id} (an {@link #itemId} value) belongs to an active tab. */
    public boolean containsItem(long id) {
        for (Tab tab : tabs) if (tab.ordinal() == id) return true;
        return false;
    }

    public List<Tab> list() {
        return tabs;
    }
}
