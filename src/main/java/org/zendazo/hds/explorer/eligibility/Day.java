/*
 * Holds a calendar date as year, month and day fields, with ordering, equality and yyyy-mm-dd
 * text, and derives day counts and completed years from it. of range-checks the month (1 to 12)
 * and the day (1 to 31) separately, not against each other. toEpochDay counts days from
 * 1970-01-01, and daysUntil subtracts two such counts.
 */
package org.zendazo.hds.explorer.eligibility;

import java.util.Locale;

/**
 * A calendar day, with no time of day or time zone.
 */
public final class Day implements Comparable<Day> {

    public final int year;
    public final int month;
    public final int day;

    private Day(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** @throws java.lang.IllegalArgumentException when the month or day is out of range */
    public static Day of(int year, int month, int day) {
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            throw new IllegalArgumentException("not a date: " + year + "-" + month + "-" + day);
        }
        return new Day(year, month, day);
    }

    /** The day counted from 1970-01-01. */
    public long toEpochDay() {
        long y = year;
        long m = month;
        // The count starts with 365 days per year before this year; the next line adds the leap
        // days among those earlier years.
        long total = 365 * y;
        if (y >= 0) {
            total += (y + 399) / 400 - (y + 99) / 100 + (y + 3) / 4;
        } else {
            total -= y / -400 - y / -100 + y / -4;
        }
        // This adds the days before month m as if February had 30 days, then the m > 2 branch
        // takes away 1, or 2 outside leap years. For March: 739/12 = 61, less 1 gives 60 in a leap
        // year or 59 otherwise.
        total += (367 * m - 362) / 12 + (day - 1);
        if (m > 2) {
            total--;
            if (!isLeapYear(year)) {
                total--;
            }
        }
        // Tracing 1970-01-01: 365*1970 + 5 - 20 + 493 = 719528, and January day 1 adds 0, so
        // subtracting 719528 gives 0.
        return total - 719528L;
    }

    public static boolean isLeapYear(int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    /** The whole years from this day to the other, counting a year only once its anniversary is reached. */
    public int yearsUntil(Day other) {
        int years = other.year - year;
        // The year count drops by one when the anniversary has not yet been reached. For example,
        // 2000-03-15 to 2010-03-14 gives 10 - 1 = 9.
        if (other.month < month || (other.month == month && other.day < day)) {
            years--;
        }
        return years;
    }

    public long daysUntil(Day other) {
        return other.toEpochDay() - toEpochDay();
    }

    @Override
    public int compareTo(Day other) {
        if (year != other.year) {
            return year < other.year ? -1 : 1;
        }
        if (month != other.month) {
            return month < other.month ? -1 : 1;
        }
        if (day != other.day) {
            return day < other.day ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Day && compareTo((Day) other) == 0;
    }

    @Override
    public int hashCode() {
        // Equal days have equal fields, so this stays consistent with equals; 372 is 12 * 31.
        return year * 372 + month * 31 + day;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the digits ASCII, and the year is zero-padded to four places.
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
    }
}
