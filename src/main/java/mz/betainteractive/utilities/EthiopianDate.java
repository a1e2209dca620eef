package mz.betainteractive.utilities;

/**
 * A day of the Ethiopian calendar: twelve months of 30 days and a thirteenth (Pagume) of 5, or 6
 * in the year before a Gregorian leap year. Made by {@link DateUtil#toEthiopianDate}; the screens
 * and form functions read its numbers to show a date or to count months back.
 */
public final class EthiopianDate {

    /** The year of the Ethiopian era (Amete Mihret), e.g. 2016 for most of 2023/24. */
    public final int year;

    /** The month, 1 (Meskerem) to 13 (Pagume). */
    public final int month;

    /** The day of the month, from 1. */
    public final int day;

    /**
     * Package-private, so only code in this package makes one, and its numbers come from
     * DateUtil's conversion.
     */
    EthiopianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
