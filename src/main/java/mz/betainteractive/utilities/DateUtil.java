package mz.betainteractive.utilities;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes dates in the forms' stored text, and shows them in the site's calendar.
 *
 * <p>The static members deal with the stored text, which is always Gregorian: a day
 * {@code yyyy-MM-dd}, a date-time {@code yyyy-MM-dd HH:mm:ss} and a timestamp
 * {@code yyyy-MM-dd HH:mm:ss.SSS}, in the device's time zone. They also convert between a
 * Gregorian day and an {@link EthiopianDate}. An instance formats a date for a person in one
 * {@link SupportedCalendar}: the same shapes, with the Ethiopian year, month and day when the
 * site uses that calendar.
 */
public final class DateUtil {

    /** The calendars a site can show its dates in, named by the server's calendar parameter. */
    public enum SupportedCalendar {
        GREGORIAN,
        ETHIOPIAN
    }

    private static final String YMD = "yyyy-MM-dd";
    private static final String YMDHMS = "yyyy-MM-dd HH:mm:ss";
    private static final String PRECISE = "yyyy-MM-dd HH:mm:ss.SSS";

    /** Julian day number of 1 Meskerem of year 1, the start of the Ethiopian era. */
    private static final int ETHIOPIAN_EPOCH = 1724221;

    private final SupportedCalendar calendar;

    public DateUtil(SupportedCalendar calendar) {
        this.calendar = calendar;
    }

    /** The day as {@code yyyy-MM-dd} in this calendar; null for null. */
    public String formatYMD(Date date) {
        if (date == null) return null;
        // Any calendar other than ETHIOPIAN, null included, gives the Gregorian text.
        if (calendar != SupportedCalendar.ETHIOPIAN) return format(YMD, date);
        return ethiopianDay(date, "%04d-%02d-%02d");
    }

    /** The day and time as {@code yyyy-MM-dd HH:mm:ss} in this calendar; null for null. */
    public String formatYMDHMS(Date date) {
        return formatYMDHMS(date, false);
    }

    /**
     * The day and time in this calendar; {@code compact} drops the separators
     * ({@code yyyyMMddHHmmss}), so the stamp can go into a file name. Null for null.
     */
    public String formatYMDHMS(Date date, boolean compact) {
        if (date == null) return null;
        // Without separators the stamp is fixed-width, so file names sort by time within one
        // calendar.
        if (calendar != SupportedCalendar.ETHIOPIAN) return format(compact ? "yyyyMMddHHmmss" : YMDHMS, date);
        // The time of day is the same in both calendars; only the day is converted.
        return ethiopianDay(date, compact ? "%04d%02d%02d" : "%04d-%02d-%02d")
                + format(compact ? "HHmmss" : " HH:mm:ss", date);
    }

    /** The stored text of a day answer, {@code yyyy-MM-dd}; null for null, which clears it. */
    public static String formatGregorianYMD(Date date) {
        return date == null ? null : format(YMD, date);
    }

    /** The stored text of a timestamp, {@code yyyy-MM-dd HH:mm:ss.SSS}; null for null. */
    public static String formatGregorianPrecise(Date date) {
        return date == null ? null : format(PRECISE, date);
    }

    /** A stored day, at local midnight; null when the text is not exactly {@code yyyy-MM-dd}. */
    public static Date toDateYMD(String text) {
        return parse(YMD, text);
    }

    /** A stored date-time; null when the text is not exactly {@code yyyy-MM-dd HH:mm:ss}. */
    public static Date toDateYMDHMS(String text) {
        return parse(YMDHMS, text);
    }

    /** A stored timestamp; null when the text is not exactly {@code yyyy-MM-dd HH:mm:ss.SSS}. */
    public static Date toDatePrecise(String text) {
        return parse(PRECISE, text);
    }

    /** Whether the text is a stored day, date-time or timestamp. */
    public static boolean isDate(String text) {
        // Each parse must read the whole text, so a day string matches only the day pattern, and
        // the same holds for the others.
        return toDateYMD(text) != null || toDateYMDHMS(text) != null || toDatePrecise(text) != null;
    }

    /** The Ethiopian date of the local day the date falls on. */
    public static EthiopianDate toEthiopianDate(Date date) {
        int jdn = julianDay(date);
        // 1461 days make four Ethiopian years; the offset 1463 puts each year's first day at the
        // start of a whole quotient. Plain division is enough for days of the era (year 1 on).
        int year = (4 * (jdn - ETHIOPIAN_EPOCH) + 1463) / 1461;
        // Example: JDN 2460200 gives year 2016, then month (2460200 - 2460200) / 30 + 1 = 1 and
        // day 1. That is 1 Meskerem 2016, or 12 September 2023. The day before, JDN 2460199, gives
        // year 2015, month 365 / 30 + 1 = 13 and day 6: Pagume 6 of a year with year % 4 == 3.
        int month = (jdn - ethiopianJulianDay(year, 1, 1)) / 30 + 1;
        int day = jdn - ethiopianJulianDay(year, month, 1) + 1;
        return new EthiopianDate(year, month, day);
    }

    /** Local midnight of the Gregorian day that is the given Ethiopian day. */
    public static Date ethiopianToDate(int year, int month, int day) {
        int jdn = ethiopianJulianDay(year, month, day);
        // Richards' inverse of the Gregorian day count below.
        int a = jdn + 32044;
        int b = (4 * a + 3) / 146097;
        int c = a - 146097 * b / 4;
        int d = (4 * c + 3) / 1461;
        int e = c - 1461 * d / 4;
        int m = (5 * e + 2) / 153;
        Calendar cal = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the result is local midnight and not the
        // current time of day.
        cal.clear();
        // The month comes out zero-based, as Calendar.MONTH expects. m counts from March, so m = 0
        // gives 2 (March), and m = 10 and 11 give January and February of the next year.
        cal.set(100 * b + d - 4800 + m / 10, m + 2 - 12 * (m / 10), e - (153 * m + 2) / 5 + 1);
        return cal.getTime();
    }

    /**
     * The Julian day number of the local day the date falls on. Days between two dates are the
     * difference of their numbers, whatever the time of day or a daylight-saving change between.
     */
    static int julianDay(Date date) {
        // The fields are read in the device's default time zone, so the same instant can fall on a
        // different day on a device set to another zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        // Counting years from March puts the leap day at the end of the counted year.
        int a = (14 - m) / 12;
        int yy = y + 4800 - a;
        int mm = m + 12 * a - 3;
        // Example: 12 September 2023 gives a = 0, yy = 6823 and mm = 6, so 12 + 184 + 2490395 +
        // 1705 - 68 + 17 - 32045 = 2460200.
        return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045;
    }

    private static int ethiopianJulianDay(int year, int month, int day) {
        // Every fourth year (year % 4 == 3) has a sixth day of Pagume, so floor(year / 4) leap
        // days come before the year starts.
        return ETHIOPIAN_EPOCH - 1 + 365 * (year - 1) + year / 4 + 30 * (month - 1) + day;
    }

    private String ethiopianDay(Date date, String pattern) {
        EthiopianDate e = toEthiopianDate(date);
        // Locale.US keeps the digits ASCII, the same as format().
        return String.format(Locale.US, pattern, e.year, e.month, e.day);
    }

    private static String format(String pattern, Date date) {
        // Locale.US keeps the digits ASCII whatever the device's language.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * A new formatter is made on every call, because SimpleDateFormat is not thread-safe and none
     * is shared. Parsing with a ParsePosition returns null instead of throwing.
     */
    private static Date parse(String pattern, String text) {
        if (text == null) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict parsing refuses a day such as 2023-02-30 instead of rolling it over into March.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // The whole text must be read: a date-time must not pass as a day with its time lost.
        return date != null && position.getIndex() == text.length() ? date : null;
    }
}
