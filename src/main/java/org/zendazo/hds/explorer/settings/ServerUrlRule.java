package org.zendazo.hds.explorer.settings;

import android.content.Context;

import java.util.Locale;

import org.zendazo.hds.explorer.R;

/**
 * What counts as an acceptable server address.
 *
 * <p>HTTPS is required unless the build allows plain HTTP through
 * {@code server_cleartext_allowed}.</p>
 */
public final class ServerUrlRule {

    /** How an address was judged. */
    public enum Verdict { OK, EMPTY, NOT_A_URL, NOT_HTTPS }

    private ServerUrlRule() { }

    /** Whether this build allows plain HTTP addresses. */
    public static boolean isCleartextAllowed(Context context) {
        // A null context means cleartext is not allowed.
        return context != null && context.getResources().getBoolean(R.bool.server_cleartext_allowed);
    }

    public static Verdict check(Context context, String url) {
        return check(isCleartextAllowed(context), url);
    }

    public static Verdict check(boolean cleartextAllowed, String url) {
        final String value = url == null ? "" : url.trim();
        if (value.isEmpty()) return Verdict.EMPTY;

        final String lower = value.toLowerCase(Locale.ROOT);
        final boolean https = lower.startsWith("https://");
        final boolean http = lower.startsWith("http://");
        if (!https && !http) return Verdict.NOT_A_URL;

        /* A scheme with nothing after it, or with spaces in it, is not a server. */
        final String rest = value.substring(https ? 8 : 7);
        if (rest.isEmpty() || rest.startsWith("/") || rest.contains(" ")) return Verdict.NOT_A_URL;

        // Shape is checked before scheme, so a malformed http address reports NOT_A_URL, not
        // NOT_HTTPS.
        if (!https && !cleartextAllowed) return Verdict.NOT_HTTPS;
        return Verdict.OK;
    }

    /**
     * The string resource telling the user why {@code verdict} is not acceptable.
     *
     * <p>When cleartext is not allowed, an invalid address is answered with the HTTPS
     * requirement.</p>
     */
    public static int message(Verdict verdict, boolean cleartextAllowed) {
        if (verdict == Verdict.EMPTY) return R.string.error_field_required;
        // When cleartext is allowed, NOT_A_URL gives the invalid-address message. When it is not,
        // NOT_A_URL and NOT_HTTPS both give the HTTPS message.
        if (cleartextAllowed && verdict != Verdict.NOT_HTTPS) return R.string.setup_server_url_invalid_msg;
        return R.string.server_url_https_required_msg;
    }
}
