package org.zendazo.hds.explorer.update;

import org.zendazo.hds.explorer.io.SyncRefusal;

/**
 * Decides what the sync entry point should do before a sync starts.
 *
 * <p>It composes {@link AppUpdateInfo#decide} (update gate) with {@link SyncRefusal} (version-skew
 * gate) so the two rules can never disagree. A required update takes precedence over a refusal,
 * and a refusal takes precedence over an optional update.
 */
public final class BeforeSync {

    /** What the sync entry point should do. */
    public enum Step {
        /** No update notice and no refusal: start the sync as usual. */
        OPEN,
        /** An update is available but optional. */
        OFFER_UPDATE,
        /** An update is required. */
        REQUIRE_UPDATE,
        /** Sync is refused and no update is required. */
        REFUSED
    }

    private BeforeSync() {
    }

    /**
     * @param update what the server last reported about this app's own version (may be null)
     * @param refusal the last sync refusal (may be null)
     * @param inSyncMode value handed to {@link AppUpdateInfo#decide}
     */
    public static Step of(AppUpdateInfo update, SyncRefusal refusal, int inSyncMode) {
        // The update decision is computed first because a required update must win even when a
        // refusal is also present.
        AppUpdateInfo.Decision decision = AppUpdateInfo.decide(update, inSyncMode);
        if (decision == AppUpdateInfo.Decision.REQUIRED) return Step.REQUIRE_UPDATE;
        if (refusal != null) return Step.REFUSED;
        // Reached only when there is no refusal, so an optional update never hides a refusal.
        if (decision == AppUpdateInfo.Decision.OPTIONAL) return Step.OFFER_UPDATE;
        return Step.OPEN;
    }
}
