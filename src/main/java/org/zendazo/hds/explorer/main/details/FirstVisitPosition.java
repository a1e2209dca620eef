package org.zendazo.hds.explorer.main.details;

import org.zendazo.hds.explorer.model.Location;

/**
 * Remembers the location whose position was taken when its first visit was started, so the
 * visit form opening for exactly that location can use it.
 */
public final class FirstVisitPosition {

    private static String locationCode;

    private FirstVisitPosition() {
    }

    /** Remembers {@code location} when it has a position, otherwise forgets any remembered one. */
    public static synchronized void taken(Location location) {
        // A location without a point clears the remembered code, so a stale position is never
        // handed to a later form.
        locationCode = location != null && location.hasPoint() ? location.code : null;
    }

    /**
     * Hands the remembered position to the visit form opening for {@code location}, exactly once,
     * and only when it is for the same location. Returns false when nothing (matching) was
     * remembered.
     */
    public static synchronized boolean takeFor(Location location, boolean visitAlreadyExists) {
        String code = locationCode;
        // Cleared before the checks, so a mismatched or refused request also drops the remembered
        // location.
        locationCode = null; // consumed either way
        // An existing visit never takes the position, even for the same location.
        return code != null
                && !visitAlreadyExists
                && location != null
                && location.hasPoint()
                && code.equals(location.code);
    }
}
