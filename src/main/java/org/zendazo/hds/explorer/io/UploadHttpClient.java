package org.zendazo.hds.explorer.io;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** The one HTTP client the uploads share, so they share its connections and threads. */
public final class UploadHttpClient {

    // Uploads carry media files, so reads and writes may take long on a slow network.
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .build();

    private UploadHttpClient() { }

    /**
     * Always the same instance. A client built per request would bring its own connection pool and
     * threads.
     */
    public static OkHttpClient get() {
        return CLIENT;
    }
}
