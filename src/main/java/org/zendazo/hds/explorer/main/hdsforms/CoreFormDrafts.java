package org.zendazo.hds.explorer.main.hdsforms;

import io.objectbox.Box;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.CoreFormDraft;
import org.zendazo.hds.explorer.model.CoreFormDraft_;
import org.zendazo.hds.explorer.model.Visit;

/**
 * Unfinished core forms, kept per visit.
 */
public final class CoreFormDrafts {

    private static Box<CoreFormDraft> box() {
        return ObjectBoxDatabase.get().boxFor(CoreFormDraft.class);
    }

    /** The core forms that can be left between sessions */
    public static final List<String> FORMS = Collections.unmodifiableList(Arrays.asList(
            CoreFormDefinitions.PREGNANCY_REGISTRATION,
            CoreFormDefinitions.PREGNANCY_VISIT,
            CoreFormDefinitions.PREGNANCY_OUTCOME,
            CoreFormDefinitions.DEATH,
            CoreFormDefinitions.EXTERNAL_INMIGRATION));

    public static boolean allows(String formId) {
        return formId != null && FORMS.contains(formId);
    }

    public static List<CoreFormDraft> forVisit(Visit visit) {
        return forVisit(box(), visit);
    }

    /** The unfinished work of a visit, oldest first */
    static List<CoreFormDraft> forVisit(Box<CoreFormDraft> box, Visit visit) {
        // A visit without a code gets an empty, mutable list and no query is run.
        if (visit == null || visit.code == null) {
            return new ArrayList<CoreFormDraft>();
        }

        // Both the id and the code must match, so a reused id with a different code does not pick
        // up old drafts.
        return box.query(CoreFormDraft_.visitId.equal(visit.id)
                        .and(CoreFormDraft_.visitCode.equal(visit.code)))
                .order(CoreFormDraft_.createdDate)
                .build()
                .find();
    }

    public static boolean existForVisit(Visit visit) {
        return !forVisit(visit).isEmpty();
    }

    /** The draft of a visit for the given form and subject, or null */
    public static CoreFormDraft find(Visit visit, String formId, String subjectCode) {
        return find(box(), visit, formId, subjectCode);
    }

    static CoreFormDraft find(Box<CoreFormDraft> box, Visit visit, String formId,
                              String subjectCode) {
        if (formId == null || subjectCode == null) {
            return null;
        }

        for (CoreFormDraft draft : forVisit(box, visit)) {
            if (formId.equals(draft.formId) && subjectCode.equals(draft.subjectCode)) {
                return draft;
            }
        }

        return null;
    }

    static CoreFormDraft save(Box<CoreFormDraft> box, CoreFormDraft draft, Visit visit,
                              String visitHousehold, String formId, String subjectCode,
                              String subjectName, String filename, String version,
                              Map<String, String> values, int page, Date createdDate) {
        return save(box, draft, visit, visitHousehold, formId, subjectCode,
                subjectName, filename, version, values, page, createdDate, null);
    }

    /** Pauses a session and returns what was saved */
    public static CoreFormDraft save(CoreFormDraft draft, Visit visit,
                              String visitHousehold, String formId, String subjectCode,
                              String subjectName, String filename, String version,
                              Map<String, String> values, int page, Date createdDate,
                              String startedBy) {
        return save(box(), draft, visit, visitHousehold, formId, subjectCode,
                subjectName, filename, version, values, page, createdDate, startedBy);
    }

    /**
     * {@code startedBy} is only taken when the draft has no starter yet; the
     * first one recorded is kept by every later save.
     */
    static CoreFormDraft save(Box<CoreFormDraft> box, CoreFormDraft draft, Visit visit,
                              String visitHousehold, String formId, String subjectCode,
                              String subjectName, String filename, String version,
                              Map<String, String> values, int page, Date createdDate,
                              String startedBy) {

        if (draft == null) {
            draft = new CoreFormDraft();
        }

        // createdDate is only set on the first save. updatedDate below moves on every save.
        if (draft.createdDate == null) {
            draft.createdDate = createdDate;
        }

        draft.startedBy = CollectorStamp.startedBy(draft.startedBy, startedBy);

        draft.visitId = visit.id;
        draft.visitCode = visit.code;
        draft.householdCode = visitHousehold;
        draft.formId = formId;
        draft.subjectCode = subjectCode;
        draft.subjectName = subjectName;
        draft.formFilename = filename;
        draft.formVersion = version;
        draft.state = encode(values);
        // A negative page is clamped to 0.
        draft.page = Math.max(0, page);
        draft.updatedDate = createdDate;

        box.put(draft);

        return draft;
    }

    /** Discards a session, file included */
    public static void discard(CoreFormDraft draft) {
        remove(box(), draft, null);
    }

    /** Removes a draft and its file, unless the file is {@code superseding} */
    public static void remove(CoreFormDraft draft, String superseding) {
        remove(box(), draft, superseding);
    }

    /** Removes only the draft's row, leaving its file in place */
    static void removeRow(CoreFormDraft draft) {

        if (draft != null) {
            box().remove(draft.id);
        }
    }

    /**
     * Removes a draft together with its working file, except when that file is
     * {@code superseding}, which is kept.
     */
    static void remove(Box<CoreFormDraft> box, CoreFormDraft draft, String superseding) {
        if (draft == null) {
            return;
        }

        // The superseding file is kept because it is still in use. A null superseding deletes any
        // existing file.
        if (draft.formFilename != null && !draft.formFilename.equals(superseding)) {
            File file = new File(draft.formFilename);
            if (file.exists()) {
                file.delete();
            }
        }

        box.remove(draft.id);
    }

    /** Drops every draft of a visit with its files, returning how many there were */
    public static int discardForVisit(Visit visit) {
        return discardForVisit(box(), visit);
    }

    /**
     * Drops the rows of every draft of a visit without deleting their files;
     * those files are added to {@code sparedFiles}. Returns how many drafts
     * there were.
     */
    public static int discardForVisit(Visit visit, List<File> sparedFiles) {
        List<CoreFormDraft> drafts = forVisit(box(), visit);

        for (CoreFormDraft draft : drafts) {
            if (draft.formFilename != null) {
                sparedFiles.add(new File(draft.formFilename));
            }
            // Only the row is removed here. The caller owns the spared files.
            removeRow(draft);
        }

        return drafts.size();
    }

    static int discardForVisit(Box<CoreFormDraft> box, Visit visit) {
        List<CoreFormDraft> drafts = forVisit(box, visit);

        for (CoreFormDraft draft : drafts) {
            remove(box, draft, null);
        }

        return drafts.size();
    }

    /** Removes drafts whose visit no longer exists, returning how many were removed */
    public static int discardOrphans() {
        return discardOrphans(box(), ObjectBoxDatabase.get().boxFor(Visit.class));
    }

    static int discardOrphans(Box<CoreFormDraft> box, Box<Visit> visits) {
        int orphans = 0;

        for (CoreFormDraft draft : box.getAll()) {
            Visit visit = visits.get(draft.visitId);

            // the visit must exist under the same id and the same code
            if (visit == null || draft.visitCode == null || !draft.visitCode.equals(visit.code)) {
                remove(box, draft, null);
                orphans++;
            }
        }

        return orphans;
    }

    /** A visit can only be finished when it has no unfinished core drafts */
    public static boolean allowFinishVisit(List<CoreFormDraft> unfinished) {
        return unfinished == null || unfinished.isEmpty();
    }

    /** The saved answers, for handing back at the moment of resuming */
    public static Map<String, String> state(CoreFormDraft draft) {
        return decode(draft == null ? null : draft.state);
    }

    /** One answer per line, so a stored value can be unpicked column by column */
    static String encode(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        StringBuilder state = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Null answers are dropped, so they come back absent after decoding.
                if (entry.getValue() == null) {
                    continue;
                }

                if (state.length() > 0) {
                    state.append('\n');
                }
                state.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 ships with every JVM
            throw new IllegalStateException(e);
        }

        // A map with only null values is stored as null, the same as an empty map.
        return state.length() == 0 ? null : state.toString();
    }

    static Map<String, String> decode(String state) {
        Map<String, String> values = new LinkedHashMap<String, String>();

        if (state == null || state.isEmpty()) {
            return values;
        }

        try {
            for (String line : state.split("\n")) {
                int at = line.indexOf('=');
                // Lines with no '=' or with an empty key are skipped. Only the first '=' splits
                // the line, so values keep any encoded '='.
                if (at <= 0) {
                    continue;
                }
                values.put(line.substring(0, at),
                        URLDecoder.decode(line.substring(at + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 ships with every JVM
            throw new IllegalStateException(e);
        }

        return values;
    }

    /** The host activity's side of the flow */
    public interface Host {
        /** Called when a core form draft has been saved */
        void onCoreFormDraftSaved();
    }

    private CoreFormDrafts() {
    }
}
