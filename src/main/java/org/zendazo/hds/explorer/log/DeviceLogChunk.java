/*
 * Builds one gzip-compressed upload from the crash reports and AppLog entries not yet sent, using
 * sent.marker in the log folder to track progress. next() reads the marker's sent crash names and
 * last entry stamp. It collects unsent crash files, then log entries newer than that stamp, oldest
 * first, trims them with capped() to about 1 MB of text and compresses the result. The chunk holds
 * the crash names present and the newest stamp seen. Nothing counts as sent until the caller calls
 * commit(), which writes those two values to the marker.
 */
package org.zendazo.hds.explorer.log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Assembles the next bundle of unsent crash reports and log entries. What was sent is
 * only recorded by commit(), once the server has accepted the bundle.
 */
public final class DeviceLogChunk {

    public static final String MARKER_FILE = "sent.marker";
    public static final int MAX_TEXT_BYTES = 1024 * 1024;

    private final File folder;

    /**
     * The compressed bundle to upload; textBytes is the length of the text before compression.
     */
    public final byte[] gzip;
    public final int textBytes;

    /**
     * Holds every crash file present when the chunk was built, not only the unsent ones, so names
     * of deleted reports leave the marker on commit.
     */
    private final Set<String> crashesSent;
    /**
     * The newest entry stamp seen, in milliseconds since the epoch, or the marker's previous stamp
     * if no entry was newer.
     */
    private final long stamp;

    private DeviceLogChunk(File folder, byte[] gzip, int textBytes, Set<String> crashesSent, long stamp) {
        this.folder = folder;
        this.gzip = gzip;
        this.textBytes = textBytes;
        this.crashesSent = crashesSent;
        this.stamp = stamp;
    }

    /**
     * @return null when there is nothing unsent
     */
    public static DeviceLogChunk next(File folder, String header) {
        try {
            Properties state = readMarker(folder);

            Set<String> sent = namesOf(state.getProperty("crashes"));
            // The default is -1 when the marker is missing or unreadable, so every entry whose
            // stamp parses counts as unsent.
            long lastStamp = parseLong(state.getProperty("stamp"), -1);

            List<Unit> pending = new ArrayList<>();
            Set<String> nowPresent = new LinkedHashSet<>();

            // Each crash file is one unit, oldest first.
            List<File> crashes = CrashLog.files(folder);
            // CrashLog.files is newest first; reversing it puts pending in oldest-first order,
            // which lets capped() cut from the front.
            Collections.reverse(crashes);
            for (File crash : crashes) {
                nowPresent.add(crash.getName());
                if (sent.contains(crash.getName())) continue;
                // Each report is framed by its file name so the reports can be told apart inside
                // the bundle.
                pending.add(new Unit("===== " + crash.getName() + " =====\n" + read(crash) + "\n"));
            }

            // Log entries start at a stamped line, with any stack trace kept beneath it.
            // Oldest file first.
            List<File> logs = new AppLog(folder).files();
            Collections.reverse(logs);
            long newestStamp = lastStamp;

            for (File log : logs) {
                StringBuilder entry = null;
                long entryStamp = -1;

                // Each file is split on line feeds; with limit -1 trailing empty strings are kept,
                // but empty lines are skipped below.
                for (String line : read(log).split("\n", -1)) {
                    // A line that starts with a stamp closes the previous entry and opens a new
                    // one. The previous entry is queued only if its stamp is later than the
                    // marker's.
                    if (ENTRY_START.matcher(line).matches()) {
                        if (entry != null && entryStamp > lastStamp) {
                            pending.add(new Unit(entry.toString()));
                        }
                        entry = new StringBuilder();
                        entryStamp = stampOf(line);
                        // Tracks the newest stamp across all log files, starting from the marker's
                        // value.
                        newestStamp = Math.max(newestStamp, entryStamp);
                    } else if (entry == null || line.isEmpty()) {
                        continue;
                    }
                    entry.append(line).append('\n');
                }
                // No later stamp closes the last entry of a file, so it is queued here.
                if (entry != null && entryStamp > lastStamp) {
                    pending.add(new Unit(entry.toString()));
                }
            }

            // Returns null rather than an empty chunk when nothing is pending. Any I/O or runtime
            // failure above also returns null.
            if (pending.isEmpty()) return null;

            byte[] text = capped(header, pending);
            return new DeviceLogChunk(folder, gzip(text), text.length, nowPresent, newestStamp);

        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The header followed by as many of the newest units as fit; the older ones are
     * dropped for good.
     */
    static byte[] capped(String header, List<Unit> pending) {
        byte[] head = (header + "\n").getBytes(StandardCharsets.UTF_8);
        // 200 bytes are held back for the notes added below.
        int budget = MAX_TEXT_BYTES - 200 - head.length;

        // The newest units are the ones worth having, so the oldest are what gets cut.
        int startAt = pending.size();
        // A long is used so the summed sizes cannot overflow.
        long used = 0;
        // Walks back from the newest unit, adding sizes until the total exceeds the budget;
        // startAt ends at the oldest unit that still fits. Example: budget 100 and units of 30, 50
        // and 40 bytes, oldest first. 40 fits (40), 50 fits (90), and 30 overflows (120), so
        // startAt is 1 and one older entry is reported dropped.
        for (int i = pending.size(); i > 0; i--) {
            used += pending.get(i - 1).text.getBytes(StandardCharsets.UTF_8).length;
            if (used > budget) break;
            startAt = i - 1;
        }

        StringBuilder out = new StringBuilder(new String(head, StandardCharsets.UTF_8));

        // startAt is the number of units left out, all of them older than those sent.
        if (startAt > 0) {
            out.append("[").append(startAt).append(" older entries dropped: more than 1 MB was waiting to be sent]\n");
        }

        // When even the newest unit is bigger than the budget, only its tail is sent.
        if (startAt == pending.size()) {
            // Reached only when the newest unit alone is over budget, which leaves startAt at
            // pending.size(). next() calls this only with a non-empty list. The last budget bytes
            // of that unit are decoded and kept.
            byte[] single = pending.get(startAt - 1).text.getBytes(StandardCharsets.UTF_8);
            out.append("[start of the newest entry dropped]\n")
               .append(new String(single, single.length - budget, budget, StandardCharsets.UTF_8));
        } else {
            for (int i = startAt; i < pending.size(); i++) {
                out.append(pending.get(i).text);
            }
        }

        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Records what this bundle sent. Call only after the server has accepted it.
     */
    public void commit() {
        // The whole marker is rewritten with this chunk's crash list and stamp, replacing the old
        // values. If the write fails, the old marker stays, so the same entries are offered again
        // next time.
        try {
            Properties marker = new Properties();
            marker.setProperty("crashes", String.join(",", crashesSent));
            marker.setProperty("stamp", String.valueOf(stamp));

            try (FileOutputStream out = new FileOutputStream(new File(folder, MARKER_FILE))) {
                marker.store(out, null);
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static Properties readMarker(File folder) {
        Properties marker = new Properties();
        File file = new File(folder, MARKER_FILE);
        // A missing marker yields empty state, so everything present counts as unsent. A read
        // error keeps whatever was loaded before it.
        if (!file.isFile()) return marker;

        try (InputStream in = new FileInputStream(file)) {
            marker.load(in);
        } catch (IOException ignored) {
        }
        return marker;
    }

    /**
     * Empty names from doubled or trailing commas are skipped.
     */
    private static Set<String> namesOf(String csv) {
        Set<String> names = new LinkedHashSet<>();
        if (csv == null) return names;
        for (String name : csv.split(",")) {
            if (!name.isEmpty()) names.add(name);
        }
        return names;
    }

    private static long parseLong(String value, long fallback) {
        if (value == null) return fallback;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Matches the start of an AppLog line: a date, a time to milliseconds, a sign with a
     * four-digit zone offset, then a space.
     */
    private static final Pattern ENTRY_START = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} [+-]\\d{4} .*");

    private static long stampOf(String line) {
        try {
            // Parses the first 29 characters, the width of yyyy-MM-dd HH:mm:ss.SSS plus a space
            // and a +hhmm offset. A parse failure returns -1, which is never greater than the
            // marker stamp, so such an entry is not queued.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
                    .parse(line.substring(0, AppLog_STAMP_LENGTH)).getTime();
        } catch (ParseException | RuntimeException ignored) {
            return -1;
        }
    }

    private static final int AppLog_STAMP_LENGTH = 29;

    /**
     * Reads the whole file into memory and decodes it as UTF-8, the charset AppLog and CrashLog
     * write with.
     */
    private static String read(File file) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] block = new byte[8192];
            int read;
            while ((read = in.read(block)) != -1) buffer.write(block, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] gzip(byte[] text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so toByteArray is called only after the try
        // block has closed it.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text);
        }
        return out.toByteArray();
    }

    /**
     * One crash report or log entry; capped() keeps or drops each unit as a whole, except an
     * oversized newest one.
     */
    private static final class Unit {
        final String text;
        Unit(String text) {
            this.text = text;
        }
    }
}
