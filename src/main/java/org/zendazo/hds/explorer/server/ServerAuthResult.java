package org.zendazo.hds.explorer.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Result of one login attempt against an HDS Explorer server. Immutable.
 *
 */
public final class ServerAuthResult {

    public enum Status {
        OK,                  // credentials valid, supported server version
        WRONG_CREDENTIALS,   // 401 — the username/password pair was rejected
        TOO_MANY_ATTEMPTS,   // 429 — honour retryAfterMinutes
        FORBIDDEN,           // 403
        WRONG_URL,           // not an HDS Explorer server (404, malformed URL, unexpected body)
        SERVER_ERROR,        // any other HTTP error
        UNREACHABLE,         // no HTTP response at all
        UNSUPPORTED_VERSION  // the server answered, but its version is older than this build supports
    }

    /**
     * Group 2 is the build number, e.g. "2.2.0 build 17" gives 17; one optional trailing token
     * after it is allowed.
     */
    private static final Pattern VERSION_WITH_BUILD = Pattern.compile("^[0-9]+(\\.[0-9]+)*\\sbuild\\s([0-9]+)(?:\\s\\S+)?$");
    /**
     * Matches a bare version such as "2.1.0" or the literal "OK", the answers of an older login
     * endpoint.
     */
    private static final Pattern LEGACY_BODY = Pattern.compile("^([0-9]+(\\.[0-9]+)*|OK)$");

    public final Status status;

    /** Trimmed body of the server's `/api/login` response, e.g. "2.2.0 build 17". Set when the body carries a build number. */
    public final String serverVersion;

    /** Parsed build number from {@link #serverVersion}; null if not HDS Explorer format. */
    public final Integer serverVersionCode;

    /** The HTTP status code from the `/api/login` response. 0 when no response was received. */
    public final int httpCode;

    /** Whether the server opted this device into receiving downloads, per the `X-HDS-Sync-Downloads` header. null when absent or blank. */
    public final Boolean syncDownloads;

    /** Minutes the server asked us to back off, from `Retry-After`. Set when status == TOO_MANY_ATTEMPTS, otherwise 0. */
    public final int retryAfterMinutes;

    private ServerAuthResult(Status status, String serverVersion, Integer serverVersionCode, int httpCode) {
        this(status, serverVersion, serverVersionCode, httpCode, 0);
    }

    private ServerAuthResult(Status status, String serverVersion, Integer serverVersionCode, int httpCode, int retryAfterMinutes) {
        this(status, serverVersion, serverVersionCode, httpCode, retryAfterMinutes, null);
    }

    /**
     * Every other constructor funnels here; only withSyncDownloads passes a non-null
     * syncDownloads.
     */
    private ServerAuthResult(Status status, String serverVersion, Integer serverVersionCode, int httpCode, int retryAfterMinutes, Boolean syncDownloads) {
        this.syncDownloads = syncDownloads;
        this.retryAfterMinutes = retryAfterMinutes;
        this.status = status;
        this.serverVersion = serverVersion;
        this.serverVersionCode = serverVersionCode;
        this.httpCode = httpCode;
    }

    public boolean isOk() {
        return status == Status.OK;
    }

    /**
     * True when the login succeeded and the server explicitly declined setup replication.
     * A server that sent no opt-in header does not refuse.
     */
    public boolean refusesSetup() {
        return isOk() && Boolean.FALSE.equals(syncDownloads);
    }

    /**
     * This result with the server's setup-replication opt-in read from {@code headerValue}
     * (the raw "yes"/"no" header value, or null when the server did not send one).
     */
    public ServerAuthResult withSyncDownloads(String headerValue) {
        // Blank or missing header gives null (no opinion); any value other than "yes",
        // case-insensitive, counts as a refusal.
        Boolean opted = headerValue == null || headerValue.trim().isEmpty()
                ? null
                : "yes".equalsIgnoreCase(headerValue.trim());
        return new ServerAuthResult(status, serverVersion, serverVersionCode, httpCode, retryAfterMinutes, opted);
    }

    public static ServerAuthResult unreachable() {
        return new ServerAuthResult(Status.UNREACHABLE, null, null, 0);
    }

    public static ServerAuthResult malformedUrl() {
        return new ServerAuthResult(Status.WRONG_URL, null, null, 0);
    }

    /** Classify a `/api/login` response with no `Retry-After` header. */
    public static ServerAuthResult fromResponse(int httpCode, String body, int minimumVersionCode) {
        return fromResponse(httpCode, body, null, minimumVersionCode);
    }

    /** Classify a `/api/login` response. `retryAfter` is the raw `Retry-After` header value, read only when {@code httpCode} is 429. */
    public static ServerAuthResult fromResponse(int httpCode, String body, String retryAfter, int minimumVersionCode) {
        // 429 is checked first so that only this status reads Retry-After; the body is never
        // parsed for non-200 codes.
        if (httpCode == 429) {
            return new ServerAuthResult(Status.TOO_MANY_ATTEMPTS, null, null, httpCode, minutes(retryAfter));
        }
        if (httpCode == 401) {
            return new ServerAuthResult(Status.WRONG_CREDENTIALS, null, null, httpCode);
        }
        if (httpCode == 403) {
            return new ServerAuthResult(Status.FORBIDDEN, null, null, httpCode);
        }
        if (httpCode == 404) {
            return new ServerAuthResult(Status.WRONG_URL, null, null, httpCode);
        }
        if (httpCode != 200) {
            return new ServerAuthResult(Status.SERVER_ERROR, null, null, httpCode);
        }

        // HTTP 200: an HDS Explorer server answers "<version> build <code>"; an older
        // authentication endpoint answers with a bare token, e.g. "2.1.0" or "OK".
        String version = body == null ? "" : body.trim();
        Integer versionCode = parseBuildNumber(version);
        // A build below minimumVersionCode is still reported with its version and code, so the
        // caller can show what the server runs.
        if (versionCode != null) {
            Status status = versionCode >= minimumVersionCode ? Status.OK : Status.UNSUPPORTED_VERSION;
            return new ServerAuthResult(status, version, versionCode, httpCode);
        }
        if (LEGACY_BODY.matcher(version).matches()) {
            // A plausible older release — the server cannot be used with this build.
            return new ServerAuthResult(Status.UNSUPPORTED_VERSION, null, null, httpCode);
        }
        // A 200 whose body is neither format, including an empty body, is taken as some other
        // server at that URL.
        return new ServerAuthResult(Status.WRONG_URL, null, null, httpCode);
    }

    /**
     * Converts the Retry-After seconds into whole minutes, rounded up and kept between
     * 1 and 1440. Defaults to one minute when the header is missing or unreadable.
     */
    static int minutes(String retryAfterSeconds) {
        if (retryAfterSeconds == null) {
            return 1;
        }
        try {
            long seconds = Long.parseLong(retryAfterSeconds.trim());
            // Rounds up, e.g. 61 seconds gives (61 + 59) / 60 = 2 minutes; 0 or negative becomes 1
            // and anything over a day becomes 1440.
            return (int) Math.max(1, Math.min(1440, (seconds + 59) / 60));
        } catch (RuntimeException noHeader) {
            return 1;
        }
    }

    /** Extracts the build number from a body such as "2.2.0 build 17"; null when it is not that format. */
    public static Integer parseBuildNumber(String version) {
        if (version == null) {
            return null;
        }
        Matcher matcher = VERSION_WITH_BUILD.matcher(version.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            // The pattern allows digits beyond int range, so parseInt can still fail and yields
            // null.
            return Integer.parseInt(matcher.group(2));
        } catch (NumberFormatException malformed) {
            return null;
        }
    }
}
