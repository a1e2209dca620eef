/*
 * Reports whether a visit date falls outside a round's dates, judged by ClockCheck in the given
 * zone; a null date or round gives false.
 */
package org.zendazo.hds.explorer.main.details;

import java.util.Date;
import java.util.TimeZone;

import org.zendazo.hds.explorer.main.clock.ClockCheck;
import org.zendazo.hds.explorer.model.Round;

public final class VisitRoundCheck {

    private VisitRoundCheck() {
    }

    public static boolean outside(Date visitDate, Round round, TimeZone zone) {
        return visitDate != null
                && round != null
                && ClockCheck.outsideRound(
                visitDate.getTime(), round.startDate, round.endDate, zone);
    }
}
