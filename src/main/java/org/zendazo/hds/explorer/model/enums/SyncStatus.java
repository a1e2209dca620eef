package org.zendazo.hds.explorer.model.enums;

/**
 * How the last download of a leg ended, stored as its int code.
 */
public enum SyncStatus {

    /**
     * Codes must stay distinct, since getFrom returns the first constant whose code matches.
     */
    STATUS_SYNCED(1),
    STATUS_SYNC_ERROR(2);

    public final int code;

    SyncStatus(int code) {
        this.code = code;
    }

    /**
     * Unknown codes give null.
     */
    public static SyncStatus getFrom(int code) {
        for (SyncStatus item : values()) {
            if (item.code == code) return item;
        }
        // Any other int, 0 included, gives null; callers must handle that.
        return null;
    }
}
