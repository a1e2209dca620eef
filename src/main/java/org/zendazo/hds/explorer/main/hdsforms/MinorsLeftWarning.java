package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import org.zendazo.hds.explorer.R;

/**
 * Warning texts for when the head of household leaves minors behind, at a death or a change of head.
 */
public final class MinorsLeftWarning {

    private MinorsLeftWarning() {}

    /**
     * The minors count fills the placeholder in the string resource; each text takes that one
     * argument.
     */
    public static String onHeadDeath(Context context, int minorsLeft) {
        return context.getString(R.string.death_hoh_minors_left_warning_lbl, minorsLeft);
    }

    public static String onChangeOfHead(Context context, int minorsLeft) {
        return context.getString(R.string.changehead_hoh_minors_left_warning_lbl, minorsLeft);
    }
}
