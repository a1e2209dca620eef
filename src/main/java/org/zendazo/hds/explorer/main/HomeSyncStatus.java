package org.zendazo.hds.explorer.main;

import java.util.Date;
import java.util.Locale;

import org.zendazo.hds.explorer.widget.CalendarDates;

/**
 * Decision and formatting logic for the Home dashboard's sync-status control. Holds no Android or
 * database state: callers pass in the pending correction count and the last-sync timestamp, and
 * this class turns them into what the control displays.
 *
 * <h3>States</h3>
 * <ul>
 *   <li><b>Correction needed</b>: {@code needCorrection > 0}.</li>
 *   <li><b>Up to date</b>: no corrections pending and a sync timestamp exists.</li>
 *   <li><b>No sync yet</b>: no corrections pending and no sync timestamp.</li>
 * </ul>
 */
public final class HomeSyncStatus {

    /** Content width (dp) below which the control is treated as narrow. */
    static final int NARROW_BELOW_WIDTH_DP = 600;

    private final long needCorrection;
    private final Date lastSync;

    private HomeSyncStatus(long pendingCorrections, Date lastSync) {
        // Clamping here lets every reader of needCorrection assume it is never negative, so -3
        // pending behaves exactly like 0.
        this.needCorrection = Math.max(0, pendingCorrections);
        this.lastSync = lastSync;
    }

    /**
     * @param pendingCorrections count of pending corrections; negative values are treated as 0
     * @param lastSync           timestamp of the last sync, or {@code null} if none
     */
    public static HomeSyncStatus of(long pendingCorrections, Date lastSync) {
        return new HomeSyncStatus(pendingCorrections, lastSync);
    }

    /** True when corrections are pending. */
    public boolean needsCorrection() {
        return needCorrection > 0;
    }

    /** Pending correction count, clamped to the int range. */
    public int correctionQuantity() {
        // The clamp matters only above Integer.MAX_VALUE; a bare cast of 2^32 + 5 would wrap to 5,
        // while this returns 2147483647 and keeps a huge count positive.
        return (int) Math.min(needCorrection, Integer.MAX_VALUE);
    }

    /** True when a sync timestamp is known. */
    public boolean hasSynced() {
        return lastSync != null;
    }

    /** Formatted last-sync date/time, or {@code null} when never synced. */
    public String lastSyncText(Locale locale, CalendarDates dates) {
        // The null check comes first so dates is never asked to format a missing timestamp.
        return lastSync == null ? null : dates.dayAndTime(lastSync, locale);
    }

    /**
     * Whether the control is narrow: its width is known ({@code widthDp > 0}) and below
     * {@link #NARROW_BELOW_WIDTH_DP} dp. An unknown width ({@code 0}) counts as wide.
     */
    public static boolean isNarrow(int widthDp) {
        // The widthDp > 0 test keeps an unmeasured control, reported as 0, from being treated as
        // narrow; 599 is narrow, 600 is not.
        return widthDp > 0 && widthDp < NARROW_BELOW_WIDTH_DP;
    }
}
