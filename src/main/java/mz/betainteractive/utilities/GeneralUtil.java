package mz.betainteractive.utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Ages, day counts and ids. Days are the device's local calendar days, so a count or a sum is
 * not thrown out by a daylight-saving change or by the time of day a date carries.
 */
public final class GeneralUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private GeneralUtil() {}

    /** Completed years from {@code birth} to today. */
    public static int getAge(Date birth) {
        return getAge(birth, new Date());
    }

    /**
     * Completed years from {@code birth} to {@code at}: one less than the difference of the years
     * while the birthday has not yet come in {@code at}'s year. Someone born on 29 February turns
     * a year older on 1 March in the other years.
     */
    public static int getAge(Date birth, Date at) {
        Calendar b = calendar(birth);
        Calendar a = calendar(at);
        int age = a.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        int birthMonth = b.get(Calendar.MONTH);
        int atMonth = a.get(Calendar.MONTH);
        if (atMonth < birthMonth
                || (atMonth == birthMonth && a.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /** Local calendar days from {@code start}'s day to {@code end}'s day (negative when earlier). */
    public static long getAgeInDays(Date start, Date end) {
        return localDay(end) - localDay(start);
    }

    /** The same time of day, {@code days} local days later (earlier when negative). */
    public static Date getDateAdd(Date date, int days) {
        Calendar c = calendar(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** A new random (version 4) UUID in its usual 36-character form, for record ids. */
    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /** Days since 1970-01-01 of the local day the instant falls on. */
    private static long localDay(Date date) {
        long millis = date.getTime();
        return Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), DAY_MILLIS);
    }
}
