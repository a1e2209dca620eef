/*
 * Tests GeneralUtil's age and day arithmetic: whole-year age turning over at midnight of the
 * birthday, a leap-day birthday in a common year, calendar-day counts that ignore the time of day,
 * and adding days across month and year ends.
 */
package mz.betainteractive.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class GeneralUtilTest {

    private static Date at(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Minutes are set to 0 and clear zeroes seconds and milliseconds, so each date falls on
        // the hour.
        cal.set(year, month - 1, day, hour, 0);
        return cal.getTime();
    }

    @Test
    public void ageGrowsOnTheBirthday() {
        Date dob = at(2000, 6, 15, 0);
        // One hour before the birthday the age is still 23.
        assertEquals(23, GeneralUtil.getAge(dob, at(2024, 6, 14, 23)));
        assertEquals(24, GeneralUtil.getAge(dob, at(2024, 6, 15, 0)));
        assertEquals(24, GeneralUtil.getAge(dob, at(2025, 6, 14, 12)));
        // Born on a leap day: a year older on 1 March of a common year.
        Date leap = at(2004, 2, 29, 0);
        assertEquals(18, GeneralUtil.getAge(leap, at(2023, 2, 28, 12)));
        assertEquals(19, GeneralUtil.getAge(leap, at(2023, 3, 1, 0)));
    }

    @Test
    public void daysCountCalendarDaysAndAddingCrossesMonthAndYear() {
        // January 31 + February 29 + March 31 + 9 = 100; the extra 8 hours add no day.
        assertEquals(100, GeneralUtil.getAgeInDays(at(2024, 1, 1, 0), at(2024, 4, 10, 8)));
        assertEquals(0, GeneralUtil.getAgeInDays(at(2024, 1, 1, 0), at(2024, 1, 1, 23)));
        // A start later than the end gives a negative count.
        assertEquals(-1, GeneralUtil.getAgeInDays(at(2024, 1, 2, 0), at(2024, 1, 1, 23)));
        assertEquals(at(2024, 1, 4, 0), GeneralUtil.getDateAdd(at(2023, 12, 28, 0), 7));
        // 2024 is a leap year, so the day before 1 March is 29 February.
        assertEquals(at(2024, 2, 29, 0), GeneralUtil.getDateAdd(at(2024, 3, 1, 0), -1));
    }
}
