package org.zendazo.hds.explorer.io;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.io.addon.AddOnSyncStatus;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData;

/**
 * Decides the upload state of collected records.
 */
public final class CoreUploadStatus {

    private CoreUploadStatus() {
    }

    /** Whether the record is finished as far as the upload is concerned and must not be sent again. */
    public static boolean isAccepted(boolean uploaded, boolean uploadedWithError) {
        return uploaded && !uploadedWithError;
    }

    /** Whether the record is still waiting to be sent. */
    public static boolean isPending(boolean uploaded, boolean uploadedWithError) {
        return !uploaded && !uploadedWithError;
    }

    /** Whether the most recent attempt to send the record failed. */
    public static boolean isRejected(boolean uploaded, boolean uploadedWithError) {
        // The error flag alone decides, whatever uploaded says. A record flagged both uploaded and
        // with error is therefore rejected, not accepted.
        return uploadedWithError;
    }

    /** Whether the record has been accepted. */
    public static boolean isAccepted(CoreCollectedData record) {
        return record != null && isAccepted(record.uploaded, record.uploadedWithError);
    }

    /**
     * Whether the collected data screen opens the record read-only: only accepted records do.
     *
     * @param record the collected data
     * @return whether it is accepted.
     */
    public static boolean opensReadOnly(CoreCollectedData record) {
        return isAccepted(record);
    }

    /**
     * Whether the record has not been accepted yet.
     */
    public static boolean isOwed(CoreCollectedData record) {
        // A null record is neither owed nor accepted.
        return record != null && isOwed(record.uploaded, record.uploadedWithError);
    }

    public static boolean isOwed(boolean uploaded, boolean uploadedWithError) {
        // Pending and rejected records are both owed.
        return !isAccepted(uploaded, uploadedWithError);
    }

    /**
     * The records among these that the upload has accepted, in their order.
     */
    public static List<CoreCollectedData> acceptedOnly(Iterable<CoreCollectedData> records) {
        List<CoreCollectedData> accepted = new ArrayList<>();
        if (records == null) {
            return accepted;
        }
        for (CoreCollectedData record : records) {
            if (isAccepted(record)) {
                accepted.add(record);
            }
        }
        return accepted;
    }

    /** Unsent totals for the complete upload operation: both core and add-on records. */
    public static final class UnsentCounts {
        public long drafts;
        /** Records waiting to be sent. */
        public long pending;
        /** Records held back: not on this tablet, or held by the server's answer. */
        public long held;
        /** Records whose last attempt was rejected. */
        public long rejected;
        /** Not a rejection of this record: retry only after an upstream record is accepted. */
        public long waiting;

        /** Pending, rejected and waiting records; drafts and held records are not counted. */
        public long total() {
            // Only drafts and held records remain outside the total, so hasAny is false when
            // nothing else is left.
            return pending + rejected + waiting;
        }

        public boolean hasAny() {
            return total() > 0;
        }
    }

    /**
     * Counts the unsent core and add-on records.
     */
    public static UnsentCounts countUnsent(Iterable<CoreCollectedData> core,
                                           Iterable<AddOnCollectedData> addOns) {
        UnsentCounts counts = new UnsentCounts();
        if (core != null) {
            for (CoreCollectedData record : core) {
                if (record == null) {
                    continue;
                }
                // Checked first, so a record not on this tablet counts as held even when it is
                // also rejected or pending.
                if (ReturnedRecords.notOnThisTablet(record)) {
                    counts.held++;
                } else if (isRejected(record.uploaded, record.uploadedWithError)) {
                    UploadRejection rejection = UploadRejection.of(record);
                    // HELD counts as held, DEPENDENCY as waiting, and every other rejection as
                    // rejected.
                    if (rejection == UploadRejection.HELD) counts.held++;
                    else if (rejection == UploadRejection.DEPENDENCY) counts.waiting++;
                    else counts.rejected++;
                } else if (isPending(record.uploaded, record.uploadedWithError)) {
                    // A record uploaded without error matches no branch and is not counted.
                    counts.pending++;
                }
            }
        }
        if (addOns != null) {
            for (AddOnCollectedData record : addOns) {
                if (record == null) {
                    continue;
                }
                if (record.isDraft()) {
                    // A draft counts only when it is editable, and a draft is never pending.
                    if (record.isEditable()) counts.drafts++;
                } else if (!record.isCompleted()) {
                    // Not completed: not counted.
                } else if (record.returnedNotHere) {
                    counts.held++;
                } else if (AddOnSyncStatus.isFailed(record.syncStatus)) {
                    UploadRejection rejection = UploadRejection.of(record);
                    if (rejection == UploadRejection.HELD) counts.held++;
                    else if (rejection == UploadRejection.DEPENDENCY) counts.waiting++;
                    else counts.rejected++;
                } else if (AddOnSyncStatus.isPendingUpload(record.syncStatus)) {
                    counts.pending++;
                }
            }
        }
        return counts;
    }
}
