package org.zendazo.hds.explorer.main.clock;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The tablet's clock, against the server's.
 *
 * Compares both times and remembers the last verdict. Two thresholds: past WARN_ABOVE_MILLIS the
 * verdict is WARN, past BLOCK_ABOVE_MILLIS it is BLOCK.
 */
public final class ClockCheck {

    /** Past this the verdict is WARN. */
    public static final long WARN_ABOVE_MILLIS = 10L * 60L * 1000L;

    /** Past this the verdict is BLOCK. */
    public static final long BLOCK_ABOVE_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * Holds only static helpers and constants and is never instantiated.
     */
    private ClockCheck() {
    }

    public enum Verdict {
        OK,
        WARN,
        BLOCK
    }

    /** Verdict plus what was seen: the message needs the numbers, not just the word. */
    public static final class Online {
        public final Verdict verdict;
        public final long deviceMillis;
        public final long serverMillis;

        Online(Verdict verdict, long deviceMillis, long serverMillis) {
            this.verdict = verdict;
            this.deviceMillis = deviceMillis;
            this.serverMillis = serverMillis;
        }

        /**
         * Positive when the device clock is ahead of the server's.
         */
        public long differenceMillis() {
            return deviceMillis - serverMillis;
        }
    }

    /**
     * Uses the absolute difference, so a device clock that runs ahead and one that runs behind are
     * judged the same way. Both limits are exclusive: exactly ten minutes off is still OK, and
     * exactly one day off is still WARN.
     */
    public static Verdict compare(long deviceMillis, long serverMillis) {
        long off = Math.abs(deviceMillis - serverMillis);
        if (off > BLOCK_ABOVE_MILLIS) return Verdict.BLOCK;
        if (off > WARN_ABOVE_MILLIS)  return Verdict.WARN;
        return Verdict.OK;
    }

    /**
     * Whether a verdict may be reported now: a WARN only once the calendar is known, any other
     * verdict always.
     */
    public static boolean canSayNow(Verdict verdict, boolean calendarKnown) {
        // Only WARN waits for the calendar; BLOCK and OK can always be reported.
        return verdict != Verdict.WARN || calendarKnown;
    }

    /**
     * Compares and remembers what was seen.
     */
    public static Online checkOnline(long deviceMillis, long serverMillis, Store store) {
        Online result = new Online(compare(deviceMillis, serverMillis), deviceMillis, serverMillis);
        // The verdict is written as the enum name so that lastOnline can read it back with
        // valueOf.
        store.put(PARAM_VERDICT, result.verdict.name());
        store.put(PARAM_DEVICE_TIME, String.valueOf(deviceMillis));
        store.put(PARAM_SERVER_TIME, String.valueOf(serverMillis));
        return result;
    }

    /** Null when no valid reading has been stored yet. */
    @Nullable
    public static Online lastOnline(Store store) {
        // A missing value or one that cannot be parsed makes valueOf or parseLong throw, and the
        // method returns null rather than a partial reading.
        try {
            Verdict verdict = Verdict.valueOf(store.get(PARAM_VERDICT));
            long device = Long.parseLong(store.get(PARAM_DEVICE_TIME));
            long server = Long.parseLong(store.get(PARAM_SERVER_TIME));
            return new Online(verdict, device, server);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the last stored verdict was BLOCK.
     */
    public static boolean isBlocked(Store store) {
        Online last = lastOnline(store);
        return last != null && last.verdict == Verdict.BLOCK;
    }

    /**
     * Whether the day of {@code now} falls before the round's start or after its end, compared in
     * whole days.
     */
    public static boolean outsideRound(long now, @Nullable Date startInclusive, @Nullable Date endInclusive, TimeZone zone) {
        // Both bounds are inclusive, since only a day strictly before the start or strictly after
        // the end counts as outside. A null bound leaves that side open.
        long day = day(now, zone);
        if (startInclusive != null && day < day(startInclusive.getTime(), zone)) return true;
        if (endInclusive   != null && day > day(endInclusive.getTime(), zone))   return true;
        return false;
    }

    /** Something comparable across years - days alone wrap at 31 December. */
    public static long day(long millis, TimeZone zone) {
        Calendar cal = Calendar.getInstance(zone);
        cal.setTimeInMillis(millis);
        // For example, 5 February 2024 gives 2024 * 1000 + 36 = 2024036. Since DAY_OF_YEAR is at
        // most 366, the values always sort in date order.
        return cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The server time parsed from the body, else dateHeaderMillis; null when neither is positive.
     */
    @Nullable
    public static Long serverTime(@Nullable String body, long dateHeaderMillis) {
        if (body != null) {
            try {
                // A body that is not a number, or a value that is zero or negative, falls back to
                // the Date header value.
                long millis = Long.parseLong(body.trim());
                if (millis > 0) return millis;
            } catch (NumberFormatException e) {
                // not a number: fall back below
            }
        }
        return dateHeaderMillis > 0 ? dateHeaderMillis : null;
    }

    /** Where the last reading is kept. */
    public interface Store {
        void put(String param, String value);
        @Nullable String get(String param);
    }

    public static final String PARAM_VERDICT     = "hds.explorer.tablet.clock.verdict";
    public static final String PARAM_DEVICE_TIME = "hds.explorer.tablet.clock.device.time";
    public static final String PARAM_SERVER_TIME = "hds.explorer.tablet.clock.server.time";
}
