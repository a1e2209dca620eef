/*
 * Checks VisitRoundCheck.outside. It compares the visit date with the round's start and end as
 * calendar days in the given zone, here UTC+2. A missing end, visit or round is never counted as
 * outside.
 */
package org.zendazo.hds.explorer.main.details;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.zendazo.hds.explorer.model.Round;

/** Whether a visit falls outside its round, compared in whole days of the tablet's zone. */
public class VisitRoundCheckTest {

    private static final TimeZone MAPUTO = TimeZone.getTimeZone("Africa/Maputo"); // UTC+2
    private static final long HOUR = 3_600_000L;
    // 2023-12-31T00:00:00Z
    private static final long DEC_31_UTC = 1_703_980_800_000L;

    @Test
    public void onlyADayBeforeTheStartOrAfterTheEndIsOutside() {
        Round round = new Round();
        round.startDate = new Date(DEC_31_UTC + 23 * HOUR);   // 1 January, 01:00 in Maputo
        round.endDate = new Date(DEC_31_UTC + 40 * HOUR);     // 1 January, 18:00

        // Each time is some hours after DEC_31_UTC, and local time adds 2. At 22.5 h the local
        // time is 00:30 on the start's day, and at 45 h it is 23:00 on the end's day, so both are
        // inside. At 21 h the local time falls the day before, and at 46 h it falls the day after.
        assertFalse(VisitRoundCheck.outside(new Date(DEC_31_UTC + 22 * HOUR + 30 * 60_000), round, MAPUTO));
        assertFalse(VisitRoundCheck.outside(new Date(DEC_31_UTC + 45 * HOUR), round, MAPUTO));
        assertTrue(VisitRoundCheck.outside(new Date(DEC_31_UTC + 21 * HOUR), round, MAPUTO));
        assertTrue(VisitRoundCheck.outside(new Date(DEC_31_UTC + 46 * HOUR), round, MAPUTO));

        round.endDate = null;
        assertFalse(VisitRoundCheck.outside(new Date(DEC_31_UTC + 400 * 24 * HOUR), round, MAPUTO));
        assertFalse(VisitRoundCheck.outside(null, round, MAPUTO));
        assertFalse(VisitRoundCheck.outside(new Date(0), null, MAPUTO));
    }
}
