package org.zendazo.hds.explorer.widget;

import android.content.Context;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.model.Household;

/**
 * Turns a household's end date into a status line.
 */
public final class HouseholdEndedText {

    private HouseholdEndedText() {}

    /** The ended status line, or {@code null} for an active (or null) household. */
    public static String of(Context context, Household household) {
        // A null household and one that has not ended both yield null, so callers can hide the
        // line on null.
        if (household == null || !household.hasEnded()) return null;
        return context.getString(R.string.household_ended_on_lbl,
                Bootstrap.getDateUtil().formatYMD(household.endDate));
    }
}
