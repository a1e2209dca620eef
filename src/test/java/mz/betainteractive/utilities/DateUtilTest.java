/*
 * Tests DateUtil's stored formats and its Ethiopian calendar conversion. Gregorian YMD, YMDHMS and
 * precise values must round-trip, and any other shape, longer ones included, must parse to null.
 * Known Ethiopian days, a decade of daily round-trips and Ethiopian formatting that keeps the time
 * of day are checked against dates built by the at and day helpers.
 */
package mz.betainteractive.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import mz.betainteractive.utilities.DateUtil.SupportedCalendar;

public class DateUtilTest {

    private static Date at(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar cal = Calendar.getInstance();
        // Without clear, fields not set below would keep the current time's values.
        cal.clear();
        // Calendar months start at 0, so month 3 is passed as 2, March.
        cal.set(year, month - 1, day, hour, minute, second);
        // set with six arguments leaves milliseconds alone, so they are set here, e.g. 250 for the
        // precise stamp.
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTime();
    }

    private static Date day(int year, int month, int day) {
        return at(year, month, day, 0, 0, 0, 0);
    }

    @Test
    public void storedFormsRoundTripAndOnlyTheirOwnShapeParses() {
        Date stamp = at(2024, 3, 5, 9, 30, 15, 250);
        assertEquals("2024-03-05", DateUtil.formatGregorianYMD(stamp));
        assertEquals("2024-03-05 09:30:15.250", DateUtil.formatGregorianPrecise(stamp));
        String dateTime = new DateUtil(SupportedCalendar.GREGORIAN).formatYMDHMS(stamp);
        assertEquals("2024-03-05 09:30:15", dateTime);

        assertEquals(day(2024, 3, 5), DateUtil.toDateYMD("2024-03-05"));
        assertEquals(at(2024, 3, 5, 9, 30, 15, 0), DateUtil.toDateYMDHMS(dateTime));
        assertEquals(stamp, DateUtil.toDatePrecise("2024-03-05 09:30:15.250"));

        // A longer stored value must not pass as a shorter one with its time lost.
        assertNull(DateUtil.toDateYMD(dateTime));
        assertNull(DateUtil.toDateYMDHMS("2024-03-05 09:30:15.250"));
        // 2023 is not a leap year, so 29 February is rejected instead of rolling over to 1 March.
        assertNull(DateUtil.toDateYMD("2023-02-29"));
        assertNull(DateUtil.toDateYMD(null));
        assertNull(DateUtil.formatGregorianYMD(null));
        // isDate accepts both the date-only and the precise shape.
        assertTrue(DateUtil.isDate("2023-01-01") && DateUtil.isDate("2023-01-01 10:00:00.000"));
        assertFalse(DateUtil.isDate("abc"));
    }

    @Test
    public void ethiopianDatesOfKnownDays() {
        // Ethiopian year 2016 begins on 12 September 2023.
        assertEthiopian(2016, 1, 1, day(2023, 9, 12));
        assertEthiopian(2000, 1, 1, day(2007, 9, 12));
        assertEthiopian(2016, 4, 28, day(2024, 1, 7));
        // 2015 is an Ethiopian leap year: Pagume has a sixth day just before the new year.
        assertEthiopian(2015, 13, 6, at(2023, 9, 11, 23, 59, 0, 0));

        // The reverse conversion returns midnight of the Gregorian day.
        assertEquals(day(2023, 9, 12), DateUtil.ethiopianToDate(2016, 1, 1));
        assertEquals(day(2024, 1, 7), DateUtil.ethiopianToDate(2016, 4, 28));
    }

    @Test
    public void ethiopianConversionRoundTripsEveryDayOfADecade() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day(2018, 1, 1));
        // Covers 1 January 2018 to 31 December 2028, so several Pagume sixth days are crossed.
        while (cal.get(Calendar.YEAR) < 2029) {
            // Built afresh each day: where a clock change skips midnight, the added day drifts an hour.
            Date date = day(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            EthiopianDate e = DateUtil.toEthiopianDate(date);
            // Months 1 to 12 have 30 days; the thirteenth, Pagume, has at most 6.
            assertTrue(e.month >= 1 && e.month <= 13 && e.day >= 1 && e.day <= (e.month == 13 ? 6 : 30));
            assertEquals(date, DateUtil.ethiopianToDate(e.year, e.month, e.day));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Test
    public void ethiopianSiteShowsTheEthiopianDayWithTheSameTime() {
        DateUtil ethiopian = new DateUtil(SupportedCalendar.ETHIOPIAN);
        Date date = at(2024, 1, 7, 14, 5, 9, 0);
        assertEquals("2016-04-28", ethiopian.formatYMD(date));
        assertEquals("2016-04-28 14:05:09", ethiopian.formatYMDHMS(date));
        // The true flag drops the separators, giving yyyyMMddHHmmss.
        assertEquals("20160428140509", ethiopian.formatYMDHMS(date, true));
        assertEquals("20240107140509", new DateUtil(SupportedCalendar.GREGORIAN).formatYMDHMS(date, true));
    }

    private static void assertEthiopian(int year, int month, int day, Date date) {
        EthiopianDate e = DateUtil.toEthiopianDate(date);
        assertEquals(year + "-" + month + "-" + day, e.year + "-" + e.month + "-" + e.day);
    }
}
