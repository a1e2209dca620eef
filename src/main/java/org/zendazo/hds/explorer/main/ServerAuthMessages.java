package org.zendazo.hds.explorer.main;

import android.app.Activity;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.server.ServerAuthResult;
import org.zendazo.hds.explorer.widget.DialogFactory;

/**
 * Tells the field worker, in a dialog, why the server did not accept a sign-in.
 */
public final class ServerAuthMessages {

    private ServerAuthMessages() { }

    /** Shows the message for a result that is not OK. */
    public static void show(Activity activity, ServerAuthResult result) {
        // A finishing activity can no longer host a dialog, so the message is dropped.
        if (activity.isFinishing()) return;
        DialogFactory.createMessageInfo(activity, activity.getString(R.string.server_auth_failed_title_lbl),
                message(activity, result)).show();
    }

    private static String message(Activity activity, ServerAuthResult result) {
        switch (result.status) {
            case WRONG_CREDENTIALS:
                return activity.getString(R.string.server_auth_wrong_credentials_msg);
            case TOO_MANY_ATTEMPTS:
                // The minutes both pick the plural form and fill in the number, e.g. 1 gives the
                // singular text.
                return activity.getResources().getQuantityString(R.plurals.server_auth_too_many_attempts_msg,
                        result.retryAfterMinutes, result.retryAfterMinutes);
            case FORBIDDEN:
                return activity.getString(R.string.server_auth_forbidden_msg);
            case WRONG_URL:
                return activity.getString(R.string.server_auth_wrong_url_msg);
            case UNREACHABLE:
                return activity.getString(R.string.server_auth_unreachable_msg);
            case UNSUPPORTED_VERSION:
                // The version is missing when an old server answered without one.
                return activity.getString(R.string.server_auth_unsupported_version_msg,
                        result.serverVersion == null ? "?" : result.serverVersion);
            // Every other status lands here and shows the HTTP code the server answered with.
            default:
                return activity.getString(R.string.server_auth_server_error_msg, result.httpCode);
        }
    }
}
