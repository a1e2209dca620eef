/*
 * Checks ClockCheck's static rules. It compares tablet and server millis into OK, WARN or BLOCK,
 * remembers the last online check through a Store of string params, and reads the server time from
 * a body or a fallback. Params backs that Store with a HashMap, so each test starts with no stored
 * values.
 */
package org.zendazo.hds.explorer.main.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The tablet clock against the server's: the verdict, what is remembered of it, and its source. */
public class ClockCheckTest {

    private static final long MINUTE = 60_000L;

    /** Params kept in a map, as the app keeps them in its settings. */
    private static final class Params implements ClockCheck.Store {
        final Map<String, String> values = new HashMap<>();
        @Override public void put(String param, String value) { values.put(param, value); }
        @Override public String get(String param) { return values.get(param); }
    }

    @Test
    public void aClockADayOffBlocksUntilTheNextCheck() {
        Params params = new Params();
        long server = 1_700_000_000_000L;

        // The tablet is one millisecond more than a day behind. Tablet minus server gives
        // -86,400,001 ms, past the day limit, so the verdict is BLOCK; the block and the server
        // time are kept in params.
        ClockCheck.Online online = ClockCheck.checkOnline(server - 24 * 60 * MINUTE - 1, server, params);
        assertEquals(ClockCheck.Verdict.BLOCK, online.verdict);
        assertEquals(-24 * 60 * MINUTE - 1, online.differenceMillis());
        assertTrue(ClockCheck.isBlocked(params));
        assertEquals(server, ClockCheck.lastOnline(params).serverMillis);

        // A later check 5 minutes ahead is within range, and it clears the stored block.
        ClockCheck.checkOnline(server + 5 * MINUTE, server, params);
        assertFalse(ClockCheck.isBlocked(params));
        assertEquals(ClockCheck.Verdict.OK, ClockCheck.lastOnline(params).verdict);
    }

    @Test
    public void bothLimitsAreExclusive() {
        // Exactly 10 minutes apart is still OK, and exactly a day apart is only WARN, while 1 ms
        // past 10 minutes warns; each limit applies only strictly beyond its value.
        assertEquals(ClockCheck.Verdict.OK, ClockCheck.compare(10 * MINUTE, 0));
        assertEquals(ClockCheck.Verdict.WARN, ClockCheck.compare(0, 10 * MINUTE + 1));
        assertEquals(ClockCheck.Verdict.WARN, ClockCheck.compare(24 * 60 * MINUTE, 0));
        // canSayNow with false passes a BLOCK but holds back a WARN.
        assertTrue(ClockCheck.canSayNow(ClockCheck.Verdict.BLOCK, false));
        assertFalse(ClockCheck.canSayNow(ClockCheck.Verdict.WARN, false));
    }

    @Test
    public void aBrokenRecordIsNoReading() {
        Params params = new Params();
        assertNull(ClockCheck.lastOnline(params));
        ClockCheck.checkOnline(1, 1, params);
        // Overwriting the stored server time with non-numeric text makes lastOnline give null and
        // isBlocked give false, rather than throwing.
        params.put(ClockCheck.PARAM_SERVER_TIME, "later");
        assertNull(ClockCheck.lastOnline(params));
        assertFalse(ClockCheck.isBlocked(params));
    }

    @Test
    public void theServerTimeComesFromTheBodyElseTheDateHeader() {
        // The body is parsed after trimming whitespace. A zero or non-numeric body falls back to
        // the second argument, and a null body with a zero fallback gives null.
        assertEquals(Long.valueOf(42), ClockCheck.serverTime(" 42\n", 7));
        assertEquals(Long.valueOf(7), ClockCheck.serverTime("0", 7));
        assertEquals(Long.valueOf(7), ClockCheck.serverTime("noon", 7));
        assertNull(ClockCheck.serverTime(null, 0));
    }
}
