/*
 * Tests RotatingLogFile and AppLog. RotatingLogFile appends to a current file and shifts older
 * ones to numbered names once a write would pass the byte limit, keeping a fixed count. AppLog
 * writes one stamped line per entry with the exception trace below it; describe limits how deep
 * the cause chain goes.
 */
package org.zendazo.hds.explorer.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The app log: size rotation over a fixed number of files, and one line per entry. */
public class RotatingLogFileTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rollsBySizeAndDropsTheOldest() throws IOException {
        File folder = new File(tmp.getRoot(), "logs");
        // Trace with a 6-byte limit and 3 files: the 14-byte line goes in first; "one\n" rolls it
        // to .1; "two\n" pushes it to .2; "three\n" pushes it out, leaving three, two, one.
        RotatingLogFile log = new RotatingLogFile(folder, "app.log", 6, 3);

        // a first write into an empty file never rolls, however large
        assertTrue(log.append("0123456789ABC\n"));
        for (String text : new String[]{"one\n", "two\n", "three\n"}) assertTrue(log.append(text));

        assertEquals(Arrays.asList(log.current(), new File(folder, "app.log.1"), new File(folder, "app.log.2")),
                log.files());
        assertEquals("three\n", read(log.current()));
        assertEquals("two\n", read(new File(folder, "app.log.1")));
        assertEquals("one\n", read(new File(folder, "app.log.2")));
        assertFalse(new File(folder, "app.log.3").exists());

        // With 0 kept files, "abc\n" plus "def\n" passes 4 bytes, so the roll discards the old
        // text and only one file remains.
        RotatingLogFile single = new RotatingLogFile(folder, "one.log", 4, 0);
        single.append("abc\n");
        single.append("def\n");
        assertEquals("def\n", read(single.current()));
        assertEquals(1, single.files().size());
    }

    @Test
    public void anEntryIsOneStampedLineWithItsTraceBeneath() throws IOException {
        File folder = tmp.getRoot();
        Date now = new Date(1_700_000_000_123L);
        AppLog log = new AppLog(new RotatingLogFile(folder, AppLog.FILE_NAME, AppLog.MAX_BYTES, AppLog.KEPT_FILES), () -> now);

        // CR and LF each become a space, keeping the entry on one line: "first  second".
        assertTrue(log.line("W", "Sync", "first\r\nsecond", new IllegalStateException("x", new IOException("y"))));

        String[] lines = read(new File(folder, AppLog.FILE_NAME)).split("\n");
        assertEquals(AppLog.stamp(now) + " W Sync: first  second", lines[0]);
        // Every stamp has the same 29-character width.
        assertEquals(29, AppLog.stamp(now).length());
        // The trace line carries the class name alone, without the message "x".
        assertEquals("java.lang.IllegalStateException", lines[1]);
        assertTrue(Arrays.asList(lines).contains("Caused by: java.io.IOException"));
    }

    @Test
    public void aTraceStopsAfterSevenCauses() {
        Throwable chain = new RuntimeException("0");
        // 11 throwables: the top one has 10 causes beneath it.
        for (int i = 1; i <= 10; i++) chain = new RuntimeException(String.valueOf(i), chain);

        String trace = AppLog.describe(chain);
        // A limit of -1 keeps a trailing empty piece, so the piece count minus one is exactly the
        // number of "Caused by: " markers.
        assertEquals(7, trace.split("Caused by: ", -1).length - 1);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
