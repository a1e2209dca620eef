package org.zendazo.hds.explorer.io.addon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.model.AddOnCollectedData;

/**
 * Rules for which add-on observations are offered for upload, and which are held back.
 */
public final class AddOnUploadSelection {

    private AddOnUploadSelection() {
        // Pure helper - not meant to be instantiated.
    }

    /**
     * Whether a completed add-on row is listed with the given status toggles.
     * <p>
     * Incomplete rows are never listed.
     */
    public static boolean isListed(AddOnCollectedData data,
                                   boolean pendingVisible,
                                   boolean syncedVisible,
                                   boolean failedVisible) {
        // Incomplete rows stay hidden whatever the toggles are.
        if (data == null || !data.isCompleted()) {
            return false;
        }
        // Synced is tested before failed; every other status follows the pending toggle.
        if (AddOnSyncStatus.isSynced(data.syncStatus)) {
            return syncedVisible;
        }
        if (AddOnSyncStatus.isFailed(data.syncStatus)) {
            return failedVisible;
        }
        return pendingVisible;
    }

    /**
     * Whether a row may be picked for upload: completed, not marked "not here", and with a
     * sync status pending upload.
     */
    public static boolean isSelectable(AddOnCollectedData data) {
        // Rows marked returnedNotHere are never picked, even when pending.
        return data != null
                && data.isCompleted()
                && !data.returnedNotHere
                && AddOnSyncStatus.isPendingUpload(data.syncStatus);
    }

    /**
     * Split selectable rows into {@link Split#toSend} vs {@link Split#heldBack}, holding back
     * rows whose visit code is in {@code stillOwedVisitCodes}.
     */
    public static Split split(Collection<AddOnCollectedData> selectable,
                              Collection<String> stillOwedVisitCodes) {
        // Passing null switches off the member-code check.
        return split(selectable, stillOwedVisitCodes, null);
    }

    /**
     * The overload that also holds rows whose member code is in {@code memberCodesSentThisRun}.
     */
    public static Split split(Collection<AddOnCollectedData> selectable,
                              Collection<String> stillOwedVisitCodes,
                              Collection<String> memberCodesSentThisRun) {
        // Passing null switches off the form-name check.
        return split(selectable, stillOwedVisitCodes, memberCodesSentThisRun, null);
    }

    /**
     * The full overload: also holds rows whose form file name is in {@code formNamesSentThisRun}.
     * <p>
     * Rows that are not selectable are left out of both lists.
     */
    public static Split split(Collection<AddOnCollectedData> selectable,
                              Collection<String> stillOwedVisitCodes,
                              Collection<String> memberCodesSentThisRun,
                              Collection<String> formNamesSentThisRun) {
        // A null input gives two empty lists.
        Split result = new Split();
        if (selectable == null) {
            return result;
        }
        for (AddOnCollectedData data : selectable) {
            if (!isSelectable(data)) {
                continue;
            }
            // A match on any one of the three codes holds the row back. A null collection switches
            // its check off, and a null field on the row never matches.
            if ((data.visitCode != null && stillOwedVisitCodes != null && stillOwedVisitCodes.contains(data.visitCode))
                    || (data.memberCode != null && memberCodesSentThisRun != null && memberCodesSentThisRun.contains(data.memberCode))
                    || (data.formFilename != null && formNamesSentThisRun != null && formNamesSentThisRun.contains(
                    data.formFilename))) {
                result.heldBack.add(data);
            } else {
                result.toSend.add(data);
            }
        }
        return result;
    }

    /**
     * Whether a visit still owes the server an upload, as {@link CoreUploadStatus} decides it.
     */
    public static boolean isVisitStillOwed(boolean synced, boolean sentThisRun) {
        return CoreUploadStatus.isOwed(synced, sentThisRun);
    }

    /**
     * Both lists are mutable and keep the input's iteration order.
     */
    public static final class Split {
        public final List<AddOnCollectedData> toSend = new ArrayList<>();
        public final List<AddOnCollectedData> heldBack = new ArrayList<>();
    }
}
