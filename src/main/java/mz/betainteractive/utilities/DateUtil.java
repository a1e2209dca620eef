package mz.betainteractive.utilities;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Dates as the app stores and shows them.
 *
 * <p>Stored values are always Gregorian, in the device's time zone: a date is "yyyy-MM-dd", a
 * date and time "yyyy-MM-dd HH:mm:ss" and a timestamp "yyyy-MM-dd HH:mm:ss.SSS". The static
 * {@code formatGregorian*} and {@code toDate*} methods write and read those forms; a value that is
 * not exactly one of them (a missing digit, a day past the month's end) reads as null.
 *
 * <p>An instance formats for people in the calendar the site uses ({@link SupportedCalendar}):
 * the same shapes, with the Gregorian or the Ethiopian year, month and day.
 */
public final class DateUtil {

    /** The calendar dates are shown in. */
    public enum SupportedCalendar { GREGORIAN, ETHIOPIAN }

    private static final String YMD = "yyyy-MM-dd";
    private static final String PRECISE = "yyyy-MM-dd HH:mm:ss.SSS";

    // Exact shapes: SimpleDateFormat alone would take "2024-1-5" or "2024-01-05 10:00:00" as a
    // date, since it reads digits greedily and ignores trailing text.
    private static final Pattern YMD_SHAPE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern YMDHMS_SHAPE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final Pattern PRECISE_SHAPE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}");

    private final SupportedCalendar calendar;

    public DateUtil(SupportedCalendar calendar) {
        this.calendar = calendar;
    }

    /** The day, "yyyy-MM-dd" in this calendar; null for a null date. */
    public String formatYMD(Date date) {
        if (date == null) return null;
        int[] day = day(date);
        return String.format(Locale.US, "%04d-%02d-%02d", day[0], day[1], day[2]);
    }

    /** The day and time, "yyyy-MM-dd HH:mm:ss" in this calendar; null for a null date. */
    public String formatYMDHMS(Date date) {
        return formatYMDHMS(date, false);
    }

    /**
     * The day and time in this calendar; {@code underscored} puts underscores in place of the
     * space and colons ("yyyy-MM-dd_HH_mm_ss"), for use in file names. Null for a null date.
     */
    public String formatYMDHMS(Date date, boolean underscored) {
        if (date == null) return null;
        int[] day = day(date);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return String.format(Locale.US, underscored ? "%04d-%02d-%02d_%02d_%02d_%02d" : "%04d-%02d-%02d %02d:%02d:%02d",
                day[0], day[1], day[2],
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /** Year, month (from 1) and day of the date's local day in this calendar. */
    private int[] day(Date date) {
        if (calendar == SupportedCalendar.ETHIOPIAN) {
            EthiopianDate e = toEthiopianDate(date);
            return new int[]{e.year, e.month, e.day};
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    /** The stored form of a date: "yyyy-MM-dd"; null for a null date. */
    public static String formatGregorianYMD(Date date) {
        return date == null ? null : format(date, YMD);
    }

    /** The stored form of a timestamp: "yyyy-MM-dd HH:mm:ss.SSS"; null for a null date. */
    public static String formatGregorianPrecise(Date date) {
        return date == null ? null : format(date, PRECISE);
    }

    /** Reads a stored "yyyy-MM-dd" as the start of that day; null when it is not one. */
    public static Date toDateYMD(String value) {
        return parse(value, YMD_SHAPE, YMD);
    }

    /** Reads a stored "yyyy-MM-dd HH:mm:ss"; null when it is not one. */
    public static Date toDateYMDHMS(String value) {
        return parse(value, YMDHMS_SHAPE, "yyyy-MM-dd HH:mm:ss");
    }

    /** Reads a stored "yyyy-MM-dd HH:mm:ss.SSS"; null when it is not one. */
    public static Date toDatePrecise(String value) {
        return parse(value, PRECISE_SHAPE, PRECISE);
    }

    /** True when the text is a date in one of the three stored forms. */
    public static boolean isDate(String value) {
        return toDateYMD(value) != null || toDateYMDHMS(value) != null || toDatePrecise(value) != null;
    }

    /** The Ethiopian day of the date's local day. */
    public static EthiopianDate toEthiopianDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return EthiopianDate.fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The start (local midnight) of an Ethiopian day.
     *
     * @param month 1 (Meskerem) to 13 (Pagume)
     */
    public static Date ethiopianToDate(int year, int month, int day) {
        int[] g = new EthiopianDate(year, month, day).toGregorian();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(g[0], g[1] - 1, g[2]);
        return c.getTime();
    }

    private static String format(Date date, String pattern) {
        // A new formatter each time, as SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parse(String value, Pattern shape, String pattern) {
        if (value == null) return null;
        String text = value.trim();
        if (!shape.matcher(text).matches()) return null;
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Not lenient, so 2024-02-30 is refused instead of rolling over into March.
        f.setLenient(false);
        ParsePosition at = new ParsePosition(0);
        Date date = f.parse(text, at);
        return at.getErrorIndex() >= 0 ? null : date;
    }
}
