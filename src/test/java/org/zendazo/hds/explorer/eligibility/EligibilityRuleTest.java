/*
 * Covers the eligibility groups of a cell: parse reads "sex min-max unit" groups split by ';',
 * format writes them back in canonical form, and problemOf names the first fault of a cell. admits
 * checks sex and an inclusive age at a visit date, using the date of birth where present and the
 * stated age in years otherwise. Day supplies the calendar arithmetic, which is checked against
 * java.time.
 */
package org.zendazo.hds.explorer.eligibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

/** Eligibility groups: how a cell is read and checked, and whom a group admits at a visit date. */
public class EligibilityRuleTest {

    @Test
    public void parsesTheGroupsOfACellAndSkipsBadOnes() {
        // Sex and unit are read without regard to case, spaces around ';' are dropped, and the
        // group that cannot be read is skipped rather than failing the cell.
        List<EligibilityRule> rules = EligibilityRule.parse("m 10-16 Years ; F 16- years;nonsense");

        assertEquals(2, rules.size());
        // Canonical form: upper-case sex, lower-case unit, groups joined by "; ", and an open
        // bound stays open, as in "16-".
        assertEquals("M 10-16 years; F 16- years", EligibilityRule.format(rules));
        assertTrue(EligibilityRule.parse(" ").isEmpty());
    }

    @Test
    public void problemOfNamesWhatIsWrongWithACell() {
        assertNull(EligibilityRule.problemOf(null));
        // An open minimum, as in "-20 days", is valid.
        assertNull(EligibilityRule.problemOf("M 10-16 years; F -20 days"));
        assertEquals(EligibilityRule.PROBLEM_MIN_ABOVE_MAX, EligibilityRule.problemOf("M 16-10 years"));
        // A group with neither bound is empty.
        assertEquals(EligibilityRule.PROBLEM_EMPTY, EligibilityRule.problemOf("ALL - years"));
        assertEquals(EligibilityRule.PROBLEM_SYNTAX, EligibilityRule.problemOf("M 10-16 yrs"));
        // A trailing ';' counts as syntax, even though parse tolerates stray text.
        assertEquals(EligibilityRule.PROBLEM_SYNTAX, EligibilityRule.problemOf("M 10-16 years;"));
        // The minimum 99999999999 lies above the maximum 1, yet the result is a syntax problem, so
        // the number is rejected before the bounds are compared; it is outside the int range.
        assertEquals(EligibilityRule.PROBLEM_SYNTAX, EligibilityRule.problemOf("M 99999999999-1 years"));
    }

    @Test
    public void admitsBySexAndInclusiveAgeInYears() {
        EligibilityRule rule = EligibilityRule.parse("M 10-16 years").get(0);
        MemberFacts boy = member("m", Day.of(2000, 6, 15));

        // Born 2000-06-15: on 2010-06-15 he is exactly 10 and admitted; a day earlier he is 9.
        assertTrue(rule.admits(boy, Day.of(2010, 6, 15)));
        assertFalse(rule.admits(boy, Day.of(2010, 6, 14)));
        // On 2017-06-14 he is still 16 in whole years, so the maximum is inclusive; the next day
        // he is 17 and out.
        assertTrue(rule.admits(boy, Day.of(2017, 6, 14)));
        assertFalse(rule.admits(boy, Day.of(2017, 6, 15)));
        assertFalse(rule.admits(member("F", Day.of(2000, 6, 15)), Day.of(2010, 6, 15)));
        // With no sex the rule fails, even though an unknown age alone would pass.
        assertFalse(rule.admits(member(null, null), Day.of(2010, 6, 15)));

        // no date of birth: the stated age counts, and an unknown age is not held against anyone
        MemberFacts stated = member("M", null);
        assertTrue(rule.admits(stated, Day.of(2010, 1, 1)));
        stated.statedAgeYears = 20;
        assertFalse(rule.admits(stated, Day.of(2010, 1, 1)));
    }

    @Test
    public void dayGroupsCountEveryDayAcrossLeapYears() {
        EligibilityRule newborn = EligibilityRule.parse("ALL 0-28 days").get(0);
        MemberFacts baby = member("F", Day.of(2024, 2, 1));

        // Born 2024-02-01: 2024-02-29 is day 28 of a leap February and admitted; 2024-03-01 is day
        // 29, and a date before birth is out.
        assertTrue(newborn.admits(baby, Day.of(2024, 2, 29)));
        assertFalse(newborn.admits(baby, Day.of(2024, 3, 1)));
        assertFalse(newborn.admits(baby, Day.of(2024, 1, 31)));

        MemberFacts noBirthDate = member("F", null);
        noBirthDate.statedAgeYears = 40;
        // With no date of birth a day group does not test the stated years: a stated age of 40
        // still passes.
        assertTrue(newborn.admits(noBirthDate, Day.of(2024, 3, 1)));
    }

    @Test
    public void dayArithmeticMatchesTheCalendar() {
        // 1900 is not a leap year; years 1 and -1 check the proleptic calendar before the common
        // era.
        int[][] dates = {{1970, 1, 1}, {2000, 2, 29}, {2023, 3, 1}, {1900, 3, 1}, {1, 1, 1}, {-1, 12, 31}};
        for (int[] d : dates) {
            assertEquals(LocalDate.of(d[0], d[1], d[2]).toEpochDay(), Day.of(d[0], d[1], d[2]).toEpochDay());
        }
        Day leapling = Day.of(2000, 2, 29);
        // Born on 29 February, a person is 0 on 2001-02-28 and turns 1 only on 2001-03-01.
        assertEquals(0, leapling.yearsUntil(Day.of(2001, 2, 28)));
        assertEquals(1, leapling.yearsUntil(Day.of(2001, 3, 1)));
        assertTrue(Day.of(2023, 12, 31).compareTo(Day.of(2024, 1, 1)) < 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMonthOutOfRangeIsNotADay() {
        Day.of(2024, 13, 1);
    }

    private static MemberFacts member(String gender, Day born) {
        // Stated age stays at its default, which the tests treat as unknown.
        MemberFacts member = new MemberFacts();
        member.gender = gender;
        member.dateOfBirth = born;
        return member;
    }
}
