package org.zendazo.hds.explorer.main.details;

import android.content.Context;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.fragment.household.details.VisitProgress;

/**
 * Decides whether finishing a visit should ask which of the household's members were not seen.
 */
public final class MembersNotSeen {

    private MembersNotSeen() {
    }

    /** Whether the feature is switched on in the app's resources. */
    public static boolean isEnabled(Context context) {
        // A null context reads as disabled rather than throwing.
        return context != null
                && context.getResources().getBoolean(R.bool.feature_members_not_seen_enabled);
    }

    /**
     * Whether finishing must ask the question: the feature is enabled and some members have not
     * been visited yet.
     */
    public static boolean asksAtFinish(boolean featureEnabled, VisitProgress progress) {
        // A progress with no unvisited members never asks.
        return featureEnabled
                && progress != null
                && progress.notVisitedYet() > 0;
    }
}
