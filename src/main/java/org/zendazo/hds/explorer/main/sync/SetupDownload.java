package org.zendazo.hds.explorer.main.sync;

/**
 * The two decisions the download screen's dispatch runs on.
 */
public final class SetupDownload {

    private SetupDownload() {
    }

    /** Whether a pull completes the setup: it does when it succeeded. */
    public static boolean completesSetup(boolean succeeded) {
        // The result is simply the argument passed in.
        return succeeded;
    }

    /** Whether a part reload is allowed: only once answered and no longer asking. */
    public static boolean partReloadAllowed(boolean stillAskingForTheAnswer, boolean answeredDestroyingData) {
        // Both conditions are needed: the answer must have been given and must no longer be
        // pending.
        return answeredDestroyingData && !stillAskingForTheAnswer;
    }
}
