package org.zendazo.hds.explorer.main.maps;

/**
 * Whether a position is fresh enough to locate the surveyor by.
 */
public final class PositionAge {

    /**
     * How long a position stays recent, in milliseconds.
     */
    static final long RECENT_MILLIS = 2 * 60 * 1000;

    private PositionAge() {
    }

    /** Whether a fix of this age can still show where the surveyor is. */
    public static boolean isRecent(long ageMillis) {
        // A negative age, from a fix stamped in the future, is not recent. An age of exactly
        // 120000 ms still is.
        return ageMillis >= 0 && ageMillis <= RECENT_MILLIS;
    }
}
