package org.zendazo.hds.explorer.widget;

import android.view.Gravity;
import android.widget.LinearLayout;

import org.zendazo.hds.explorer.R;

/**
 * Package-private helper that paints the card look onto a LinearLayout: a horizontal,
 * vertically centered row, the ui_list_card background when none is set, and a default
 * padding when none is set.
 *
 * The background and padding are only applied when unset, so calling it again does not
 * override them.
 */
final class SummaryCards {

    private SummaryCards() {
    }

    static void applyCardLook(LinearLayout container) {
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);

        // Only an unset background is replaced, so a background set in layout XML survives.
        if (container.getBackground() == null) {
            container.setBackgroundResource(R.drawable.ui_list_card);
        }

        // Padding counts as unset only when both start and top are zero; one nonzero side keeps
        // all four as they are.
        if (container.getPaddingStart() == 0 && container.getPaddingTop() == 0) {
            float d = container.getResources().getDisplayMetrics().density;
            // Values are in dp converted to pixels; at density 2.0 this gives 32 px horizontal and
            // 28 px vertical.
            int h = Math.round(16 * d);
            int v = Math.round(14 * d);
            container.setPaddingRelative(h, v, h, v);
        }
    }
}
