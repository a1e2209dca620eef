/*
 * Holds one stored state value for an entity as an ObjectBox record. Each record carries the
 * CoreFormEntity kind, a collected id, a key and a string value, and the store assigns the record
 * id on put.
 */
package org.zendazo.hds.explorer.model.oldstate;

import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * Generic stored variable state, used for Entities when they change their states
 *
 */
@Entity
public class SavedEntityState {
    @Id
    public long id;

    public CoreFormEntity formEntity;
    public long collectedId;
    public String objectKey;
    public String objectGsonValue;

    /**
     * ObjectBox uses this no-argument constructor to build instances when reading.
     */
    public SavedEntityState() {

    }

    public SavedEntityState(CoreFormEntity formEntity, long collectedId, String objectKey, String objectGsonValue) {
        this.formEntity = formEntity;
        this.collectedId = collectedId;
        this.objectKey = objectKey;
        this.objectGsonValue = objectGsonValue;
    }
}
