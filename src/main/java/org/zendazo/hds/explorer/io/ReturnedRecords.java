package org.zendazo.hds.explorer.io;

import java.io.File;

import org.zendazo.hds.explorer.model.CoreCollectedData;

/**
 * Records the server has returned for correction.
 */
public final class ReturnedRecords {

    private ReturnedRecords() { }

    /**
     * A returned record whose answers are not on this tablet: it was returned to the tablet that
     * holds them, so it is held here rather than sent or corrected.
     */
    public static boolean notOnThisTablet(CoreCollectedData record) {
        return record.uploadReturned && (record.formFilename == null || !new File(record.formFilename).isFile());
    }
}
