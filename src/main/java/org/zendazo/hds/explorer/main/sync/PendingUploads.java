package org.zendazo.hds.explorer.main.sync;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;

/**
 * The one answer to "does this tablet hold anything unsent".
 */
public final class PendingUploads {

    private PendingUploads() {
    }

    /**
     * What the tablet holds unsent: Core rows not uploaded or uploaded with an error,
     * plus add-on data that is not synced.
     */
    public static CoreUploadStatus.UnsentCounts counts() {
        // Uses the app's shared store; the overload takes any store.
        return counts(ObjectBoxDatabase.get());
    }

    public static CoreUploadStatus.UnsentCounts counts(BoxStore store) {
        // Core rows count when not uploaded or when uploaded with an error. Add-on rows count when
        // their status is null or anything other than "SYNCED", ignoring case.
        return CoreUploadStatus.countUnsent(
                store.boxFor(CoreCollectedData.class).query()
                        .equal(CoreCollectedData_.uploaded, false)
                        .or()
                        .equal(CoreCollectedData_.uploadedWithError, true)
                        .build().find(),
                store.boxFor(AddOnCollectedData.class).query()
                        .notEqual(AddOnCollectedData_.syncStatus, "SYNCED",
                                QueryBuilder.StringOrder.CASE_INSENSITIVE)
                        .or()
                        .isNull(AddOnCollectedData_.syncStatus)
                        .build().find());
    }

    /** The total; throws an unchecked exception when it cannot be counted. */
    public static long count() {
        // A failure while counting is raised rather than read as zero unsent rows, so callers
        // never take a failed count for an empty tablet.
        try {
            return counts().total();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to count unsent data", e);
        }
    }
}
