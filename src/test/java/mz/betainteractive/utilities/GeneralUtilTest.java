package mz.betainteractive.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class GeneralUtilTest {

    private static Date at(String value) {
        return DateUtil.toDateYMDHMS(value);
    }

    @Test
    public void ageCountsOnlyBirthdaysReached() {
        Date birth = at("2000-06-15 12:00:00");
        assertEquals(23, GeneralUtil.getAge(birth, at("2024-06-14 23:59:59")));
        assertEquals(24, GeneralUtil.getAge(birth, at("2024-06-15 00:00:00")));
        // 29 February: a year older on 1 March in a common year
        Date leap = at("2004-02-29 00:00:00");
        assertEquals(18, GeneralUtil.getAge(leap, at("2023-02-28 00:00:00")));
        assertEquals(19, GeneralUtil.getAge(leap, at("2023-03-01 00:00:00")));
    }

    @Test
    public void daysAreCalendarDays() {
        // 100 days after the LMP is week 14, whatever the hour
        assertEquals(100, GeneralUtil.getAgeInDays(at("2024-01-01 00:00:00"), at("2024-04-10 23:00:00")));
        assertEquals(-1, GeneralUtil.getAgeInDays(at("2024-01-02 00:00:00"), at("2024-01-01 23:59:59")));
        assertEquals(at("2024-03-01 09:00:00"), GeneralUtil.getDateAdd(at("2024-02-28 09:00:00"), 2));
        assertEquals(at("2023-12-31 09:00:00"), GeneralUtil.getDateAdd(at("2024-01-01 09:00:00"), -1));
    }

    @Test
    public void uuidsAreNew() {
        String a = GeneralUtil.generateUUID();
        assertTrue(a.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"));
        assertNotEquals(a, GeneralUtil.generateUUID());
    }
}
