/*
 * Helpers for test-form syncing and records. They parse the server's form list and keep only DRAFT
 * entries, merge that list with locally stored definitions by form id and version, and download
 * missing or changed files through the pluggable Fetcher and Storage. The expected call order is
 * parse, then merge, then download with merge's keep list. stateOf classifies a collected record,
 * and answersIn turns a record's instance XML into "field: value" lines.
 */
package org.zendazo.hds.explorer.io.testing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.io.FormDefinitionDownloads;
import org.zendazo.hds.explorer.model.TestCollectedData;
import org.zendazo.hds.explorer.model.TestFormDefinition;
import org.xmlpull.v1.XmlPullParser;

public final class TestForms {

    public static final String LIST_PATH = "/api/export/testforms";

    /**
     * These element names are record metadata, and answersIn leaves them out of the answer list.
     */
    private static final List<String> RECORDED = Arrays.asList("id", "start", "end", "device_id",
            "postExecution", "media_collected", "collected_by");

    public enum RecordState {
        NOT_FINISHED,
        TO_SEND,
        SENT,
        REFUSED_VERSION,
        REFUSED_TESTER,
        REFUSED_OTHER,
        NEW_VERSION,
        ENDED_NOT_SENT,
        ENDED_SENT,
    }

    /**
     * keep holds every declared form, reusing the local object whenever one matched. ended holds
     * the local forms that the server no longer declares.
     */
    public static final class Merge {

        public final List<TestFormDefinition> keep = new ArrayList<>();

        public final List<TestFormDefinition> ended = new ArrayList<>();
    }

    public interface Fetcher {
        byte[] fetch(TestFormDefinition form) throws Exception;
    }

    /**
     * The path returned by write is stored in filePath and later passed to exists and delete.
     */
    public interface Storage {
        String write(TestFormDefinition form, byte[] bytes) throws Exception;
        boolean exists(String path);
        void delete(String path);
    }

    private TestForms() {
    }

    public static List<TestFormDefinition> parse(XmlPullParser xml, String username)
            throws Exception {
        List<TestFormDefinition> forms = new ArrayList<>();
        while (xml.getEventType() != XmlPullParser.START_TAG) xml.next();
        if (!"testforms".equals(xml.getName())) {
            throw new IllegalArgumentException("Expected <testforms>, got <" + xml.getName() + ">");
        }
        // A self-closing <testforms/> yields an empty list.
        if (xml.isEmptyElementTag()) return forms;
        while (true) {
            // nextTag moves to the next start or end tag, and throws if it meets non-whitespace
            // text in between.
            xml.nextTag();
            if (xml.getEventType() == XmlPullParser.END_TAG && "testforms".equals(xml.getName())) {
                break;
            }
            FormDefinitionDownloads.Entry entry = FormDefinitionDownloads.readEntry(xml);
            // Entries whose status is anything other than DRAFT, in any letter case, are dropped.
            if (!"DRAFT".equalsIgnoreCase(entry.status)) continue;
            TestFormDefinition form = new TestFormDefinition();
            form.username = username;
            form.formId = entry.formId;
            form.formVersion = entry.formVersion;
            // The form id is used as the display name when the server's name is null or empty.
            form.formName = entry.formName != null && !entry.formName.isEmpty()
                    ? entry.formName : entry.formId;
            form.checksum = entry.checksum;
            form.formMap = entry.formMap;
            forms.add(form);
        }
        return forms;
    }

    /**
     * Forms match when formId and formVersion are equal. A matched local object keeps its file
     * fields but takes the server's name, map and checksum. For example, with current {A v1, B v1}
     * and declared {A v1, A v2}, keep is [the local A v1 (updated), a new A v2] and ended is [B
     * v1].
     */
    public static Merge merge(List<TestFormDefinition> current, List<TestFormDefinition> declared) {
        Merge result = new Merge();
        List<TestFormDefinition> leftOver = new ArrayList<>(current);
        for (TestFormDefinition form : declared) {
            TestFormDefinition match = null;
            for (TestFormDefinition existing : leftOver) {
                if (same(existing, form)) {
                    match = existing;
                    break;
                }
            }
            if (match != null) {
                // Removing the match stops one local form from matching twice and keeps it out of
                // ended.
                leftOver.remove(match);
                match.formName = form.formName;
                match.formMap = form.formMap;
                match.checksum = form.checksum;
                form = match;
            }
            result.keep.add(form);
        }
        result.ended.addAll(leftOver);
        return result;
    }

    public static List<String> download(List<TestFormDefinition> forms, Fetcher fetcher,
                                        Storage storage) {
        List<String> failures = new ArrayList<>();
        for (TestFormDefinition form : forms) {
            // A form is skipped only if it is downloaded, its file still exists, and the server
            // gave no checksum or one equal to the stored file's checksum, ignoring case.
            if (form.isDownloaded() && storage.exists(form.filePath)
                    && (form.checksum == null || form.checksum.equalsIgnoreCase(form.fileChecksum))) {
                continue;
            }
            try {
                byte[] bytes = fetcher.fetch(form);
                String hash = FormDefinitionDownloads.sha256(bytes);
                // An empty or null server checksum skips verification. On a mismatch the form is
                // left untouched and only a failure line is added.
                if (form.checksum != null && !form.checksum.isEmpty()
                        && !form.checksum.equalsIgnoreCase(hash)) {
                    failures.add(form + ": checksum expected " + form.checksum
                            + " got " + hash);
                    continue;
                }
                form.filePath = storage.write(form, bytes);
                form.fileChecksum = hash;
                form.downloadedDate = new Date();
            } catch (Exception e) {
                failures.add(form + ": " + e.getMessage());
            }
        }
        return failures;
    }

    public static RecordState stateOf(TestCollectedData record,
                                      TestFormDefinition local, String currentVersion) {
        // With no local definition, the record's state depends only on whether it was sent and
        // whether a current version was given.
        if (local == null) {
            if (record.sentDate != null) {
                return currentVersion != null ? RecordState.SENT : RecordState.ENDED_SENT;
            }
            if (currentVersion != null) return RecordState.NEW_VERSION;
            return RecordState.ENDED_NOT_SENT;
        }
        // Drafts are reported as NOT_FINISHED before any send error is looked at.
        if (record.isDraft()) {
            return RecordState.NOT_FINISHED;
        }
        if (record.sendError != null) {
            // The error text is matched by substring, and the first match wins. Both form-level
            // codes map to REFUSED_VERSION, and any other error maps to REFUSED_OTHER.
            if (record.sendError.contains("form_version_not_found")
                    || record.sendError.contains("form_not_found")) {
                return RecordState.REFUSED_VERSION;
            }
            if (record.sendError.contains("not_a_tester")) {
                return RecordState.REFUSED_TESTER;
            }
            return RecordState.REFUSED_OTHER;
        }
        return record.sentDate != null ? RecordState.SENT : RecordState.TO_SEND;
    }

    public static List<String> answersIn(XmlPullParser xml) throws Exception {
        List<String> answers = new ArrayList<>();
        String field = null;
        String text = null;
        // Walks from the parser's current event to the end of the document. Only leaf elements
        // count, because a child's start tag replaces field and its end tag resets field to null.
        // So a parent's end tag never equals field, and <age> 34 </age> gives "age: 34".
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG) {
                field = xml.getName();
                text = null;
            } else if (event == XmlPullParser.TEXT) {
                text = xml.getText();
            } else if (event == XmlPullParser.END_TAG) {
                if (xml.getName().equals(field) && text != null && !text.trim().isEmpty()
                        && RECORDED.contains(field) == false) {
                    answers.add(field + ": " + text.trim());
                }
                field = null;
                text = null;
            }
        }
        return answers;
    }

    public static boolean openable(TestFormDefinition form, Storage storage) {
        return form != null && form.isDownloaded() && storage.exists(form.filePath);
    }

    private static boolean same(TestFormDefinition a, TestFormDefinition b) {
        // A form with a null id or version never matches, so it always counts as new in merge.
        return a.formId != null && a.formId.equals(b.formId)
                && a.formVersion != null && a.formVersion.equals(b.formVersion);
    }
}
