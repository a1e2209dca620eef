package org.zendazo.hds.explorer.widget;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

import org.zendazo.hds.explorer.R;

/**
 * Row dividers for RecyclerView lists.
 */
public final class ListDividers {

    private ListDividers() {}

    /** A hairline divider for a vertical list, drawn with {@code R.drawable.ui_list_divider}. */
    public static DividerItemDecoration hairline(Context context) {
        DividerItemDecoration decoration =
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // The drawable replaces the platform default divider; the decoration draws one below each
        // row.
        decoration.setDrawable(context.getDrawable(R.drawable.ui_list_divider));
        return decoration;
    }
}
