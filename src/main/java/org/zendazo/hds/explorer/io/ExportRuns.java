package org.zendazo.hds.explorer.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

/**
 * Export run ids of the server's files. A run id has the form "export-run": the part before the
 * first dash names the export, and the whole id names the run that wrote the file. Downloads are
 * staged so that all files of one export come from the same run.
 */
public final class ExportRuns {

    public static final String HEADER = "X-HDS-Export-Run";

    public static final class RegisterOfAnotherRun extends IOException {
        public RegisterOfAnotherRun() {
            super("the server's register files are of another export run than the ones on this tablet");
        }
    }

    /** Thrown when the downloaded files did not match the announced runs on any attempt. */
    public static final class Changed extends IOException {
        public Changed() {
            super("the server's export files changed during the download");
        }
    }

    /** The run id stamped as the exportRun attribute of the file's root element. */
    private static final Pattern ROOT =
            Pattern.compile("^\\s*(?:<\\?xml[^>]*\\?>)?\\s*<[A-Za-z_][\\w.-]*\\s+exportRun=\"([^\"<>&]*)\"");

    /** How many bytes of a file are read to find the root element. */
    private static final int HEAD = 512;

    private final Map<String, String> runs = new LinkedHashMap<>();

    private ExportRuns() {}

    /**
     * Reads "name=run" lines; lines without a usable run are skipped. Returns null when there is
     * no body or no line names a run.
     */
    public static ExportRuns parse(String body) {
        if (body == null) return null;
        ExportRuns out = new ExportRuns();
        for (String line : body.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String run = line.substring(eq + 1).trim();
            // Lines whose value has no export part before a dash are dropped; a later line for the
            // same name replaces an earlier one.
            if (exportOf(run) != null) out.runs.put(line.substring(0, eq).trim(), run);
        }
        return out.runs.isEmpty() ? null : out;
    }

    /** The export part of a run id: what comes before the first dash, or null when there is none. */
    public static String exportOf(String run) {
        if (run == null) return null;
        int dash = run.indexOf('-');
        return dash <= 0 ? null : run.substring(0, dash);
    }

    public static boolean refusedForPartOfRegister(String mine, String current, boolean registers) {
        // Register downloads are exempt: for them a run change is reported with
        // RegisterOfAnotherRun rather than refused here.
        return !registers && ofAnotherRun(mine, current);
    }

    /** Both ids name a run of the same export, but not the same run. */
    public static boolean ofAnotherRun(String mine, String current) {
        // Ids of different exports, or ids lacking a run part, never count as another run; only a
        // changed run within one export does.
        return named(mine) && named(current)
                && exportOf(mine).equals(exportOf(current)) && !mine.equals(current);
    }

    /** Whether the id has both an export part and a run part after the dash. */
    public static boolean named(String run) {
        return exportOf(run) != null && run.indexOf('-') < run.length() - 1;
    }

    public static final class Group {
        /** The run all files of this group must come from. */
        public final String run;
        /** The files of this group, in the order asked for. */
        public final List<String> legs = new ArrayList<>();
        Group(String run) { this.run = run; }
    }

    /**
     * The names grouped by the export of their run. Returns null when an export is announced both
     * with and without a run part, or with two different runs.
     */
    public List<Group> groups(List<String> names) {
        Map<String, Group> byExport = new LinkedHashMap<>();
        Map<String, Boolean> bare = new LinkedHashMap<>();
        for (String name : names) {
            String run = runs.get(name);
            // Names the announce does not mention are left out of every group and are not
            // downloaded.
            if (run == null) continue;
            String export = exportOf(run);
            // A bare export id ("forms" or "forms-") marks the export as announced without a run;
            // mixing that with a named run for the same export makes the announce unusable.
            if (!named(run)) {
                bare.put(export, Boolean.TRUE);
                if (byExport.containsKey(export)) return null;
                continue;
            }
            if (bare.containsKey(export)) return null;
            Group group = byExport.get(export);
            if (group == null) {
                group = new Group(run);
                byExport.put(export, group);
            }
            // Every file of one export must be announced with the same run; "forms-7" and
            // "forms-8" in one list return null.
            if (!group.run.equals(run)) return null;
            group.legs.add(name);
        }
        return new ArrayList<>(byExport.values());
    }

    public interface Source {
        /** Downloads the file and answers the run it was written by. */
        String download(String name) throws Exception;
        /** Removes the downloaded files of the given names. */
        void discard(Collection<String> names);
        /** The announced "name=run" lines, or null when the server announces none. */
        String announce() throws Exception;
    }

    private static final int ATTEMPTS = 2;

    /**
     * Downloads every file of the announced groups and checks that each came from its group's run.
     * On a mismatch the downloaded files are discarded and the announce is asked again; after the
     * last attempt {@link Changed} is thrown. Without an announce nothing is downloaded and an
     * empty list is returned.
     */
    public static List<Group> stage(List<String> names, Source source) throws Exception {
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            ExportRuns runs = parse(source.announce());
            // No announce means the server does not stamp runs; nothing is staged and the caller
            // downloads as before.
            if (runs == null) return new ArrayList<>();
            List<Group> groups = runs.groups(names);
            // A contradictory announce uses up an attempt, so two of them in a row end in Changed.
            if (groups == null) continue;

            List<String> staged = new ArrayList<>();
            boolean torn = false;
            try {
                for (Group group : groups) {
                    for (String name : group.legs) {
                        // The name is recorded before the download so a file that throws or
                        // mismatches is discarded as well.
                        staged.add(name);
                        // Stop at the first file whose run differs; the rest of the export would
                        // be torn anyway.
                        if (!group.run.equals(source.download(name))) { torn = true; break; }
                    }
                    if (torn) break;
                }
            } catch (Exception e) {
                // Partial downloads are removed before the error is passed on, so no mixed set
                // stays on the tablet.
                source.discard(staged);
                throw e;
            }
            if (!torn) return groups;
            source.discard(staged);
        }
        throw new Changed();
    }

    /** The run id in the head of the file, looking inside the first entry when the file is a zip. */
    public static String runOf(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = firstBytes(in, HEAD);
            if (DownloadedFile.kindOf(head) == DownloadedFile.Kind.ZIP) {
                // A zip with no entries yields an empty head and so no run.
                head = new byte[0];
                try (InputStream bytes = new FileInputStream(file);
                     ZipInputStream zip = new ZipInputStream(bytes)) {
                    // The zip is reopened from the start because the head bytes already consumed
                    // the stream.
                    if (zip.getNextEntry() != null) head = firstBytes(zip, HEAD);
                }
            }
            return fromHead(new String(head, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return null;
        }
    }

    public static String fromHead(String head) {
        if (head == null) return null;
        // A leading UTF-8 byte order mark would stop the anchored pattern from matching.
        String body = head.startsWith("\ufeff") ? head.substring(1) : head;
        Matcher m = ROOT.matcher(body);
        // An empty exportRun attribute counts as no run.
        return m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
    }

    // A single read may return fewer bytes than asked for, so keep reading until the limit or the end.
    private static byte[] firstBytes(InputStream in, int limit) throws IOException {
        byte[] buffer = new byte[limit];
        int filled = 0;
        while (filled < limit) {
            int n = in.read(buffer, filled, limit - filled);
            if (n == -1) break;
            filled += n;
        }
        return Arrays.copyOf(buffer, filled);
    }
}
