/*
 * Drives ExportRuns.stage against a scripted Server: each announce call moves to the next map of
 * served runs, and each download returns the run from that map or throws. The tests check that
 * announced files are grouped by run and that a torn or failed attempt discards what it staged. A
 * second torn attempt raises Changed. Further tests cover parsing an announcement, comparing run
 * names, and reading a file's run from the root element of an XML file or of the first zip entry.
 */
package org.zendazo.hds.explorer.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Staged downloads: every file of one export must come from the run the server announced. */
public class ExportRunsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * extra.xml is not announced, so it is never downloaded.
     */
    private static final List<String> NAMES = Arrays.asList("households.xml", "members.xml", "forms.zip", "extra.xml");
    /**
     * Lines are name=run, with spaces allowed around "="; "members.xml = reg-7" still joins the
     * reg-7 group.
     */
    private static final String ANNOUNCE = "households.xml=reg-7\nmembers.xml = reg-7\nforms.zip=forms-3\nbroken=norun";

    /** A server whose files answer the runs in {@code served}, one map per attempt. */
    private static final class Server implements ExportRuns.Source {
        final List<Map<String, String>> served = new ArrayList<>();
        final List<String> downloaded = new ArrayList<>();
        final List<String> discarded = new ArrayList<>();
        String announce = ANNOUNCE;
        /**
         * Starts at -1 so the first announce call points at served map 0.
         */
        int attempt = -1;

        Server serve(String... nameRuns) {
            Map<String, String> runs = new HashMap<>();
            // Arguments are read as name, run pairs.
            for (int i = 0; i < nameRuns.length; i += 2) runs.put(nameRuns[i], nameRuns[i + 1]);
            served.add(runs);
            return this;
        }

        @Override public String announce() {
            attempt++;
            return announce;
        }

        @Override public String download(String name) throws Exception {
            downloaded.add(name);
            String run = served.get(attempt).get(name);
            // A run of "fail" stands for a cut-off download and raises IOException from stage.
            if ("fail".equals(run)) throw new IOException("cut off");
            return run;
        }

        @Override public void discard(Collection<String> names) {
            discarded.addAll(names);
        }
    }

    @Test
    public void stagesTheAnnouncedFilesGroupedByExport() throws Exception {
        // Groups follow the announced runs: reg-7 with households.xml and members.xml, then
        // forms-3 alone; nothing is discarded.
        Server server = new Server().serve("households.xml", "reg-7", "members.xml", "reg-7", "forms.zip", "forms-3");

        List<ExportRuns.Group> groups = ExportRuns.stage(NAMES, server);

        assertEquals(2, groups.size());
        assertEquals("reg-7", groups.get(0).run);
        assertEquals(Arrays.asList("households.xml", "members.xml"), groups.get(0).legs);
        assertEquals(Arrays.asList("households.xml", "members.xml", "forms.zip"), server.downloaded);
        assertTrue(server.discarded.isEmpty());
    }

    @Test
    public void aTornExportIsDiscardedAndAskedAgainThenGivenUp() throws Exception {
        // In attempt 0, members.xml reports reg-8 against the announced reg-7, so both staged
        // names are discarded and a second announce leads to attempt 1, which matches.
        Server server = new Server()
                .serve("households.xml", "reg-7", "members.xml", "reg-8")
                .serve("households.xml", "reg-7", "members.xml", "reg-7", "forms.zip", "forms-3");
        assertEquals(2, ExportRuns.stage(NAMES, server).size());
        assertEquals(Arrays.asList("households.xml", "members.xml"), server.discarded);

        // Both attempts return a run other than the announced reg-7; stage throws Changed after
        // the second. A third attempt would read a map that does not exist, so stage makes two
        // attempts here.
        Server changing = new Server().serve("households.xml", "reg-8").serve("households.xml", "reg-9");
        try {
            ExportRuns.stage(NAMES, changing);
            fail();
        } catch (ExportRuns.Changed expected) {
            assertEquals(Arrays.asList("households.xml", "households.xml"), changing.discarded);
        }
    }

    @Test
    public void aFailedDownloadDiscardsWhatWasStaged() throws Exception {
        // households.xml stages, then members.xml throws; both names are discarded before the
        // IOException propagates.
        Server server = new Server().serve("households.xml", "reg-7", "members.xml", "fail");
        try {
            ExportRuns.stage(NAMES, server);
            fail();
        } catch (IOException expected) {
            assertEquals(Arrays.asList("households.xml", "members.xml"), server.discarded);
        }

        Server silent = new Server();
        // A null announcement gives no groups and no downloads.
        silent.announce = null;
        assertTrue(ExportRuns.stage(NAMES, silent).isEmpty());
        assertTrue(silent.downloaded.isEmpty());
    }

    @Test
    public void aContradictoryAnnounceGivesNoGroups() {
        // forms-1 and forms-2 share the prefix "forms" but differ, so no groups come back;
        // "forms-" has no number, and a line with an empty name makes parse return null.
        assertNull(ExportRuns.parse("a=forms-1\nb=forms-2").groups(Arrays.asList("a", "b")));
        assertNull(ExportRuns.parse("a=forms-\nb=forms-2").groups(Arrays.asList("a", "b")));
        assertNull(ExportRuns.parse("a=forms\n=x-1"));

        // Runs count as another run only with the same prefix and a present number on each side.
        assertTrue(ExportRuns.ofAnotherRun("reg-7", "reg-8"));
        assertFalse(ExportRuns.ofAnotherRun("reg-7", "forms-8"));
        assertFalse(ExportRuns.ofAnotherRun("reg-", "reg-8"));
        assertTrue(ExportRuns.refusedForPartOfRegister("reg-7", "reg-8", false));
        assertFalse(ExportRuns.refusedForPartOfRegister("reg-7", "reg-8", true));
    }

    @Test
    public void theRunIsReadFromTheRootOfAFileOrOfTheFirstZipEntry() throws IOException {
        File xml = tmp.newFile("members.xml");
        // A leading byte-order mark and the XML declaration are skipped before the root element's
        // exportRun is read.
        Files.write(xml.toPath(), "\ufeff<?xml version=\"1.0\"?>\n<members exportRun=\"reg-7\">".getBytes(StandardCharsets.UTF_8));
        assertEquals(DownloadedFile.Kind.XML, DownloadedFile.kindOf(xml));
        assertEquals("reg-7", ExportRuns.runOf(xml));

        File zip = tmp.newFile("forms.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("forms.xml"));
            out.write("<forms exportRun=\"forms-3\"/>".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(DownloadedFile.Kind.ZIP, DownloadedFile.kindOf(zip));
        assertEquals("forms-3", ExportRuns.runOf(zip));

        // An empty exportRun gives null, and the attribute counts only on the root element.
        assertNull(ExportRuns.fromHead("<members exportRun=\"\">"));
        assertNull(ExportRuns.fromHead("<members><x exportRun=\"reg-7\"/>"));
        // Bytes holding only whitespace give the UNKNOWN kind.
        assertSame(DownloadedFile.Kind.UNKNOWN, DownloadedFile.kindOf(new byte[]{' ', '\n'}));
        assertTrue(DownloadedFile.isComplete(0, 5));
        assertFalse(DownloadedFile.isComplete(1000, 999));
    }
}
