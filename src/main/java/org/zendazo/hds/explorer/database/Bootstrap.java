package org.zendazo.hds.explorer.database;

import android.content.Context;

import java.io.File;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.User;

/**
 * Readies the app on an open store: makes the folders the forms are kept in and reads the
 * site's calendar. Also holds who is signed in, for the screens that act in that worker's name.
 */
public class Bootstrap {

    /** The parameter naming the calendar dates are shown in, "gregorian" or "ethiopian". */
    static final String CALENDAR_PARAM = "hds.explorer.calendar";

    /**
     * Null until the server's calendar parameter names a known calendar; read through
     * getSupportedCalendar so callers never see null.
     */
    private static volatile DateUtil.SupportedCalendar calendar;
    private static volatile User currentUser;

    private final Context context;

    public Bootstrap(Context context) {
        this.context = context;
    }

    /**
     * Makes the folders and reads the calendar; run at start, and again once a download may
     * have brought the calendar. A store that fails here throws a DbException.
     */
    public void init() {
        // Folders that already exist are left as they are, so running init again is harmless.
        new File(getInstancesPath(context)).mkdirs();
        new File(getFormsPath(context)).mkdirs();

        String named = Queries.getApplicationParamValue(ObjectBoxDatabase.get().boxFor(ApplicationParam.class), CALENDAR_PARAM);
        // Cleared before the match, so a parameter that was removed or names no known calendar
        // leaves isCalendarKnown false instead of keeping the previous calendar.
        calendar = null;
        for (DateUtil.SupportedCalendar candidate : DateUtil.SupportedCalendar.values()) {
            // Matched ignoring letter case and surrounding spaces, so " Ethiopian " names
            // ETHIOPIAN; a missing parameter matches no calendar.
            if (candidate.name().equalsIgnoreCase(named == null ? "" : named.trim())) calendar = candidate;
        }
    }

    /** The folder of the answer files, ending with a separator. */
    public static String getInstancesPath(Context context) {
        return StoreRecovery.instancesDir(context.getFilesDir()).getPath() + File.separator;
    }

    /** The folder of the downloaded form definitions, ending with a separator. */
    public static String getFormsPath(Context context) {
        return new File(context.getFilesDir(), "forms").getPath() + File.separator;
    }

    /** Whether the server has said which calendar the site uses. */
    public static boolean isCalendarKnown() {
        return calendar != null;
    }

    /** The site's calendar; Gregorian until the server says otherwise. */
    public static DateUtil.SupportedCalendar getSupportedCalendar() {
        // Read once, so a concurrent init that clears the field cannot change it between the null
        // check and the return.
        DateUtil.SupportedCalendar known = calendar;
        return known == null ? DateUtil.SupportedCalendar.GREGORIAN : known;
    }

    /** Dates written in the site's calendar. */
    public static DateUtil getDateUtil() {
        return new DateUtil(getSupportedCalendar());
    }

    /** The worker signed in on this tablet, or null. */
    public static User getCurrentUser() {
        return currentUser;
    }

    /** Set at sign-in with the worker whose password was checked, and to null at sign-out. */
    public static void setCurrentUser(User user) {
        currentUser = user;
    }
}
