package org.zendazo.hds.explorer.io;

import java.util.Date;

/** When the data last finished uploading to the server. */
public final class LastUploadTime {

    public static final String PREFS = "upload-finished";
    public static final String KEY_FINISHED_AT = "finishedAt";

    private LastUploadTime() {}

    /** The later of the two dates; null when both are null. */
    public static Date latest(Date previous, Date candidate) {
        if (previous == null) return candidate;
        // Equal dates keep the previous one.
        if (candidate == null || !candidate.after(previous)) return previous;
        return candidate;
    }

    /**
     * Whether finishing the upload moves the time.
     *
     * @param adopted how many records the upload brought in.
     * @param dated   whether a date was already taken from them.
     */
    public static boolean finishMovesTime(int adopted, boolean dated) {
        // Only an upload that brought records in and took no date from them sets the time on
        // finishing.
        return adopted > 0 && !dated;
    }
}
