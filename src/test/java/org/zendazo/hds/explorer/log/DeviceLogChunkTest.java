/*
 * Tests how crash reports and app log lines become the device-log upload bundle. CrashLog writes a
 * report per uncaught exception into a folder, keeps a bounded number and always hands the
 * exception on. AppLog writes lines through RotatingLogFile. DeviceLogChunk.next gathers the
 * unsent text after a header and gzips it; only commit marks it sent. A shared clock moves one
 * second per tick, so every stamp and crash file name differs.
 */
package org.zendazo.hds.explorer.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Crash reports and the device-log upload bundle: only what is unsent, newest kept under the cap. */
public class DeviceLogChunkTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * tick adds 1000 ms per call, so times strictly increase.
     */
    private final AtomicLong time = new AtomicLong(1_700_000_000_000L);

    @Test
    public void crashesAreWrittenPassedOnAndPrunedToTheNewest() {
        File folder = new File(tmp.getRoot(), "logs");
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // The 2 is the number of reports kept: three crashes leave two files.
        CrashLog crashes = new CrashLog(folder, "1.0", "tablet", 2, this::tick, (t, e) -> passedOn.set(e));

        Throwable boom = new IllegalStateException("boom");
        for (int i = 0; i < 3; i++) crashes.uncaughtException(Thread.currentThread(), boom);

        assertSame(boom, passedOn.get());
        List<File> kept = CrashLog.files(folder);
        assertEquals(2, kept.size());
        // files lists newest first; later ticks give names that sort higher.
        assertTrue(kept.get(0).getName().compareTo(kept.get(1).getName()) > 0);

        // a report that cannot be written still passes the crash on
        passedOn.set(null);
        // A file is passed where a folder is expected, so the report cannot be written, yet the
        // next handler still gets the crash.
        new CrashLog(kept.get(0), "1.0", "tablet", 2, this::tick, (t, e) -> passedOn.set(e))
                .uncaughtException(null, boom);
        assertSame(boom, passedOn.get());
    }

    @Test
    public void aBundleHoldsOnlyWhatWasNotCommitted() throws IOException {
        File folder = tmp.getRoot();
        AppLog log = new AppLog(new RotatingLogFile(folder, AppLog.FILE_NAME, AppLog.MAX_BYTES, AppLog.KEPT_FILES), this::tick);
        log.line("W", "Sync", "first", new RuntimeException("trace"));
        // No next handler is needed, since write is called directly; the crash falls between two
        // log lines.
        new CrashLog(folder, "1.0", "tablet", 10, this::tick, null).write(null, new RuntimeException("crash"));
        log.line("E", "Sync", "second", null);

        DeviceLogChunk chunk = DeviceLogChunk.next(folder, "HEADER");
        String text = gunzip(chunk.gzip);
        // textBytes is the UTF-8 length of the unzipped text, not of the gzip.
        assertEquals(text.getBytes(StandardCharsets.UTF_8).length, chunk.textBytes);
        // The crash section comes right after the header, before log lines written earlier than
        // it.
        assertTrue(text.startsWith("HEADER\n===== crash-"));
        // The trace line carries the class name alone, without the "trace" message.
        assertTrue(text.contains("Sync: first\njava.lang.RuntimeException\n\tat "));
        assertTrue(text.endsWith("Sync: second\n"));

        // nothing is marked sent until commit
        assertNotNull(DeviceLogChunk.next(folder, "HEADER"));
        // After commit, next returns null, meaning nothing is left to send.
        chunk.commit();
        assertNull(DeviceLogChunk.next(folder, "HEADER"));

        log.line("W", "Sync", "third", null);
        String next = gunzip(DeviceLogChunk.next(folder, "HEADER").gzip);
        assertTrue(next.endsWith("Sync: third\n"));
        // Only the line written after commit is sent; the earlier lines and the crash are not.
        assertFalse(next.contains("first") || next.contains("second") || next.contains("crash-"));
    }

    @Test
    public void overTheCapTheOldestEntriesAreDropped() throws IOException {
        File folder = tmp.getRoot();
        // 1200 lines of about 1000 characters each are written straight into the log file,
        // bypassing rotation, in the stamp format AppLog uses.
        String filler = new String(new char[1000]).replace('\0', 'x');
        try (Writer out = Files.newBufferedWriter(new File(folder, AppLog.FILE_NAME).toPath())) {
            for (int i = 0; i < 1200; i++) out.write(AppLog.stamp(tick()) + " W T: " + i + " " + filler + "\n");
        }

        DeviceLogChunk chunk = DeviceLogChunk.next(folder, "H");
        String text = gunzip(chunk.gzip);

        assertTrue(chunk.textBytes <= DeviceLogChunk.MAX_TEXT_BYTES);
        // The header is followed at once by a count of dropped entries; (?s) lets the dot match
        // across lines.
        assertTrue(text.matches("(?s)H\n\\[\\d+ older entries dropped: .*"));
        // The newest entry, 1199, is kept and the oldest, 0, is dropped.
        assertTrue(text.contains("T: 1199 x"));
        assertFalse(text.contains("T: 0 x"));
    }

    private Date tick() {
        return new Date(time.addAndGet(1000));
    }

    private static String gunzip(byte[] gzip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            byte[] buffer = new byte[8192];
            // Copies until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
