package mz.betainteractive.utilities;

/**
 * A day in the Ethiopian (Ethiopic, Amete Mihret) calendar: twelve months of 30 days, then the
 * thirteenth month Pagume of 5 days, or of 6 in the years {@code y} with {@code y % 4 == 3}.
 * 1 Meskerem falls on 11 September of the Gregorian calendar, or on 12 September in the year
 * before a Gregorian leap year.
 *
 * <p>Made by {@link DateUtil#toEthiopianDate}. Both calendars are converted through the Julian
 * day number, in integer arithmetic (no {@code java.time}, which older Android lacks), so the
 * conversion holds for every year, not only for a table of years.
 */
public final class EthiopianDate {

    /**
     * Julian day number of 1 Meskerem of year 0, where the four-year cycles start. 1 Meskerem of
     * year 1 is 365 days later (JDN 1724221, 29 August 8 of the Julian calendar).
     */
    private static final long EPOCH = 1723856;

    public final int year;
    /** 1 (Meskerem) to 13 (Pagume). */
    public final int month;
    /** 1 to 30; 1 to 5, or 6 in a leap year, in Pagume. */
    public final int day;

    EthiopianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** The Ethiopian date of a Gregorian day ({@code month} 1-12). */
    static EthiopianDate fromGregorian(int year, int month, int day) {
        long fromEpoch = gregorianToJdn(year, month, day) - EPOCH;
        // Cycles of 1461 days, each ending with the leap year: its last day (r == 1460) is
        // Pagume 6 of the cycle's fourth year, not the first day of a fifth.
        long cycles = Math.floorDiv(fromEpoch, 1461);
        int r = (int) Math.floorMod(fromEpoch, 1461);
        int dayOfYear = r % 365 + 365 * (r / 1460);
        int ethYear = (int) (4 * cycles + r / 365 - r / 1460);
        return new EthiopianDate(ethYear, dayOfYear / 30 + 1, dayOfYear % 30 + 1);
    }

    /** The Gregorian day of this date, as {year, month 1-12, day}. */
    int[] toGregorian() {
        long jdn = EPOCH + 365L * year + Math.floorDiv(year, 4) + 30L * (month - 1) + day - 1;
        return jdnToGregorian(jdn);
    }

    /** Julian day number of a proleptic Gregorian date (the Fliegel-Van Flandern formula). */
    private static long gregorianToJdn(int year, int month, int day) {
        int a = (14 - month) / 12;
        long y = year + 4800L - a;
        int m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    private static int[] jdnToGregorian(long jdn) {
        long a = jdn + 32044;
        long b = (4 * a + 3) / 146097;
        long c = a - 146097 * b / 4;
        long d = (4 * c + 3) / 1461;
        long e = c - 1461 * d / 4;
        long m = (5 * e + 2) / 153;
        int day = (int) (e - (153 * m + 2) / 5 + 1);
        int month = (int) (m + 3 - 12 * (m / 10));
        int year = (int) (100 * b + d - 4800 + m / 10);
        return new int[]{year, month, day};
    }
}
