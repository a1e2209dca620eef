package org.zendazo.hds.explorer.io;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.data.VersionFormMap;
import org.zendazo.hds.explorer.main.hdsforms.FormVersionChoice;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.enums.SyncStatus;
import org.xmlpull.v1.XmlPullParser;

/**
 * Downloads the form definitions named in the manifest. Fetching, storing and saving are handed in
 * by the caller; this class decides what to download and checks the bytes against the checksum.
 */
public final class FormDefinitionDownloads {

    private FormDefinitionDownloads() {}

    /** One formdefinition element of the manifest. */
    public static final class Entry {
        public String formId;
        public String formVersion;
        public String checksum;
        public String status;
        public String formMap;
        public String formName;
        public String definitionFormat;
        public Long publishOrder;
        public Boolean active;
        public Integer minTabletBuild;
        public String effectiveFrom;
        public String effectiveTo;
    }

    /** The result of one download run. */
    public static final class Outcome {
        /** Definitions downloaded in this run. */
        public int downloaded;
        /** Definitions whose file is on the tablet, downloaded now or before. */
        public int onTablet;
        public final List<Failure> failures = new ArrayList<>();

        public boolean hasFailures() {
            return !failures.isEmpty();
        }

        public SyncStatus status() {
            return hasFailures() ? SyncStatus.STATUS_SYNC_ERROR : SyncStatus.STATUS_SYNCED;
        }
    }

    public enum Reason {
        DOWNLOAD, CHECKSUM, WRITE, NOT_PUBLISHED,
        /** Only versions for a newer tablet build are published. */
        NEEDS_NEWER_APP
    }

    /** One definition that could not be downloaded, or one form without a published definition. */
    public static final class Failure implements Serializable {
        public final String formId;
        public final String formVersion;
        public final Reason reason;
        public final String detail;
        /** A previously downloaded file of this definition is still on the tablet. */
        public final boolean previousKept;

        public Failure(String formId, String formVersion, Reason reason, String detail) {
            this(formId, formVersion, reason, detail, false);
        }

        public Failure(String formId, String formVersion, Reason reason, String detail, boolean previousKept) {
            this.formId = formId;
            this.formVersion = formVersion;
            this.reason = reason;
            this.detail = detail;
            this.previousKept = previousKept;
        }

        @Override
        public String toString() {
            return formId + (formVersion == null ? "" : " v" + formVersion)
                    + ": " + reason + (detail != null ? " (" + detail + ")" : "");
        }
    }

    public interface Fetcher {
        byte[] fetch(AddOnFormDefinition record) throws Exception;
    }

    public interface Storage {
        boolean exists(String filePath);
        /** Writes the bytes for this record and answers the path written to. */
        String write(AddOnFormDefinition record, byte[] data) throws Exception;
    }

    public interface Saver {
        void save(AddOnFormDefinition record);
    }

    /**
     * Takes the checksum the server now states. A file downloaded before fileChecksum was kept is
     * taken to match the checksum it was downloaded under.
     */
    public static void noteServerChecksum(AddOnFormDefinition record, String checksum) {
        // Done before the checksum is replaced, so an older file keeps the checksum it was fetched
        // under and can be seen as out of date.
        if (record.fileChecksum == null && record.isDownloaded() && record.checksum != null) {
            record.fileChecksum = record.checksum;
        }
        record.checksum = checksum;
    }

    public static Outcome run(List<AddOnFormDefinition> records, Fetcher fetcher, Storage storage, Saver saver) {
        // Uses tablet build 4 when no build is given.
        return run(records, fetcher, storage, saver, 4);
    }

    /**
     * Downloads every version openable by the given tablet build whose file is missing or no longer
     * current. A file already on the tablet is counted as on the tablet even when its update fails.
     */
    public static Outcome run(List<AddOnFormDefinition> records, Fetcher fetcher, Storage storage, Saver saver, int currentBuild) {
        Outcome outcome = new Outcome();
        for (AddOnFormDefinition record : FormVersionChoice.openable(records, currentBuild)) {
            boolean known = record.isDownloaded() && storage.exists(record.filePath);
            // A current file on the tablet is counted and not fetched again.
            if (known && record.fileIsCurrent()) { outcome.onTablet++; continue; }
            // A stale file on the tablet still counts even if its update below fails, since the
            // old file stays usable.
            if (known) outcome.onTablet++;
            byte[] data;
            try {
                data = fetcher.fetch(record);
            } catch (Exception e) {
                outcome.failures.add(new Failure(record.formId, record.formVersion,
                        Reason.DOWNLOAD, e.getMessage(), known));
                continue;
            }
            String checksum = sha256(data);
            // Without a stated checksum the bytes are taken as they are.
            if (record.checksum != null && !record.checksum.isEmpty() && !record.checksum.equalsIgnoreCase(checksum)) {
                outcome.failures.add(new Failure(record.formId, record.formVersion, Reason.CHECKSUM,
                        "expected " + record.checksum + " got " + checksum,
                        known));
                continue;
            }
            String filePath;
            try {
                filePath = storage.write(record, data);
            } catch (Exception e) {
                outcome.failures.add(new Failure(record.formId, record.formVersion, Reason.WRITE, e.getMessage(), known));
                continue;
            }
            // Record fields change only after the write succeeded, so a failure leaves the
            // previous file's path and checksum in place.
            record.fileChecksum = checksum;
            record.filePath = filePath;
            record.downloadedDate = new Date();
            saver.save(record);
            outcome.downloaded++;
            // A stale file was counted already above; this avoids counting it twice.
            if (!known) outcome.onTablet++;
        }
        return outcome;
    }

    public static AddOnFormDefinition active(List<AddOnFormDefinition> records) {
        return FormVersionChoice.active(records);
    }

    /** One formdefinition element: its fixed leading tags, then any optional tags until its end tag. */
    public static Entry readEntry(XmlPullParser parser) throws Exception {
        Entry record = new Entry();
        String mappedFormMap = null;
        record.formMap = parser.getAttributeValue(null, "formMap");
        // These tags must come in this fixed order, each one after the other; a reordered manifest
        // reads the wrong values.
        record.formId = readTagValue("formId", parser);
        record.formVersion = readTagValue("formVersion", parser);
        record.checksum = readTagValue("checksum", parser);
        record.status = readTagValue("status", parser);
        record.definitionFormat = readTagValue("definitionFormat", parser);
        record.effectiveFrom = readTagValue("effectiveFrom", parser);
        record.effectiveTo = readTagValue("effectiveTo", parser);
        Map<String, String> values = new HashMap<>();
        while (true) {
            parser.nextTag();
            // Stop at this element's own end tag; optional tags may come in any order.
            if (parser.getEventType() == XmlPullParser.END_TAG && "formdefinition".equals(parser.getName())) break;
            String tag = parser.getName();
            // mappings holds child elements and is read by its own reader.
            if ("mappings".equals(tag)) {
                // A mappings element overrides the formMap attribute, applied after the loop.
                mappedFormMap = VersionFormMap.encode(VersionFormMap.readElements(parser));
                continue;
            }
            // Any other tag: its direct text, skipping nested elements.
            StringBuilder text = new StringBuilder();
            // Depth starts at 1 inside the tag; only text directly under it is kept, and the end
            // of the document ends the loop.
            for (int depth = 1; depth > 0; ) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) depth++;
                else if (event == XmlPullParser.END_TAG) depth--;
                else if (event == XmlPullParser.TEXT && depth == 1) text.append(parser.getText());
                else if (event == XmlPullParser.END_DOCUMENT) break;
            }
            // A repeated tag keeps its last value.
            values.put(tag, text.toString());
        }
        if (mappedFormMap != null) record.formMap = mappedFormMap;
        record.active = parseActive(values.get("active"));
        record.publishOrder = parsePublishOrder(values.get("publishOrder"));
        record.minTabletBuild = parseMinTabletBuild(values.get("minTabletBuild"));
        record.formName = values.get("formName");
        return record;
    }

    private static String readTagValue(String name, XmlPullParser parser) throws Exception {
        parser.nextTag();
        // An empty element gives "" rather than null; parsers report such a tag as a start and an
        // end.
        if (name.equals(parser.getName()) && parser.isEmptyElementTag()) {
            parser.nextTag(); // move past the end tag of the empty element
            return "";
        }
        int event = parser.next();
        // Null when the element has no text but is not written as an empty tag.
        if (event == XmlPullParser.END_TAG) return null;
        String value = parser.getText();
        parser.nextTag();
        return value;
    }

    /** Null when absent or neither "true" nor "false". */
    public static Boolean parseActive(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        if ("true".equalsIgnoreCase(raw.trim())) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(raw.trim())) return Boolean.FALSE;
        return null;
    }

    public static Long parsePublishOrder(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try { return Long.valueOf(raw.trim()); } catch (NumberFormatException ignored) { return null; }
    }

    public static Integer parseMinTabletBuild(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try { return Integer.valueOf(raw.trim()); } catch (NumberFormatException ignored) { return null; }
    }

    public enum Missing { NOTHING, NOT_KNOWN, NOT_DOWNLOADED }

    /** A failure for each of the forms with no active definition among those received. */
    public static List<Failure> notPublished(List<String> forms, List<AddOnFormDefinition> received) {
        List<Failure> out = new ArrayList<>();
        for (String formId : forms) {
            List<AddOnFormDefinition> versions = new ArrayList<>();
            for (AddOnFormDefinition record : received) {
                if (formId.equals(record.formId)) versions.add(record);
            }
            // Only forms with no active version count; a known but not downloaded version is not
            // reported here.
            if (missing(active(versions)) == Missing.NOT_KNOWN) {
                out.add(new Failure(formId, null,
                        FormVersionChoice.needsNewerApp(versions) ? Reason.NEEDS_NEWER_APP : Reason.NOT_PUBLISHED, null));
            }
        }
        return out;
    }

    public static Missing missing(AddOnFormDefinition record) {
        if (record == null) return Missing.NOT_KNOWN;
        return record.isDownloaded() ? Missing.NOTHING : Missing.NOT_DOWNLOADED;
    }

    public static String sha256(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters in all.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform provides SHA-256, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
