package org.zendazo.hds.explorer.widget;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.EthiopianDate;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;

/**
 * Calendar-aware date formatting. Dates are rendered in the Ethiopian calendar when
 * {@link Bootstrap#getSupportedCalendar()} says so, and with Gregorian formats otherwise.
 * All methods return null for a null date.
 */
public final class CalendarDates {

    private final boolean ethiopian;
    // Ethiopian month names; only set (and only used) when ethiopian is true.
    private final String[] months;

    public CalendarDates(boolean ethiopian, String[] months) {
        this.ethiopian = ethiopian;
        this.months = months;
    }

    /** The formatter for the calendar currently configured. */
    public static CalendarDates current(Context context) {
        // The calendar is read on each call, so a changed setting takes effect the next time a
        // formatter is built.
        boolean eth = Bootstrap.getSupportedCalendar() == DateUtil.SupportedCalendar.ETHIOPIAN;
        return new CalendarDates(eth,
                eth ? context.getResources().getStringArray(R.array.ethiopian_months_array) : null);
    }

    /** Day and month: Ethiopian, or Gregorian "d MMM" in the given locale. */
    public String shortDay(Date date, Locale locale) {
        if (date == null) return null;
        if (ethiopian) return dayAndMonth(date);
        return new SimpleDateFormat("d MMM", locale).format(date);
    }

    /** Day, month and year: Ethiopian, or the default medium date format. */
    public String day(Date date) {
        if (date == null) return null;
        if (ethiopian) return dayAndMonth(date) + " " + year(date);
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** Day, month, year and 24-hour time. */
    public String dayAndTime(Date date, Locale locale) {
        if (date == null) return null;
        if (ethiopian) return dayAndMonth(date) + " " + year(date) + ", " + time(date, locale);
        return new SimpleDateFormat("d MMM yyyy, HH:mm", locale).format(date);
    }

    /** Date and time: Ethiopian, or the default medium date and short time format. */
    public String dayAndTimeMedium(Date date) {
        if (date == null) return null;
        // The Ethiopian form ignores medium and short styles and uses the default locale for the
        // time.
        if (ethiopian) return dayAndTime(date, Locale.getDefault());
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /** The date form used in lists: Ethiopian day, or ISO "yyyy-MM-dd". */
    public String listDay(Date date) {
        if (date == null) return null;
        return ethiopian
                ? day(date)
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** The time alone when {@code instant} falls on the same day as {@code now}, otherwise the
     *  short day followed by the time. */
    public String timeOrDay(Date instant, Date now, Locale locale) {
        if (instant == null) return null;
        // Both calendars use the default time zone, so "same day" means the same local day.
        Calendar date = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        date.setTime(instant);
        current.setTime(now);
        // The year is compared as well as the day of year, so the same date in a different year is
        // not counted as today.
        if (date.get(Calendar.YEAR) == current.get(Calendar.YEAR)
                && date.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR)) {
            return time(instant, locale);
        }
        return shortDay(instant, locale) + ", " + time(instant, locale);
    }

    private String dayAndMonth(Date date) {
        EthiopianDate eth = DateUtil.toEthiopianDate(date);
        // Ethiopian months are numbered from one, so month 13 uses the thirteenth entry of the
        // array.
        return eth.day + " " + months[eth.month - 1];
    }

    private String year(Date date) {
        return String.valueOf(DateUtil.toEthiopianDate(date).year);
    }

    private static String time(Date date, Locale locale) {
        // The time is always in 24-hour form, whatever the locale prefers.
        return new SimpleDateFormat("HH:mm", locale).format(date);
    }
}
