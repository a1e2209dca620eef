/*
 * For each collected data item whose entity is a member or household correction, deletes the row
 * with its entity id from that correction's box; items of any other entity are ignored.
 */
package org.zendazo.hds.explorer.io;

import io.objectbox.BoxStore;

import java.util.List;

import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.HouseholdCorrection;
import org.zendazo.hds.explorer.model.MemberCorrection;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/**
 * Removes the member and household correction rows behind the given collected data.
 */
public final class AcceptedCorrections {

    private AcceptedCorrections() { }

    public static void removeRowsOf(BoxStore db, List<CoreCollectedData> collectedData) {
        // An empty list deletes nothing, and a null list throws.
        for (CoreCollectedData data : collectedData) {
            if (data.formEntity == CoreFormEntity.MEMBER_CORRECTION) {
                db.boxFor(MemberCorrection.class).remove(data.formEntityId);
            }
            if (data.formEntity == CoreFormEntity.HOUSEHOLD_CORRECTION) {
                db.boxFor(HouseholdCorrection.class).remove(data.formEntityId);
            }
        }
    }

}
