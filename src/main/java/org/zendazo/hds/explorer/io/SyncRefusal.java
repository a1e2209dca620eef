package org.zendazo.hds.explorer.io;

import java.io.Serializable;

/**
 * The server's refusal to sync with this tablet, read from the {@code X-HDS-Sync-Refused} header
 * and the lowest build it still takes ({@code X-HDS-Min-Version-Code}).
 */
public final class SyncRefusal implements Serializable {

    /** The reason the server gave, such as "app-too-old". */
    public final String reason;
    /** The lowest build the server takes; null when it named none. */
    public final Integer min;

    private SyncRefusal(String reason, Integer min) {
        this.reason = reason;
        this.min = min;
    }

    /** The refusal; null when the refusal header is blank, since then nothing is refused. */
    public static SyncRefusal of(String refusedHeader, String minVersionCodeHeader) {
        // Null means no refusal, and callers rely on that. A header that is only spaces counts as
        // absent too.
        if (refusedHeader == null || refusedHeader.trim().isEmpty()) return null;
        Integer min = null;
        try {
            // " 42 " is trimmed and read as 42. A value such as "12a" leaves min null rather than
            // dropping the refusal.
            if (minVersionCodeHeader != null) min = Integer.valueOf(minVersionCodeHeader.trim());
        } catch (NumberFormatException notANumber) {
            // the refusal stands without a build to name
        }
        // The reason is kept trimmed, so "app-too-old " and "app-too-old" compare equal.
        return new SyncRefusal(refusedHeader.trim(), min);
    }
}
