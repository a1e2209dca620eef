package mz.betainteractive.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilTest {

    private static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    private static String eth(Date date) {
        return new DateUtil(DateUtil.SupportedCalendar.ETHIOPIAN).formatYMD(date);
    }

    @Test
    public void storedFormsReadBackToTheSameText() {
        for (String ymd : new String[]{"2024-02-29", "1950-01-01"}) {
            assertEquals(ymd, DateUtil.formatGregorianYMD(DateUtil.toDateYMD(ymd)));
        }
        String precise = "2024-03-05 07:08:09.045";
        assertEquals(precise, DateUtil.formatGregorianPrecise(DateUtil.toDatePrecise(precise)));
        assertEquals("2024-03-05 07:08:09",
                new DateUtil(DateUtil.SupportedCalendar.GREGORIAN).formatYMDHMS(DateUtil.toDateYMDHMS("2024-03-05 07:08:09")));
    }

    @Test
    public void onlyExactStoredFormsAreDates() {
        assertNull(DateUtil.toDateYMD("2023-02-29"));
        assertNull(DateUtil.toDateYMD("2024-1-5"));
        assertNull(DateUtil.toDateYMD("2024-01-05 10:00:00"));
        assertNull(DateUtil.toDatePrecise("2024-01-05 10:00:00"));
        assertNull(DateUtil.toDateYMDHMS(null));
        assertTrue(DateUtil.isDate("2023-01-01"));
        assertTrue(DateUtil.isDate("2023-01-01 10:00:00.000"));
        assertFalse(DateUtil.isDate("abc"));
    }

    @Test
    public void ethiopianDatesOfKnownDays() {
        assertEquals("2000-01-01", eth(day(2007, 9, 12)));   // the Ethiopian millennium
        assertEquals("2015-13-06", eth(day(2023, 9, 11)));   // Pagume 6 of a leap year
        assertEquals("2016-01-01", eth(day(2023, 9, 12)));   // new year after a leap year
        assertEquals("2017-01-01", eth(day(2024, 9, 11)));
        assertEquals("2017-05-11", eth(day(2025, 1, 19)));   // Timket, 11 Tir
        assertEquals("2017-01-01 08:30:00", new DateUtil(DateUtil.SupportedCalendar.ETHIOPIAN)
                .formatYMDHMS(DateUtil.toDateYMDHMS("2024-09-11 08:30:00")));
        assertEquals(day(2025, 1, 19), DateUtil.ethiopianToDate(2017, 5, 11));
        assertEquals(day(2023, 9, 11), DateUtil.ethiopianToDate(2015, 13, 6));
    }

    @Test
    public void ethiopianConversionRoundTripsDayByDay() {
        EthiopianDate previous = null;
        for (int i = 0; i < 200 * 366; i++) {
            Date date = day(1900, 1, 1 + i);
            EthiopianDate e = DateUtil.toEthiopianDate(date);
            assertEquals(date, DateUtil.ethiopianToDate(e.year, e.month, e.day));
            if (previous != null && e.day == 1) {
                // a month ends after 30 days, Pagume after 5, or 6 before the year (y % 4 == 0)
                int last = previous.month < 13 ? 30 : (e.year % 4 == 0 ? 6 : 5);
                assertEquals(date.toString(), last, previous.day);
            }
            previous = e;
        }
    }
}
