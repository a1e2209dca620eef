/*
 * Checks ServerAuthResult.fromResponse, which turns an HTTP status, the response body, an optional
 * wait value and the minimum supported build into a Status along with the parsed version fields. A
 * 200 answer signs in only if its body carries a build number at or above the minimum; the other
 * codes tested map to fixed statuses. withSyncDownloads adds the server's sync-download answer,
 * and refusesSetup reports whether that answer blocks setup.
 */
package org.zendazo.hds.explorer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How a sign-in answer of the server is classified. */
public class ServerAuthResultTest {

    @Test
    public void aBuildAtOrAboveTheMinimumSignsIn() {
        // The body is trimmed before it is kept, and 17 is read from after "build". 17 equals the
        // minimum, so the sign-in passes.
        ServerAuthResult ok = ServerAuthResult.fromResponse(200, " 2.2.0 build 17 \n", 17);
        assertTrue(ok.isOk());
        assertEquals("2.2.0 build 17", ok.serverVersion);
        assertEquals(Integer.valueOf(17), ok.serverVersionCode);

        // Text after the number is allowed, so 17 is still read, but it is below the minimum of
        // 18.
        ServerAuthResult old = ServerAuthResult.fromResponse(200, "2.2.0 build 17 beta", 18);
        assertEquals(ServerAuthResult.Status.UNSUPPORTED_VERSION, old.status);
        assertEquals(Integer.valueOf(17), old.serverVersionCode);
    }

    @Test
    public void otherAnswersAreClassifiedByCodeAndBody() {
        // A 200 answer without a build number is UNSUPPORTED_VERSION, while an HTML body or no
        // body at all gives WRONG_URL.
        assertEquals(ServerAuthResult.Status.UNSUPPORTED_VERSION, ServerAuthResult.fromResponse(200, "2.1.0", 1).status);
        assertEquals(ServerAuthResult.Status.UNSUPPORTED_VERSION, ServerAuthResult.fromResponse(200, "OK", 1).status);
        assertEquals(ServerAuthResult.Status.WRONG_URL, ServerAuthResult.fromResponse(200, "<html>", 1).status);
        assertEquals(ServerAuthResult.Status.WRONG_URL, ServerAuthResult.fromResponse(200, null, 1).status);
        // 401 gives WRONG_CREDENTIALS even when the body would have been a valid version.
        assertEquals(ServerAuthResult.Status.WRONG_CREDENTIALS, ServerAuthResult.fromResponse(401, "2.2.0 build 17", 1).status);
        assertEquals(ServerAuthResult.Status.FORBIDDEN, ServerAuthResult.fromResponse(403, null, 1).status);
        assertEquals(ServerAuthResult.Status.WRONG_URL, ServerAuthResult.fromResponse(404, null, 1).status);
        assertEquals(ServerAuthResult.Status.SERVER_ERROR, ServerAuthResult.fromResponse(500, null, 1).status);
        // A build number too large for an int parses to null rather than overflowing.
        assertNull(ServerAuthResult.parseBuildNumber("1.0 build 99999999999"));
    }

    @Test
    public void tooManyAttemptsWaitsWholeMinutesWithinADay() {
        // The wait is in seconds, rounded up to whole minutes, so 61 gives 2. A missing,
        // non-numeric or negative value falls back to 1, and 999999 is capped at 1440 minutes, one
        // day.
        assertEquals(2, ServerAuthResult.fromResponse(429, null, "61", 1).retryAfterMinutes);
        assertEquals(1, ServerAuthResult.fromResponse(429, null, null, 1).retryAfterMinutes);
        assertEquals(1, ServerAuthResult.fromResponse(429, null, "soon", 1).retryAfterMinutes);
        assertEquals(1, ServerAuthResult.fromResponse(429, null, "-5", 1).retryAfterMinutes);
        assertEquals(1440, ServerAuthResult.fromResponse(429, null, "999999", 1).retryAfterMinutes);
    }

    @Test
    public void onlyAnExplicitNoRefusesSetup() {
        ServerAuthResult ok = ServerAuthResult.fromResponse(200, "2.2.0 build 17", 1);
        // A missing answer and a padded upper-case YES both allow setup. Only "no" refuses it.
        assertFalse(ok.withSyncDownloads(null).refusesSetup());
        assertFalse(ok.withSyncDownloads(" YES ").refusesSetup());
        assertTrue(ok.withSyncDownloads("no").refusesSetup());
        // An unreachable result does not refuse setup, even when given "no".
        assertFalse(ServerAuthResult.unreachable().withSyncDownloads("no").refusesSetup());
    }
}
