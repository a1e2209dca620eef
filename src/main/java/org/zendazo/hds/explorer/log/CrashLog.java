/*
 * Records each uncaught exception as a report file in one folder, then passes the crash on to the
 * handler it wraps. uncaughtException calls write, which picks a free timestamped name through
 * unused and writes the time, app version, device, thread name and the AppLog.describe trace. It
 * then prunes through files() so that only the keptFiles newest reports remain. Any failure while
 * writing is swallowed, so a non-null next handler is still called.
 */
package org.zendazo.hds.explorer.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes one file per crash, named crash-<stamp>.txt, keeping only the newest ones.
 */
public final class CrashLog implements Thread.UncaughtExceptionHandler {

    public static final String PREFIX = "crash-";
    public static final String SUFFIX = ".txt";

    public static final int KEPT_FILES = 10;

    private final File folder;
    private final String appVersion;
    private final String device;
    private final int keptFiles;
    private final AppLog.Clock clock;
    private final Thread.UncaughtExceptionHandler next;

    public CrashLog(File folder, String appVersion, String device, int keptFiles,
                    AppLog.Clock clock, Thread.UncaughtExceptionHandler next) {
        this.folder = folder;
        this.appVersion = appVersion;
        this.device = device;
        // At least one report is kept; a count of 0 would make prune() delete index 0, the report
        // just written.
        this.keptFiles = Math.max(1, keptFiles);
        this.clock = clock;
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            write(thread, throwable);
        } catch (Throwable ignored) {
            // The crash is still passed on to the next handler.
        }

        if (next != null) next.uncaughtException(thread, throwable);
    }

    /**
     * Returns null instead of throwing when the report cannot be written.
     */
    File write(Thread thread, Throwable throwable) {
        try {
            // isDirectory is checked again after a failed mkdirs, since the folder may have been
            // created by someone else in the meantime.
            if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                return null;
            }

            Date now = clock.now();
            // The stamp is fixed-width with the most significant field first, so file names sort
            // in time order, which files() and prune() rely on.
            File report = unused(new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now));

            try (Writer out = new OutputStreamWriter(new FileOutputStream(report), StandardCharsets.UTF_8)) {
                out.write("Time: " + AppLog.stamp(now) + "\n");
                out.write("App: " + appVersion + "\n");
                out.write("Device: " + device + "\n");
                out.write("Thread: " + (thread == null ? "" : thread.getName()) + "\n\n");
                out.write(AppLog.describe(throwable));
            }

            // Pruning runs only after the report has been written, so a failed write never removes
            // older reports.
            prune();
            return report;

        } catch (Exception ignored) {
            return null;
        }
    }

    private File unused(String stamp) {
        File candidate = new File(folder, PREFIX + stamp + SUFFIX);
        int attempt = 2;

        // Another report with the same stamp gets a numbered name.
        while (candidate.exists()) {
            candidate = new File(folder, PREFIX + stamp + "-" + attempt + SUFFIX);
            attempt++;
        }
        return candidate;
    }

    /**
     * Matching uses only the prefix and suffix. When the folder is missing or cannot be listed,
     * listFiles gives null and this returns an empty list instead.
     */
    public static List<File> files(File folder) {
        File[] found = folder.listFiles((dir, name) -> name.startsWith(PREFIX) && name.endsWith(SUFFIX));
        if (found == null) return new ArrayList<>();

        // Newest first, by the stamp in the file name.
        ArrayList<File> newestFirst = new ArrayList<>(Arrays.asList(found));
        // Descending name order is newest first because the stamp in each name sorts the same way
        // as the time it encodes.
        Collections.sort(newestFirst, (a, b) -> b.getName().compareTo(a.getName()));
        return newestFirst;
    }

    private void prune() {
        List<File> existing = files(folder);
        // Every file past the first keptFiles entries is deleted. A delete that fails is ignored,
        // and the file is tried again on the next prune.
        for (int i = keptFiles; i < existing.size(); i++) {
            existing.get(i).delete();
        }
    }
}
