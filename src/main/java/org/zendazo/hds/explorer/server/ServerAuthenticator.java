package org.zendazo.hds.explorer.server;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.zendazo.hds.explorer.BuildConfig;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;
import org.zendazo.hds.explorer.update.DeviceInfo;

/**
 * Validates a server URL + credentials against a remote HDS Explorer server by hitting its
 * `/api/login` endpoint, and classifies what can be said about it: a rejected password, a
 * lockout, a server too old for this build, one that simply is not an HDS
 * Explorer server, or no answer at all.
 *
 * <p>SYNC — runs the network call on the calling thread; must NOT be invoked from the main
 * (UI) thread.
 *
 */
public final class ServerAuthenticator {

    private static final String TAG = "ServerAuthenticator";

    /** Setup-replication opt-in header sent by the server. */
    static final String SYNC_DOWNLOADS_HEADER = "X-HDS-Sync-Downloads";

    private ServerAuthenticator() {}

    /**
     * Probe the server's `/api/login` endpoint. Only the HTTP status, the build in the body
     * and the Retry-After and sync-downloads headers are used.
     */
    public static ServerAuthResult authenticate(Context context, String serverUrl, String username, String password) {
        HttpURLConnection httpConnection = null;
        try {
            // NO_WRAP keeps the encoded credentials on one line, since a line break would break
            // the header.
            String basicAuth = "Basic " + Base64.encodeToString(
                    (username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

            // Trailing slashes are removed first so the path never becomes "//api/login".
            URL url = new URL(ServerAuthenticator.trimTrailingSlash(serverUrl) + "/api/login");
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setReadTimeout(20000);
            httpConnection.setConnectTimeout(15000);
            httpConnection.setDoInput(true);
            httpConnection.setRequestProperty("Authorization", basicAuth);
            setDeviceHeaders(httpConnection, AndroidDeviceInfo.read(context));
            httpConnection.connect();

            int httpCode = httpConnection.getResponseCode();
            String body = null;
            // The body is read only on 200, the only status whose body is classified.
            if (httpCode == HttpURLConnection.HTTP_OK) {
                body = readFirstLine(httpConnection.getInputStream());
            }
            Log.d(TAG, url + " -> " + httpCode + " " + body);

            // Headers are read after the response code, so they come from the same response the
            // status was taken from.
            return ServerAuthResult.fromResponse(httpCode, body, httpConnection.getHeaderField("Retry-After"), BuildConfig.MINIMUM_SUPPORTED_SERVER_VERSION_CODE)
                    .withSyncDownloads(httpConnection.getHeaderField(SYNC_DOWNLOADS_HEADER));

        } catch (MalformedURLException | IllegalArgumentException e) {
            Log.d(TAG, "not a valid server URL: " + serverUrl + ": " + e);
            return ServerAuthResult.malformedUrl();
        } catch (IOException e) {
            Log.d(TAG, "no response from " + serverUrl + ": " + e);
            return ServerAuthResult.unreachable();
        } finally {
            // Disconnect runs on every path, including the early returns from the catch blocks.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /** Adds this device's identification headers to the request. */
    static void setDeviceHeaders(URLConnection httpConnection, DeviceInfo device) {
        for (Map.Entry<String, String> header : device.headers().entrySet()) {
            httpConnection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /** Removes every trailing slash so the caller can append a fixed path. */
    public static String trimTrailingSlash(String serverUrl) {
        // A null URL becomes "", which then fails URL parsing and is reported as a malformed URL.
        if (serverUrl == null) {
            return "";
        }
        String result = serverUrl.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static String readFirstLine(InputStream stream) {
        try (Scanner scanner = new Scanner(stream, "UTF-8")) {
            // Only the first line is classified; an empty body gives "", which fromResponse treats
            // as a wrong URL.
            return scanner.hasNextLine() ? scanner.nextLine() : "";
        }
    }
}
