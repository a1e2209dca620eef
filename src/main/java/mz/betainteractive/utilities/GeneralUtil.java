package mz.betainteractive.utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Counting with dates for the screens and forms: ages in years and days, days added to a date,
 * and new record ids.
 */
public final class GeneralUtil {

    /**
     * Holds only static methods; no instances.
     */
    private GeneralUtil() {
    }

    /** Age in whole years today. */
    public static int getAge(Date dob) {
        return getAge(dob, new Date());
    }

    /**
     * Age in whole years at {@code at}: a year is only counted once its birthday has come, on the
     * local calendar. Someone born on 29 February turns a year older on 1 March in other years.
     */
    public static int getAge(Date dob, Date at) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(dob);
        Calendar now = Calendar.getInstance();
        now.setTime(at);
        // Takes the difference of the years, less one when the birthday has not yet come this
        // year. Example: born 29 Feb 2000, the age is 0 at 28 Feb 2001 and 1 at 1 Mar 2001.
        int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int birthMonth = birth.get(Calendar.MONTH);
        if (nowMonth < birthMonth
                || nowMonth == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            years--;
        }
        return years;
    }

    /**
     * Calendar days from {@code from} to {@code to}, negative when {@code to} is earlier. The
     * times of day are ignored, so a date at midnight and "now" on the same day give 0.
     */
    public static long getAgeInDays(Date from, Date to) {
        // Both days are counted in the device's time zone. The int difference is widened to long.
        return DateUtil.julianDay(to) - DateUtil.julianDay(from);
    }

    /** The date that many days later (earlier when negative), at the same local time of day. */
    public static Date getDateAdd(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_MONTH, not a count of milliseconds, so a daylight-saving change keeps the hour.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** A new random id for a collected record, in the same text form as the forms' instance ids. */
    public static String generateUUID() {
        // A random (version 4) UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }
}
