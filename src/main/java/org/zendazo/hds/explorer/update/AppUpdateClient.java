package org.zendazo.hds.explorer.update;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.zendazo.hds.explorer.io.SyncRefusal;
import org.zendazo.hds.explorer.server.ServerAuthenticator;

/**
 * Checks for and downloads app updates from the server.
 */
public final class AppUpdateClient {

    private static final String TAG = "AppUpdateClient";

    /**
     * One client is shared by checks and downloads. The 30 s read timeout limits each stall
     * between reads, not the length of a whole APK download.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private AppUpdateClient() {}

    /**
     * Ask for the flavor build, or null on any failure.
     * @param serverUrl Server URL prefix.
     * @param username Basic-auth username.
     * @param password Basic-auth password.
     * @param info Device that will fetch it.
     */
    public static AppUpdateInfo fetch(String serverUrl,
                                      String username,
                                      String password,
                                      DeviceInfo info) {
        // Keeps only the info and drops any refusal, so it is null whenever check failed or the
        // response was not a 200.
        return check(serverUrl, username, password, info).info;
    }

    /**
     * Ask for the flavor build and whether this device may sync at all, or
     * null info on any failure.
     * @param serverUrl Server URL prefix.
     * @param username Basic-auth username.
     * @param password Basic-auth password.
     * @param info Device that will fetch it.
     */
    public static Answer check(String serverUrl,
                               String username,
                               String password,
                               DeviceInfo info) {
        // A malformed server URL makes the builder throw an IllegalArgumentException, which is
        // caught here like a network error. Any failure gives an Answer with no info and no
        // refusal, so a failed check never reports a refusal.
        try {
            Request request = appUpdateRequest(serverUrl, username, password, info);
            try (Response response = CLIENT.newCall(request).execute()) {
                // Headers are passed for every status and answer() decides which statuses count.
                // The body is read only on a 200.
                return answer(response.code(),
                        response.header("X-HDS-Sync-Refused"),
                        response.header("X-HDS-Min-Version-Code"),
                        response.code() == 200 && response.body() != null
                                ? response.body().string() : null,
                        info.flavor);
            }
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "app-update failed: " + e);
            return new Answer(null, null);
        }
    }

    /**
     * Build an {@link Answer} without any network.
     * @param code HTTP response code.
     * @param refusalHeader The refusal header value, if any.
     * @param minVersionCode The minimum app build code, if any.
     * @param body Raw response body, if any.
     * @param flavor The app flavor to read the body for.
     */
    static Answer answer(int code,
                         String refusalHeader,
                         String minVersionCode,
                         String body,
                         String flavor) {
        if (code != 200) {
            Log.d(TAG, "app-update -> " + code);
        }
        // Only a 200 or 204 response is read for a refusal.
        SyncRefusal refusal = (code == 200 || code == 204)
                ? SyncRefusal.of(refusalHeader, minVersionCode) : null;
        // Only a 200 can yield update info. A 204 can still carry a refusal, and any other status
        // gives both fields null.
        return new Answer(
                code == 200 ? AppUpdateInfo.parse(body, flavor) : null,
                refusal);
    }

    /**
     * Build the authenticated {@code GET /api/app-update}.
     * @param serverUrl Server URL prefix.
     * @param username Basic-auth username.
     * @param password Basic-auth password.
     * @param info Device that will fetch it.
     */
    static Request appUpdateRequest(String serverUrl,
                                    String username,
                                    String password,
                                    DeviceInfo info) {
        Request.Builder builder = new Request.Builder()
                .url(ServerAuthenticator.trimTrailingSlash(serverUrl) + "/api/app-update")
                .get();

        // Without a username no Authorization header is sent. A username with a null password is
        // sent with an empty password.
        if (username != null && !username.isEmpty()) {
            builder.header("Authorization",
                    Credentials.basic(username, password == null ? "" : password));
        }
        // Device headers are added after Authorization, and header() replaces existing values, so
        // a device header of the same name would win.
        for (Map.Entry<String, String> h : info.headers().entrySet()) {
            builder.header(h.getKey(), h.getValue());
        }
        return builder.build();
    }

    /**
     * Start downloading an APK; returns the call so it can be cancelled.
     * Credentials are only sent when the URL has the server's origin.
     *
     * @param info Fetched update info.
     * @param serverUrl The configured server URL.
     * @param username Basic-auth username.
     * @param password Basic-auth password.
     */
    public static Call newDownloadCall(AppUpdateInfo info,
                                       String serverUrl,
                                       String username,
                                       String password) {
        // The URL comes straight from the server's JSON. The builder throws if it cannot be
        // parsed.
        Request.Builder builder = new Request.Builder().url(info.url).get();
        // Credentials go only to the configured server's scheme, host and port, so an APK hosted
        // on another origin never receives them. Unlike the check, both username and password must
        // be non-null here.
        if (sameOrigin(info.url, serverUrl) && username != null && password != null) {
            builder.header("Authorization", Credentials.basic(username, password));
        }
        return CLIENT.newCall(builder.build());
    }

    /**
     * Approximate stride (bytes) for throttling progress on an unknown total.
     */
    static final long UNKNOWN_SIZE_STEP = 256 * 1024;

    /**
     * Stream an APK to {@code destination} and report progress.
     * <p>{@code onProgress} percent is 0-100, or {@code -1} when the server
     * sends no length. It is only called when something visible changed. Blocks on
     * the calling thread; throws on HTTP failure or I/O error.
     * @param call Started download call.
     * @param destination Output file.
     * @param progress Callback.
     */
    public static void download(Call call,
                                File destination,
                                Progress progress) throws IOException {
        // Only the final status after any redirects is checked, and anything but 200 (204 or 206
        // too) is a failure. The response, and with it the stream, is closed on every path.
        try (Response response = call.execute()) {
            if (response.code() != 200) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            // This is -1 when the server sends no length, and percent() then stays -1 for the
            // whole download.
            long total = body.contentLength();
            try (InputStream in = body.byteStream();
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                // -2 is a value percent() never returns, so the first chunk always reports.
                int last = -2;
                long lastDone = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = percent(done, total);
                    // Change in what the UI would show: a new whole percent (or the
                    // first -1 <-> real switch), or Done grew enough to change the size text.
                    boolean changed = percent != last
                            || (percent < 0 && done - lastDone >= UNKNOWN_SIZE_STEP);
                    // With a known total there is at most one report per whole percent, 101 at
                    // most. With an unknown total a report comes at the first chunk, then after at
                    // least 256 KiB more, which is every fourth full 64 KiB read.
                    if (changed) {
                        // A zero or negative total is reported as -1, matching the Progress
                        // contract.
                        progress.onProgress(percent, done, total > 0 ? total : -1);
                        last = percent;
                        lastDone = done;
                    }
                }
            }
        }
    }

    /**
     * An update check's result.
     */
    public static final class Answer {
        /** The channel update info, or {@code null} when none applies. */
        public final AppUpdateInfo info;
        /** The refusal signal, or {@code null} when sync is allowed. */
        public final SyncRefusal refusal;

        /**
         * Both fields null means the check failed or the server had nothing to say for this
         * device.
         */
        Answer(AppUpdateInfo info, SyncRefusal refusal) {
            this.info = info;
            this.refusal = refusal;
        }
    }

    /**
     * Download progress callback, invoked on the downloading thread. {@code percent}
     * is 0-100, or {@code -1} when the server sends no length; {@code done} and
     * {@code total} are bytes ({@code total} is -1 when unknown).
     */
    public interface Progress {
        void onProgress(int percent, long done, long total);
    }

    /** A whole-number percent, or {@code -1} when the total is unknown. */
    static int percent(long done, long total) {
        // Example: 5 MiB done of 20 MiB gives 25. The clamp keeps a body longer than its declared
        // length at 100.
        if (total <= 0) return -1;
        return (int) Math.min(100, Math.max(0, done * 100 / total));
    }

    /** A size label in MB: {@code "0.3 MB"} or {@code "0.3 / 18.0 MB"}. */
    static String sizeLabel(long done, long total) {
        // Binary megabytes with Locale.US, so the decimal separator is always a dot. Example:
        // 3,145,728 of 18,874,368 bytes gives "3.0 / 18.0 MB".
        final double mb = 1024.0 * 1024.0;
        if (total > 0) {
            return String.format(Locale.US, "%.1f / %.1f MB",
                    done / mb, total / mb);
        }
        return String.format(Locale.US, "%.1f MB", done / mb);
    }

    /** Whether two URLs share scheme + host + port. */
    static boolean sameOrigin(String a, String b) {
        HttpUrl ha = a == null ? null : HttpUrl.parse(a.trim());
        HttpUrl hb = b == null ? null : HttpUrl.parse(b.trim());
        return ha != null && hb != null
                && ha.scheme().equals(hb.scheme())
                && ha.host().equalsIgnoreCase(hb.host())
                && ha.port() == hb.port();
    }
}
