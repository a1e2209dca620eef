package org.zendazo.hds.forms.model.utilities;

import java.util.Date;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.forms.model.enums.ColumnType;

/**
 * Single source for presenting a stored date/time to a human in a given calendar.
 *
 * <p>{@link #of} makes the displayed string a pure function of just {@code (type, stored value,
 * calendar)}. An unparseable value degrades to the raw stored string.
 */
public final class DisplayDates {

    private DisplayDates() {}

    public static boolean isDate(ColumnType t) {
        return t == ColumnType.DATE || t == ColumnType.DATETIME || isTimestamp(t);
    }

    private static boolean isTimestamp(ColumnType t) {
        return t == ColumnType.TIMESTAMP
                || t == ColumnType.START_TIMESTAMP
                || t == ColumnType.END_TIMESTAMP;
    }

    /**
     * The user-facing rendering of a stored date/time. DATE values are formatted as a date only;
     * the other date types are formatted with their time component.
     *
     * @param calendar the display calendar for this value; null means Gregorian
     * @return the converted string, or the original when it is not a date, is unparseable or null
     */
    public static String of(ColumnType type, String stored, DateUtil.SupportedCalendar calendar) {
        // A null stored value or a non-date type returns the input untouched, so callers can pass
        // every column through here.
        if (stored == null || !isDate(type)) return stored;
        DateUtil util = new DateUtil(calendar == null ? DateUtil.SupportedCalendar.GREGORIAN : calendar);
        String converted = null;
        if (type == ColumnType.DATE) {
            Date d = DateUtil.toDateYMD(stored);
            if (d != null) converted = util.formatYMD(d);
        } else {
            // Timestamp types try the precise parse first; DATETIME goes straight to the
            // second-resolution parse, which is also the fallback when the precise one fails.
            Date dt = isTimestamp(type) ? DateUtil.toDatePrecise(stored) : null;
            if (dt == null) dt = DateUtil.toDateYMDHMS(stored);
            if (dt != null) converted = util.formatYMDHMS(dt);
        }
        // Falling back to the stored text means a value in an unexpected format is still shown
        // rather than blanked.
        return converted != null ? converted : stored;
    }
}
