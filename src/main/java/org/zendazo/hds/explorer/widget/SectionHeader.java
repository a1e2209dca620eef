package org.zendazo.hds.explorer.widget;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import org.zendazo.hds.explorer.R;

/**
 * Shared expandable-section header: one label and one chevron that shows the expanded state.
 */
public final class SectionHeader {

    private SectionHeader() {}

    /**
     * The header view must contain both uiSectionLabel and uiSectionChevron, or the lookups return
     * null.
     */
    public static void bind(View header, CharSequence text, boolean expanded) {
        ((TextView) header.findViewById(R.id.uiSectionLabel)).setText(text);
        setExpanded(header, expanded);
    }

    public static void setExpanded(View header, boolean expanded) {
        // Sets an absolute rotation without animating, so repeated calls with the same state
        // change nothing.
        header.findViewById(R.id.uiSectionChevron).setRotation(chevronRotation(expanded));
        // State by name, not only by the chevron, for TalkBack users.
        ViewCompat.setStateDescription(header, header.getContext().getString(expanded
                ? R.string.shared_section_expanded
                : R.string.shared_section_collapsed));
    }

    /**
     * Expanded keeps the chevron unrotated; collapsed turns it a quarter-turn counter-clockwise.
     */
    static float chevronRotation(boolean expanded) {
        if (expanded) {
            return 0f;
        }
        return -90f;
    }
}
