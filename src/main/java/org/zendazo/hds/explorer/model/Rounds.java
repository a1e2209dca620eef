/*
 * Picks the current round. Among rounds whose start day is not after the given moment's day, it
 * returns the one with the highest round number. The day values come from ClockCheck.day in the
 * given or default time zone.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.Box;

import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.zendazo.hds.explorer.main.clock.ClockCheck;

public final class Rounds {

    private Rounds() {
    }

    public static Round current(Collection<Round> rounds, Date datetime) {
        return current(rounds, datetime, TimeZone.getDefault());
    }

    public static Round current(Collection<Round> rounds, Date datetime, TimeZone timezone) {
        Round current = null;

        // A null collection or date gives null, as does an empty collection or one with no
        // eligible round.
        if (rounds == null || datetime == null) {
            return current;
        }

        long day = ClockCheck.day(datetime.getTime(), timezone);

        for (Round r : rounds) {

            // A round with no start date is always eligible, and endDate plays no part.
            if (r.startDate != null && ClockCheck.day(r.startDate.getTime(), timezone) > day) {
                continue;
            }

            // The strict comparison keeps the first of equal numbers. For example, if rounds 1 and
            // 2 have started and round 3 has not, the result is 2.
            if (current != null && r.roundNumber <= current.roundNumber) {
                continue;
            }

            current = r;

        }

        return current;
    }

    public static Round current(Box<Round> roundBox, Date datetime) {
        return current(roundBox.getAll(), datetime);
    }

    public static Round today(Box<Round> roundBox) {
        return current(roundBox, new Date());
    }
}
