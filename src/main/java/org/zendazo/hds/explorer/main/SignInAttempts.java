package org.zendazo.hds.explorer.main;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts wrong passwords per user and locks a user out for a while after too many in a row.
 * Held in memory: a new process starts with no lockout.
 */
public class SignInAttempts {

    /** Wrong passwords in a row that start a lockout. */
    static final int ALLOWED_FAILURES = 5;

    /** How long a lockout lasts. */
    static final long LOCKOUT_MILLIS = 5 * 60 * 1000L;

    /**
     * Keyed by the username exactly as given, so names differing only in case are counted apart.
     */
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, Long> lockedUntil = new HashMap<>();

    /** The milliseconds the user is still locked out, or 0. */
    public synchronized long millisRefused(String username) {
        Long until = lockedUntil.get(username);
        // A lockout that has run out reads as 0 but stays in the map until succeeded() removes it.
        return until == null ? 0 : Math.max(0, until - System.currentTimeMillis());
    }

    /** The right password: the count starts again. */
    public synchronized void succeeded(String username) {
        failures.remove(username);
        lockedUntil.remove(username);
    }

    /** Counts a wrong password; returns the lockout it started, in milliseconds, or 0. */
    public synchronized long failed(String username) {
        Integer before = failures.get(username);
        // With ALLOWED_FAILURES at 5, tries one to four are counted and the fifth starts the
        // lockout.
        int count = before == null ? 1 : before + 1;
        if (count < ALLOWED_FAILURES) {
            failures.put(username, count);
            return 0;
        }
        // The lockout takes the place of the count, so the next round of tries starts from none.
        failures.remove(username);
        lockedUntil.put(username, System.currentTimeMillis() + LOCKOUT_MILLIS);
        return LOCKOUT_MILLIS;
    }

    /** Milliseconds as whole minutes, rounded up and never less than one. */
    public static int minutes(long millis) {
        // Examples: 1 ms gives 1, 60_000 gives 1, 60_001 gives 2, and 0 gives 1 because of the
        // floor.
        return (int) Math.max(1, (millis + 59_999) / 60_000);
    }
}
