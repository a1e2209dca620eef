/*
 * Checks the tablet clock against the server at sign-in, during and after syncs, and on request
 * from the blocked dialog, reporting each result in a dialog. Each check reads the server time on
 * a worker thread, then, on the main thread, lets ClockCheck judge and store the reading through
 * STORE and picks a dialog by verdict. Three static flags, guarded by the class lock, are shared
 * between checks: the sign-in latch, the offline round warning and a WARN owed while the calendar
 * was unknown. onSignedIn clears the first two for a new session, and refuseCollection reads only
 * the stored verdict, without touching the network.
 */
package org.zendazo.hds.explorer.main.clock;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.TimeZone;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Round;
import org.zendazo.hds.explorer.model.Rounds;
import org.zendazo.hds.explorer.server.ServerClock;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.explorer.widget.CalendarDates;
import org.zendazo.hds.explorer.widget.DialogFactory;

/**
 * Runs ClockCheck at sign-in and around syncs, shows the outcome, and refuses collection while
 * the last stored verdict is BLOCK.
 */
public final class ClockGuard {

    /**
     * Set by checkAtSignIn and cleared only by onSignedIn, so later calls in the same session
     * start no check.
     */
    private static boolean checkedAtSignIn;
    /**
     * Set once the out-of-round warning has been shown, so repeated offline sign-in checks show it
     * once per session.
     */
    private static boolean offlineWarned;

    /**
     * Set when a WARN reading could not be reported because the calendar was not known yet; taken
     * by the next reported check.
     */
    private static boolean warningOwed;

    /**
     * Keeps ClockCheck's last reading in application parameters: writes go through
     * TabletSetup.setParam, and reads query the ApplicationParam box by the same key.
     */
    private static final ClockCheck.Store STORE = new ClockCheck.Store() {
        @Override
        public void put(String param, @Nullable String value) {
            TabletSetup.setParam(param, value);
        }

        @Override
        @Nullable
        public String get(String param) {
            return Queries.getApplicationParamValue(ObjectBoxDatabase.get().boxFor(ApplicationParam.class), param);
        }
    };

    private ClockGuard() {
    }

    /** Allows the sign-in check and the offline round warning again. */
    public static synchronized void onSignedIn() {
        checkedAtSignIn = false;
        offlineWarned = false;
    }

    /** Once per sign-in. */
    public static void checkAtSignIn(Activity activity) {
        // The test and the set happen under one lock, so two concurrent calls start a single
        // check; the network call itself runs outside the lock.
        synchronized (ClockGuard.class) {
            if (checkedAtSignIn) return;
            checkedAtSignIn = true;
        }
        // checkOnceOnly true sends a failed reading to onOffline instead of staying silent.
        check(activity, true, false, false);
    }

    /** Checks during a sync. */
    public static void checkAtSync(Activity activity) {
        check(activity, false, false, false);
    }

    /**
     * After a sync: stays quiet when the verdict is unchanged and no warning is owed.
     */
    public static void checkAfterSync(Activity activity) {
        // consumePending true enables the unchanged-verdict suppression in check.
        check(activity, false, false, true);
    }

    /**
     * Shows the blocked dialog and returns true when the last stored verdict is BLOCK.
     */
    public static boolean refuseCollection(Context context, Runnable onDismissed) {
        // Uses only the stored reading: null, meaning none stored or one that no longer parses,
        // lets collection go ahead.
        ClockCheck.Online last = ClockCheck.lastOnline(STORE);
        if (last == null || last.verdict != ClockCheck.Verdict.BLOCK) return false;

        DialogFactory.createMessageYN(context,
                context.getString(R.string.clock_blocked_title_lbl),
                blockedMessage(context, last),
                context.getString(R.string.clock_check_again_bt_lbl),
                context.getString(R.string.clock_close_bt_lbl),
                new DialogFactory.OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        if (onDismissed != null) onDismissed.run();
                        // A new check needs an Activity for its dialogs; manual true makes an OK
                        // or offline result visible too.
                        if (context instanceof Activity)
                            check((Activity) context, false, true, /*consumePending=*/false);
                    }
                    @Override
                    public void onNoClicked() {
                        if (onDismissed != null) onDismissed.run();
                    }
                }).show();
        return true;
    }

    private static void check(Activity activity, boolean checkOnceOnly, boolean manual, boolean consumePending) {
        // Server address and credentials are read on the calling thread before the worker starts,
        // and the worker uses these captured values.
        Context app    = activity.getApplicationContext();
        String baseUrl = TabletSetup.getServerUrl();
        String user    = UserSession.getUsername();
        String pass    = UserSession.getPassword();
        Handler main   = new Handler(Looper.getMainLooper());

        // The network read runs off the main thread; its outcome is posted to the main looper
        // because the dialogs must be shown there.
        new Thread(() -> {
            ServerClock.Reading reading = ServerClock.read(app, baseUrl, user, pass);

            main.post(() -> {
                if (reading == null) {
                    // A failed reading shows the round warning at sign-in and an offline message
                    // on a manual check; sync checks stay silent.
                    if (checkOnceOnly)  onOffline(activity);
                    else if (manual)    show(activity, activity.getString(R.string.clock_check_title_lbl), activity.getString(R.string.clock_check_offline_msg_lbl));
                    return; // no connection: the stored verdict stands
                }

                // A reading that cannot be reported yet is owed to a later check.
                if (!ClockCheck.canSayNow(ClockCheck.compare(reading.deviceMillis, reading.serverMillis),
                                          Bootstrap.isCalendarKnown())) {
                    // A WARN while the calendar is unknown is neither stored nor shown; the flag
                    // only makes the next reported check bypass the unchanged-verdict suppression.
                    markWarningOwed();
                    return;
                }

                // Must be read before checkOnline overwrites the stored reading, or previous would
                // always equal current.
                ClockCheck.Online previous = ClockCheck.lastOnline(STORE);
                ClockCheck.Online current  = ClockCheck.checkOnline(reading.deviceMillis, reading.serverMillis,
                                                                    STORE);

                // Consumed by every check that gets this far, whether or not it ends up showing
                // anything.
                boolean warningOwed = takeWarningOwed();

                // After a sync, an unchanged verdict with nothing owed is not shown again.
                boolean alreadyReported = consumePending && !warningOwed && previous != null
                        && previous.verdict == current.verdict;
                // Example after a sync: previous WARN, current WARN and nothing owed means no
                // dialog; with a WARN owed, the same readings are shown.
                if (!alreadyReported) {
                    onOnline(activity, current, manual);
                    return;
                }
            });
        }, "clock-check").start();
    }

    private static synchronized void markWarningOwed() {
        warningOwed = true;
    }

    /** Read AND forgotten: the question is answered once, by whoever asks. */
    private static synchronized boolean takeWarningOwed() {
        boolean owed = warningOwed;
        warningOwed  = false;
        return owed;
    }

    /**
     * verboseWhenFine carries the manual flag, so an OK verdict is shown only when the user asked
     * for the check.
     */
    private static void onOnline(Activity activity, ClockCheck.Online online, boolean verboseWhenFine) {
        switch (online.verdict) {
            case BLOCK:
                show(activity,
                     activity.getString(R.string.clock_blocked_title_lbl),
                     blockedMessage(activity, online));
                break;

            case WARN:
                show(activity,
                     activity.getString(R.string.clock_warning_title_lbl),
                     activity.getString(R.string.clock_warning_msg_lbl,
                                        time(activity, online.deviceMillis),
                                        time(activity, online.serverMillis),
                                        minutes(online)));
                break;

            case OK:
            default:
                if (verboseWhenFine) {
                    show(activity, activity.getString(R.string.clock_check_title_lbl), activity.getString(R.string.clock_check_fine_msg_lbl));
                }
                break;
        }
    }

    private static void onOffline(Activity activity) {
        // Only the read is locked here; the flag is set further down, once the day is confirmed
        // outside the round, so an offline check inside the round leaves the warning available for
        // later.
        synchronized (ClockGuard.class) {
            if (offlineWarned) return;
        }

        Round round = currentRound();
        if (round == null) return;

        long now = System.currentTimeMillis();
        // Compared in whole days in the device's default time zone, using the device clock, since
        // no server time is available offline.
        if (!ClockCheck.outsideRound(now, round.startDate, round.endDate, TimeZone.getDefault())) return;

        synchronized (ClockGuard.class) {
            offlineWarned = true;
        }

        CalendarDates calendar = CalendarDates.current(activity);
        show(activity,
             activity.getString(R.string.clock_round_title_lbl),
             activity.getString(R.string.clock_round_msg_lbl,
                                calendar.day(new Date(now)),
                                round.roundNumber,
                                round.startDate == null ? "-" : calendar.day(round.startDate),
                                round.endDate   == null ? "-" : calendar.day(round.endDate)));
    }

    /**
     * The round today falls in, read with {@link Rounds#today}; null when there is none.
     */
    @Nullable
    static Round currentRound() {
        return Rounds.today(ObjectBoxDatabase.get().boxFor(Round.class));
    }

    private static String blockedMessage(Context context, ClockCheck.Online online) {
        return context.getString(R.string.clock_blocked_msg_lbl,
                                 time(context, online.deviceMillis),
                                 time(context, online.serverMillis));
    }

    private static String time(Context context, long millis) {
        return CalendarDates.current(context).dayAndTimeMedium(new Date(millis));
    }

    private static long minutes(ClockCheck.Online online) {
        // Integer division truncates: a device 25 minutes ahead gives 1,500,000 / 60,000 = 25, and
        // 90 seconds off gives 1.
        return Math.abs(online.differenceMillis()) / (60L * 1000L);
    }

    private static void show(Activity activity, String title, String message) {
        // The posted result may arrive after the activity has started closing; no dialog is
        // attached to it then.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        DialogFactory.createMessageInfo(activity, title, message).show();
    }
}
