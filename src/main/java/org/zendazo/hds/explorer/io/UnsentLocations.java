package org.zendazo.hds.explorer.io;

import io.objectbox.BoxStore;

import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/** Whether a location registered on this tablet still waits for the server to accept its form. */
public final class UnsentLocations {

    private UnsentLocations() { }

    /** The location has a registration form here that the server has not accepted yet. */
    public static boolean isUnsent(BoxStore store, Location location) {
        // The query matches any record whose formEntityId equals this id, whatever its entity.
        for (CoreCollectedData record : store.boxFor(CoreCollectedData.class)
                .query(CoreCollectedData_.formEntityId.equal(location.id)).build().find()) {
            // Only a LOCATION form counts. One owed record is enough to call the location unsent.
            if (record.formEntity == CoreFormEntity.LOCATION && CoreUploadStatus.isOwed(record)) return true;
        }
        return false;
    }
}
