package org.zendazo.hds.explorer.main.hdsforms;

import io.objectbox.Box;
import io.objectbox.query.QueryCondition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.MemberEnumerationDraft;
import org.zendazo.hds.explorer.model.MemberEnumerationDraft_;
import org.zendazo.hds.explorer.model.Visit;

/**
 * Stores, lists and removes the member enumeration drafts of a visit.
 */
public final class MemberEnumerationDrafts {

    private MemberEnumerationDrafts() {}

    private static Box<MemberEnumerationDraft> box() {
        return ObjectBoxDatabase.get().boxFor(MemberEnumerationDraft.class);
    }

    /**
     * A null visit yields an empty, modifiable list rather than null, so callers can test or
     * iterate without a null check.
     */
    public static List<MemberEnumerationDraft> forVisit(Visit visit) {
        if (visit == null) {
            return new ArrayList<>();
        }

        // Both the visit id and the visit code must match, so a draft stored with a different code
        // for the same id is not listed.
        QueryCondition<MemberEnumerationDraft> condition =
                MemberEnumerationDraft_.visitId.equal(visit.id)
                .and(MemberEnumerationDraft_.visitCode.equal(visit.code));

        // Drafts come back oldest first.
        return box().query(condition).order(MemberEnumerationDraft_.createdDate).build().find();
    }

    public static boolean existForVisit(Visit visit) {
        return !forVisit(visit).isEmpty();
    }

    /** Removes the draft row and the form file behind it. */
    public static void discard(MemberEnumerationDraft draft) {
        // With a null kept filename nothing equals the draft's filename, so its form file is
        // always deleted when it exists.
        remove(draft, null);
    }

    /**
     * Removes the draft row and the form file behind it, unless that file is the kept one.
     * @param keptFilename not deleted
     */
    public static void remove(MemberEnumerationDraft draft, String keptFilename) {
        if (draft == null) {
            return;
        }

        // The kept filename is compared as an exact string. A draft with no filename only loses
        // its row.
        if (draft.formFilename != null && !draft.formFilename.equals(keptFilename)) {
            File formFile = new File(draft.formFilename);
            if (formFile.exists()) {
                formFile.delete();
            }
        }
        // The row is removed whatever the outcome of the file delete.
        box().remove(draft.id);
    }

    /** Removes only the draft row, leaving the form file in place. */
    static void removeRow(MemberEnumerationDraft draft) {
        if (draft != null) {
            box().remove(draft.id);
        }
    }

    /** Stores a draft row. */
    public static void save(MemberEnumerationDraft draft) {
        box().put(draft);
    }
}
