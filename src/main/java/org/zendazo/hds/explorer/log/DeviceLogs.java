package org.zendazo.hds.explorer.log;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Date;

/**
 * Points the logs at internal storage and installs the crash handler.
 */
public final class DeviceLogs {

    public static final String FOLDER = "logs";

    private DeviceLogs() {}

    /**
     * Where the logs live, under the app's internal files directory.
     */
    public static File folder(Context context) {
        return new File(context.getFilesDir(), FOLDER);
    }

    /**
     * Route logging here and record process crashes. Call once, as soon as a context
     * exists.
     *
     * The default handler is wrapped rather than replaced, so it still receives the crash.
     */
    public static void install(Context context) {
        // The log is set up before the handler, so a crash during installation can already be
        // written to it.
        File folder = folder(context);

        AppLog.use(new AppLog(folder));

        Thread.setDefaultUncaughtExceptionHandler(new CrashLog(
                folder,
                appVersion(),
                device(),
                CrashLog.KEPT_FILES,
                Date::new,
                Thread.getDefaultUncaughtExceptionHandler()));
    }

    static String appVersion() {
        return "1.0.0 build 4-local (4, local)";
    }

    static String device() {
        return Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * App version and device, sent at the top of every upload.
     */
    public static String header() {
        // Two lines, the app version and then the device. DeviceLogChunk adds a line feed after
        // them.
        return "HDS-Explorer " + appVersion() + "\n" + device();
    }
}
