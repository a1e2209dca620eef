package org.zendazo.hds.explorer.main.hdsforms.migration;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import mz.betainteractive.utilities.DateUtil;

/**
 * Move date adjustment when the move falls on the same day as another date,
 * kept free of Android.
 */
public final class MoveDates {

    private MoveDates() {
    }

    /**
     * The move date, moved one day later when any of the given dates falls on
     * the same day as it.
     */
    public static Date firstDay(Date moveDate, Collection<Date> startsOnTheMoveDate) {

        if (moveDate == null) return null;

        if (startsOnTheMoveDate != null) {
            // At most one day is added: the loop stops at the first date on the same day, even if
            // another date falls on the new day.
            for (Date conflict : startsOnTheMoveDate) {
                if (conflict != null && sameDay(conflict, moveDate)) {
                    moveDate = addDays(moveDate, 1);
                    break;
                }
            }
        }

        return moveDate;
    }

    /** One day before {@link #firstDay}. */
    public static Date lastDay(Date moveDate, Collection<Date> startsOnTheMoveDate) {
        Date firstDay = firstDay(moveDate, startsOnTheMoveDate);
        return firstDay == null ? null : addDays(firstDay, -1);
    }

    private static boolean sameDay(Date a, Date b) {
        // The day is compared on the formatted year-month-day, so the time of day is ignored.
        return DateUtil.formatGregorianYMD(a).equals(DateUtil.formatGregorianYMD(b));
    }

    private static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add rolls over months and years, so 31 December plus one day gives 1 January.
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTime();
    }
}
