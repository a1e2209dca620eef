package org.zendazo.hds.explorer.server;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.zendazo.hds.explorer.main.clock.ClockCheck;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;

/**
 * Asks the server what time it is, for the clock check. Best effort: it returns
 * nothing rather than failing.
 *
 */
public final class ServerClock {

    /** Response header carrying the server's clock. */
    public static final String SERVER_TIME_HEADER = "X-HDS-Server-Time";

    private static final String TAG = "ServerClock";

    /**
     * A server reading together with the device time it arrived at.
     */
    public static final class Reading {
        /** The server's clock. */
        public final long serverMillis;
        /** The device clock at roughly the moment the server read its clock. */
        public final long deviceMillis;

        public Reading(long serverMillis, long deviceMillis) {
            this.serverMillis = serverMillis;
            this.deviceMillis = deviceMillis;
        }
    }

    private ServerClock() {}

    /**
     * Makes one small request (the login probe, authenticated when credentials are given) and
     * reads the server's clock from it. Returns null when the server is unreachable, answers
     * without a usable time, or fails the request.
     * Must not run on the main (UI) thread.
     */
    public static Reading read(Context context, String serverUrl, String username, String password) {
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(ServerAuthenticator.trimTrailingSlash(serverUrl) + "/api/login");
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setReadTimeout(8000);
            httpConnection.setConnectTimeout(8000);
            httpConnection.setDoInput(true);
            // Without both credentials the request goes unauthenticated; a rejected login still
            // carries the time headers, because the response code is not checked.
            if (username != null && password != null) {
                String basicAuth = "Basic " + Base64.encodeToString(
                        (username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                httpConnection.setRequestProperty("Authorization", basicAuth);
            }
            ServerAuthenticator.setDeviceHeaders(httpConnection, AndroidDeviceInfo.read(context));

            // The middle of the round trip is taken as the device time at which the server
            // stamped its clock.
            long deviceMillisBeforeRequest = System.currentTimeMillis();
            httpConnection.connect();
            int httpCode = httpConnection.getResponseCode();
            long deviceMillisAfterResponse = System.currentTimeMillis();
            // E.g. sent at 1000 and answered at 1400, the server time is matched to device time
            // 1200.
            long deviceMillis = deviceMillisBeforeRequest
                    + (deviceMillisAfterResponse - deviceMillisBeforeRequest) / 2;

            // The dedicated header is passed alongside the standard Date header; which one wins is
            // decided by ClockCheck.serverTime.
            Long serverMillis = ClockCheck.serverTime(
                    httpConnection.getHeaderField(SERVER_TIME_HEADER),
                    httpConnection.getDate());

            Log.d(TAG, url + " -> " + httpCode + ", server time " + serverMillis);
            return serverMillis == null ? null : new Reading(serverMillis, deviceMillis);
        } catch (Exception e) {
            Log.d(TAG, "no server time from " + serverUrl + ": " + e);
            return null;
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }
}
