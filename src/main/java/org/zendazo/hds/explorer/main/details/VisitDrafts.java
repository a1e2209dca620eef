package org.zendazo.hds.explorer.main.details;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.AddOnCollectedData;

/**
 * Which add-on drafts belong to the visit being opened, and how they are described.
 */
public final class VisitDrafts {

    private VisitDrafts() {
    }

    /** The entries that are still drafts. */
    public static List<AddOnCollectedData> of(Iterable<AddOnCollectedData> drafts) {
        List<AddOnCollectedData> inProgress = new ArrayList<>();
        // Null entries and non-drafts are dropped; an empty list comes back for null input.
        if (drafts == null) return inProgress;
        for (AddOnCollectedData draft : drafts) {
            if (draft != null && draft.isDraft()) inProgress.add(draft);
        }
        return inProgress;
    }

    /** "Type – description", or whichever of the two is not blank. */
    public static String describe(String typeLabel, String description) {
        String type = typeLabel == null ? "" : typeLabel.trim();
        String detail = description == null ? "" : description.trim();
        // Both blank gives an empty string.
        if (detail.isEmpty()) return type;
        if (type.isEmpty()) return detail;
        return type + " – " + detail;
    }

    /** Whether an editable draft may be resumed. */
    public static boolean canResume(AddOnCollectedData draft, boolean resumeAllowed) {
        return draft != null && draft.isDraft() && draft.isEditable() && resumeAllowed;
    }

    /**
     * The single editable draft, or null when there is none or more than one.
     */
    public static AddOnCollectedData onlyDraft(List<AddOnCollectedData> inProgress) {
        // Two or more drafts give null, so the caller must choose.
        if (inProgress == null || inProgress.size() != 1) return null;
        AddOnCollectedData draft = inProgress.get(0);
        // A single draft that is not editable also gives null.
        return draft != null && draft.isDraft() && draft.isEditable() ? draft : null;
    }

    /**
     * Whether a draft belongs to a visit other than the current one.
     */
    public static boolean isFromEarlierVisit(AddOnCollectedData draft, String currentVisitCode) {
        // A null code on either side never matches as another visit.
        return draft != null
                && draft.isDraft()
                && draft.visitCode != null
                && currentVisitCode != null
                && !draft.visitCode.equals(currentVisitCode);
    }

    /**
     * Whether a completed entry of another visit was completed at or after the current visit's
     * start.
     */
    public static boolean isCompletedInLaterVisit(AddOnCollectedData draft, String currentVisitCode,
                                                  Date visitStartedAt) {
        return draft != null
                && draft.isCompleted()
                && draft.visitCode != null
                && currentVisitCode != null
                && !draft.visitCode.equals(currentVisitCode)
                && draft.completedDate != null
                && visitStartedAt != null
                && !draft.completedDate.before(visitStartedAt);
    }

    /**
     * Whether an entry from another visit is carried into the current one.
     */
    public static boolean isCarriedIntoVisit(AddOnCollectedData draft, String currentVisitCode,
                                             Date visitStartedAt) {
        return isFromEarlierVisit(draft, currentVisitCode)
                || isCompletedInLaterVisit(draft, currentVisitCode, visitStartedAt);
    }
}
