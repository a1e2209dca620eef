package org.zendazo.hds.explorer.main;

/**
 * Which screen the app opens with: the setup against the server, or the sign-in.
 */
public enum StartupRoute {

    /** The tablet is not ready: it must be set up against the server first. */
    SETUP,

    /** The tablet is ready to use: a field worker signs in. */
    LOGIN;

    /**
     * The route from the stored setup flag, the number of downloaded users and, when there are
     * users, the number of records not yet uploaded.
     */
    public static StartupRoute decide(String setupComplete, long users, long pendingUploads) {
        // Without users nobody could sign in, whatever the flag says.
        if (users <= 0) return SETUP;
        // Only the exact string "true" counts; null, "TRUE" or "yes" fall through to the
        // unsent-data check.
        if ("true".equals(setupComplete)) return LOGIN;
        // A setup that never finished is redone, unless the tablet holds unsent data: a new setup
        // would replace it, so the worker signs in and uploads first.
        return pendingUploads > 0 ? LOGIN : SETUP;
    }
}
