package org.zendazo.hds.explorer.io.addon;

/**
 * Reads an add-on record's sync status: "SYNCED", "FAILED", "PENDING", or null before its first
 * upload. Case is ignored.
 */
public final class AddOnSyncStatus {

    private AddOnSyncStatus() { }

    /** The server accepted the record. */
    public static boolean isSynced(String syncStatus) {
        return "SYNCED".equalsIgnoreCase(syncStatus);
    }

    /** The last upload of the record failed. */
    public static boolean isFailed(String syncStatus) {
        return "FAILED".equalsIgnoreCase(syncStatus);
    }

    /** The record still waits for its upload: neither synced nor failed. */
    public static boolean isPendingUpload(String syncStatus) {
        // Null, "PENDING" and any unknown status all count as pending.
        return !isSynced(syncStatus) && !isFailed(syncStatus);
    }

    /** The status after an edit: a failed record was corrected, so it waits to be sent again. */
    public static String afterSave(String syncStatus) {
        // Only FAILED changes; "SYNCED" stays synced and null stays null, so an edit never sends a
        // synced record again.
        return isFailed(syncStatus) ? "PENDING" : syncStatus;
    }

    /** The error after an edit: the failure it told of was corrected. */
    public static String errorAfterSave(String syncStatus, String syncError) {
        // Each afterSave method must get the status read before the edit: passed "PENDING", it
        // keeps the old error.
        return isFailed(syncStatus) ? null : syncError;
    }

    /** The error class after an edit, cleared with the error. */
    public static String errorClassAfterSave(String syncStatus, String syncErrorClass) {
        return isFailed(syncStatus) ? null : syncErrorClass;
    }
}
