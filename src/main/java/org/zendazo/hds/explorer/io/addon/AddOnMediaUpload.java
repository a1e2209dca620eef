package org.zendazo.hds.explorer.io.addon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.zendazo.hds.explorer.model.AddOnCollectedData;

/**
 * The media files that ride an observations upload: which files each record owes, how records are
 * grouped into requests, and the request body (the envelope in part "envelope", each file in a
 * part named by its record's uuid).
 */
public final class AddOnMediaUpload {

    private AddOnMediaUpload() { }

    /** One media file of a record. */
    public static class Entry {
        final String uuid;
        final String name;
        final File file;

        Entry(String uuid, String name, File file) {
            this.uuid = uuid;
            this.name = name;
            this.file = file;
        }
    }

    /** The record's media files, named as the record keeps them and found in the instances folder. */
    public static List<Entry> entriesOf(String uuid, List<String> mediaFiles, File instancesFolder) {
        List<Entry> entries = new ArrayList<>();
        // A null list gives no entries. Blank names are dropped below.
        if (mediaFiles == null) return entries;
        for (String name : mediaFiles) {
            if (name == null || name.trim().isEmpty()) continue;
            File file = new File(name);
            // Relative names resolve in the instances folder and absolute names are used as given.
            // With a null folder, a relative name stays relative.
            if (!file.isAbsolute() && instancesFolder != null) file = new File(instancesFolder, name);
            // The entry keeps only the last path segment as its name.
            entries.add(new Entry(uuid, file.getName(), file));
        }
        return entries;
    }

    /**
     * The requests to post, in the records' order: records without media go together, and each
     * record with media goes alone, so one large file cannot hold back the rest.
     */
    public static List<List<AddOnCollectedData>> requests(List<AddOnCollectedData> records,
                                                          Predicate<AddOnCollectedData> hasMedia) {
        List<List<AddOnCollectedData>> requests = new ArrayList<>();
        List<AddOnCollectedData> plain = new ArrayList<>();
        // For records A (plain), B (media), C (plain), D (plain) this gives [[A], [B], [C, D]],
        // keeping the input order.
        for (AddOnCollectedData record : records) {
            if (!hasMedia.test(record)) {
                plain.add(record);
                continue;
            }
            // The plain records before it go first, keeping parents ahead of their children.
            if (!plain.isEmpty()) requests.add(plain);
            // A fresh list is needed because the old one now sits in requests and must not grow
            // further.
            plain = new ArrayList<>();
            List<AddOnCollectedData> alone = new ArrayList<>();
            alone.add(record);
            requests.add(alone);
        }
        if (!plain.isEmpty()) requests.add(plain);
        return requests;
    }

    /** The request body: the XML alone, or multipart with the files found on disk. */
    public static RequestBody body(String xml, List<Entry> media) {
        MediaType xmlType = MediaType.parse("application/xml; charset=utf-8");
        // With no media, the body is bare XML rather than multipart with an envelope part.
        if (media == null || media.isEmpty()) return RequestBody.create(xml, xmlType);
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("envelope", "envelope.xml", RequestBody.create(xml, xmlType));
        for (Entry entry : media) {
            // This is the same isFile() test missingNames uses, so skipped files are exactly the
            // ones it reports.
            if (entry.file.isFile()) {
                // The part is named by the record's uuid so the server can tie each file to its
                // record. Several files of one record share that name.
                body.addFormDataPart(entry.uuid, entry.name,
                        RequestBody.create(entry.file, MediaType.parse("application/octet-stream")));
            }
        }
        return body.build();
    }

    /** The names of the files that could not be attached because they are not on disk. */
    public static List<String> missingNames(List<Entry> media) {
        List<String> names = new ArrayList<>();
        for (Entry entry : media) {
            if (!entry.file.isFile()) names.add(entry.name);
        }
        return names;
    }
}
