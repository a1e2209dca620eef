package org.zendazo.hds.explorer.data.status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.followup.TrackingList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;

/**
 * Per-row due/collected bookkeeping for follow-up forms. The
 * {@code followUpEntry} key of a submission -
 * {@code {listCode}|{listId}|{subjectType}|{subjectCode}|{subjectVisitCode}} - marks both
 * the subject and the form, so a form collected for subject X never closes subject Y's
 * row.
 *
 * Forms are stored comma-joined on {@code subjectForms} of the subject row.
 */
public final class FollowUpEntries {

    private static final String SEPARATOR = "|";

    private FollowUpEntries() {
    }

    /**
     * The subject marker stored on a submission's {@code followUpEntry}.
     * {@code list} may be null.
     */
    public static String keyOf(TrackingList list, TrackingSubjectList row) {
        // Example: list code "L1", listId 7, type "member", code "M01", no visit code gives
        // "L1|7|MEMBER|M01|". The type is upper-cased and the other parts are trimmed but keep
        // their case. Any change to this format stops earlier submissions from matching in
        // counts().
        if (row == null) return null;
        return part(list != null ? list.code : null) + SEPARATOR
                + row.listId + SEPARATOR
                + part(row.subjectType).toUpperCase() + SEPARATOR
                + part(row.subjectCode) + SEPARATOR
                + part(row.subjectVisitCode);
    }

    private static String part(String value) {
        return value == null ? "" : value.trim();
    }

    /** The forms a row asks for, trimmed and de-duplicated, in declaration order. */
    public static List<String> formsOf(TrackingSubjectList row) {
        List<String> out = new ArrayList<>();
        if (row == null || row.subjectForms == null) return out;
        for (String raw : row.subjectForms.split(",")) {
            String form = raw.trim();
            // Blanks and repeats are dropped, so " A, B,,A" gives [A, B].
            if (!form.isEmpty() && !out.contains(form)) out.add(form);
        }
        return out;
    }

    /**
     * True when a COMPLETED submission closes an asked (row, form) pair. The subject
     * marker on the submission must equal the row's marker, so collecting the same form
     * for another subject never marks this row done.
     */
    public static boolean counts(AddOnCollectedData submission, String rowKey) {
        return submission != null
                && rowKey != null
                && rowKey.equals(submission.followUpEntry)
                && submission.isCompleted();
    }

    /** The asked forms a row has already closed. */
    public static List<String> collectedForms(TrackingSubjectList row, String rowKey,
                                              Iterable<AddOnCollectedData> existing) {
        List<String> done = new ArrayList<>();
        if (existing == null) return done;
        // Each asked form is added at most once, however many submissions match, so the result
        // never exceeds formsOf(row).
        for (String form : formsOf(row)) {
            for (AddOnCollectedData submission : existing) {
                if (counts(submission, rowKey) && form.equals(submission.formId)) {
                    done.add(form);
                    break;
                }
            }
        }
        return done;
    }

    /** True when a row still asks for at least one unfinished form. */
    public static boolean isDue(TrackingSubjectList row, String rowKey,
                                Iterable<AddOnCollectedData> existing) {
        // A row asking no forms is never due, because 0 < 0 is false.
        return collectedForms(row, rowKey, existing).size() < formsOf(row).size();
    }

    /**
     * The list's name, falling back to its title, then to its code ("" when none).
     */
    public static String listName(TrackingList list) {
        if (list == null) return "";
        if (!StringUtil.isBlank(list.name)) return list.name;
        if (!StringUtil.isBlank(list.title)) return list.title;
        return list.code == null ? "" : list.code;
    }

    /**
     * Every due row of the subject, resolved to its list in {@code schedule}. Rows whose
     * list is not visible for {@code modules} are skipped, as are rows fully collected.
     */
    public static List<Due> dueFor(String subjectType, String subjectCode,
                                   Iterable<TrackingSubjectList> entries,
                                   Collection<TrackingList> schedule,
                                   Iterable<AddOnCollectedData> collected,
                                   Collection<String> modules) {
        List<Due> dues = new ArrayList<>();
        // The subject code must match exactly. The subject type is compared ignoring case.
        if (subjectType == null || subjectCode == null || entries == null) return dues;

        for (TrackingSubjectList row : entries) {
            if (row == null || !subjectCode.equals(row.subjectCode)
                    || !subjectType.equalsIgnoreCase(row.subjectType)) continue;
            TrackingList list = listOf(schedule, row.trackingId);
            // A row whose trackingId has no list in the schedule is skipped, because a missing
            // list is never visible.
            if (!MemberDue.isListVisible(list, modules)) continue;
            List<String> pending = formsOf(row);
            // The key needs the resolved list, because the list code is part of it.
            pending.removeAll(collectedForms(row, keyOf(list, row), collected));
            if (!pending.isEmpty()) dues.add(new Due(list, row, pending));
        }
        return dues;
    }

    /** The first due whose asked forms include {@code formName}, or null when the form was not asked. */
    public static Due asking(List<Due> dues, String formName) {
        if (dues == null || formName == null) return null;
        for (Due due : dues) {
            if (due.forms.contains(formName)) return due;
        }
        return null;
    }

    /**
     * The forms asked by the dues, each mapped to the name of the first list asking for it,
     * in due order.
     */
    public static Map<String, String> askedForms(List<Due> dues) {
        Map<String, String> asked = new LinkedHashMap<>();
        if (dues == null) return asked;
        for (Due due : dues) {
            for (String form : due.forms) {
                // The first list asking a form keeps it. Later dues asking the same form do not
                // rename it.
                if (!asked.containsKey(form)) asked.put(form, due.listName());
            }
        }
        return asked;
    }

    /**
     * One list's completion, 0-100. Rows are grouped by their listId; each group scores its
     * collected share of its asked forms (100 when it asks none), and the groups are
     * averaged equally. 0 when the list has no rows.
     */
    public static int completion(TrackingList list, Iterable<TrackingSubjectList> entries,
                                 Iterable<AddOnCollectedData> collected) {
        // Example: one group asks 2 forms and has 1 collected, giving 50; another asks none,
        // giving 100; the average is 75.
        Map<Integer, int[]> bySubject = new LinkedHashMap<>(); // listId -> {asked, collected}
        if (list == null || entries == null) return 0;
        for (TrackingSubjectList row : entries) {
            // Only rows of this list are counted.
            if (row == null || row.trackingId != list.id) continue;
            int[] counts = bySubject.get(row.listId);
            if (counts == null) bySubject.put(row.listId, counts = new int[2]);
            counts[0] += formsOf(row).size();
            counts[1] += collectedForms(row, keyOf(list, row), collected).size();
        }
        if (bySubject.isEmpty()) return 0;
        int total = 0;
        for (int[] counts : bySubject.values()) {
            // The share is truncated, so 1 of 3 collected gives 33.
            total += counts[0] == 0 ? 100 : (int) (100.0 * counts[1] / counts[0]);
        }
        // Integer division floors the average.
        return total / bySubject.size();
    }

    private static TrackingList listOf(Collection<TrackingList> lists, long id) {
        if (lists == null) return null;
        for (TrackingList list : lists) {
            if (list != null && list.id == id) return list;
        }
        return null;
    }

    /** A subject row that still asks for form(s), with the list it belongs to. */
    public static final class Due {
        public final TrackingList list;
        public final TrackingSubjectList entry;
        public final List<String> forms;

        Due(TrackingList list, TrackingSubjectList entry, List<String> forms) {
            this.list = list;
            this.entry = entry;
            this.forms = forms;
        }

        /** The list's name, falling back to its title, then its code. */
        public String listName() {
            return FollowUpEntries.listName(list);
        }
    }
}
