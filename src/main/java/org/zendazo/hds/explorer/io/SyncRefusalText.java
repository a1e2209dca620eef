package org.zendazo.hds.explorer.io;

import android.content.Context;

import org.zendazo.hds.explorer.R;

/** The words the worker reads when the server refuses to sync with this tablet. */
public final class SyncRefusalText {

    private SyncRefusalText() { }

    /** The refusal with the build to update to, when the server named one. */
    public static String message(Context context, SyncRefusal refusal) {
        // The first string takes one format argument (the reason) and the second takes two (the
        // reason, then the build). Both resources must keep those placeholders.
        return refusal.min == null
                ? context.getString(R.string.sync_refused_lbl, refusal.reason)
                : context.getString(R.string.sync_refused_update_lbl, refusal.reason, refusal.min);
    }
}
