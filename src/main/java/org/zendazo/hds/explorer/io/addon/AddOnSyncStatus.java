package org.zendazo.hds.explorer.io.addon;

/**
 * Reads an add-on record's sync status: "SYNCED", "FAILED", "PENDING", or null before its first
 * upload. Case is ignored.
 */
public final class AddOnSyncStatus {

    private AddOnSyncStatus() { }

    /** The last upload of the record failed. */
    public static boolean isFailed(String syncStatus) {
        return "FAILED".equalsIgnoreCase(syncStatus);
    }

    /** The record still waits for its upload: neither synced nor failed. */
    public static boolean isPendingUpload(String syncStatus) {
        return !"SYNCED".equalsIgnoreCase(syncStatus) && !isFailed(syncStatus);
    }
}
