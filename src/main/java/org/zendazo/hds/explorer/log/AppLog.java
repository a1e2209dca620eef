package org.zendazo.hds.explorer.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Application log written to a rotating file rather than to Logcat.
 */
public final class AppLog {

    public static final String FILE_NAME = "app.log";
    /**
     * 256 KiB, which is 262144, per file before it rolls.
     */
    public static final long MAX_BYTES = 256L * 1024;
    public static final int KEPT_FILES = 4;

    /**
     * Volatile, so a log installed on one thread is seen by static writes on any other thread.
     */
    private static volatile AppLog instance;

    private final RotatingLogFile file;
    private final Clock clock;

    public AppLog(File folder) {
        this(new RotatingLogFile(folder, FILE_NAME, MAX_BYTES, KEPT_FILES), Date::new);
    }

    public AppLog(RotatingLogFile file, Clock clock) {
        this.file = file;
        this.clock = clock;
    }

    /**
     * Sets the log the static methods write to; until then they write nothing.
     */
    public static void use(AppLog log) {
        instance = log;
    }

    public static void warn(String tag, String message) {
        write("W", tag, message, null);
    }

    public static void error(String tag, String message) {
        write("E", tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        write("E", tag, message, throwable);
    }

    private static void write(String severity, String tag, String message, Throwable throwable) {
        // Read into a local once, so a concurrent use() cannot change the instance between the
        // null check and the write.
        AppLog log = instance;
        if (log != null) log.line(severity, tag, message, throwable);
    }

    /**
     * Newest first.
     */
    public List<File> files() {
        return file.files();
    }

    /**
     * Returns false rather than throwing a runtime exception, since it may be called
     * from a crash handler.
     */
    public boolean line(String severity, String tag, String message, Throwable throwable) {
        // Only runtime exceptions are swallowed. An Error still propagates.
        try {
            StringBuilder entry = new StringBuilder()
                    .append(stamp(clock.now())).append(' ')
                    .append(severity).append(' ')
                    .append(tag).append(": ")
                    .append(oneLine(message)).append('\n');

            if (throwable != null) {
                entry.append(describe(throwable));
            }

            return file.append(entry.toString());

        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static String stamp(Date now) {
        // A new formatter on each call because SimpleDateFormat is not thread-safe. The output is
        // 29 characters and is what DeviceLogChunk's ENTRY_START matches.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now);
    }

    /**
     * A message is kept to one line, since a line starting with a timestamp is what
     * marks the start of an entry.
     */
    private static String oneLine(String message) {
        if (message == null) return "";
        return message.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * The class and frames of the throwable and up to seven of its causes.
     */
    public static String describe(Throwable throwable) {
        StringBuilder trace = new StringBuilder();
        Throwable current = throwable;
        int depth = 0;

        // The throwable itself plus at most seven causes. The limit also ends cause cycles longer
        // than one.
        while (current != null && depth < 8) {
            trace.append(depth == 0 ? "" : "Caused by: ")
                    .append(current.getClass().getName())
                    .append('\n');

            StackTraceElement[] frames = current.getStackTrace();
            if (frames != null) {
                for (StackTraceElement frame : frames) {
                    trace.append("\tat ").append(frame).append('\n');
                }
            }

            Throwable next = current.getCause();
            // A throwable that is its own cause would otherwise repeat until the depth limit.
            if (next == current) break;
            current = next;
            depth++;
        }

        return trace.toString();
    }

    public interface Clock {
        Date now();
    }
}
