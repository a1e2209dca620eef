package org.zendazo.hds.explorer.main;

import android.content.Context;

import org.mindrot.jbcrypt.BCrypt;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.User;

/**
 * The password check that gates an action: one rule, one way to ask, and one lockout.
 */
public final class PasswordPrompt {

    private PasswordPrompt() {}

    /**
     * Whether the password is the stored user's own. A null on either side - no user, no password -
     * refuses rather than matches.
     */
    public static boolean matches(User user, String entered) {
        if (user == null || user.password == null || entered == null) {
            return false;
        }
        try {
            // An entered password is checked against the stored bcrypt hash. A stored value that
            // is not a valid hash throws, which is caught below.
            return BCrypt.checkpw(entered, user.password);
        } catch (IllegalArgumentException bad) {
            return false;   // a stored password that is not a hash matches nothing
        }
    }

    /**
     * A check with the lockout in force: a wrong password is counted against the user, the right one
     * clears them - but only once not refused.
     *
     * The lockout is checked before the password, and a refused attempt is not counted.
     */
    public static Checked check(SignInAttempts lockout, User user, String entered) {
        if (user == null) {
            // With no user there is nothing to count a lockout against, so this is a plain
            // mismatch with no minutes.
            return new Checked(false, 0);
        }
        // A user still locked out is refused before the password is compared, and that attempt is
        // not counted as a failure.
        long remaining = lockout.millisRefused(user.username);
        if (remaining > 0) {
            return new Checked(false, SignInAttempts.minutes(remaining));
        }
        if (matches(user, entered)) {
            lockout.succeeded(user.username);
            return new Checked(true, 0);
        }
        // The failure is recorded first. A nonzero result means this failure started a lockout,
        // which is reported at once as minutes.
        long refused = lockout.failed(user.username);
        return new Checked(false, refused > 0 ? SignInAttempts.minutes(refused) : 0);
    }

    /**
     * The message to put behind a check that did not match: the lockout's, when there is one, else
     * the screen's own.
     */
    public static String refusalMessage(Context context, Checked checked, int wrongPasswordId) {
        // The lockout text takes priority whenever minutes remain. Otherwise the caller's own
        // wrong-password message is used.
        if (checked.isRefused()) {
            return context.getResources().getQuantityString(
                    R.plurals.signin_too_many_attempts_msg,
                    checked.refusedMinutes,
                    checked.refusedMinutes);
        }
        return context.getString(wrongPasswordId);
    }

    /** The outcome of a check: whether it matched, and the minutes of lockout left. */
    public static final class Checked {
        public final boolean matches;

        /**
         * Minutes left when there are any, else 0. Always 0 when it matches.
         */
        public final int refusedMinutes;

        Checked(boolean matches, int refusedMinutes) {
            this.matches = matches;
            this.refusedMinutes = refusedMinutes;
        }

        public boolean isRefused() {
            // A check that does not match but has 0 minutes is an ordinary wrong password, not a
            // refusal.
            return refusedMinutes > 0;
        }
    }
}
