package org.zendazo.hds.forms.utilities;

/**
 * Keeps the best fix of one collection session.
 *
 * A fix from the satellite provider beats any other provider's fix, whatever its accuracy.
 * Between fixes of the same rank the lower accuracy value wins; ties keep the earlier fix.
 *
 * A last-known fix is only offered when it is recent enough.
 */
public class GpsFixSelector {

    /** Last-known fixes older than this are ignored. */
    public static final long MAX_LAST_KNOWN_AGE_MILLIS = 2 * 60 * 1000L;

    /** Provider name of the device's satellite receiver. */
    public static final String SATELLITE_PROVIDER = "gps";

    private GpsFix best;

    // ------------------------------------------------------------------
    // Best fix of the session
    // ------------------------------------------------------------------

    public void offer(GpsFix candidate) {
        if (candidate == null) {
            return;
        }
        if (best == null || isBetterThanBest(candidate)) {
            best = candidate; //sets to the best fix
        }
    }

    private boolean isBetterThanBest(GpsFix candidate) {
        // Provider rank decides first; accuracy only breaks ties within a rank.
        if (rank(candidate) != rank(best)) {
            return rank(candidate) > rank(best);
        }
        // A strict less-than keeps the earlier fix on equal accuracy.
        return candidate.getAccuracy() < best.getAccuracy();
    }

    private int rank(GpsFix fix) {
        return isSatellite(fix) ? 1 : 0;
    }

    /**
     * Whether the fix came from the satellite provider.
     */
    public static boolean isSatellite(GpsFix fix) {
        return fix != null && SATELLITE_PROVIDER.equals(fix.getProvider());
    }

    // ------------------------------------------------------------------
    // Last known fix
    // ------------------------------------------------------------------

    /**
     * Offers a last-known fix unless it is older than {@link #MAX_LAST_KNOWN_AGE_MILLIS}.
     */
    public void offerLastKnown(GpsFix lastKnown, long nowMillis) {
        if (lastKnown == null) {
            return;
        }
        // Exactly two minutes old is still accepted; a timestamp in the future is always accepted.
        if ((nowMillis - lastKnown.getTimeMillis()) > MAX_LAST_KNOWN_AGE_MILLIS) {
            return; //stale
        }
        offer(lastKnown);
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public GpsFix getBest() {
        return best;
    }
}
