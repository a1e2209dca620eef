/*
 * Writes a Residency into the object store field by field. put converts the enum fields to strings
 * and sends the strings in one native collect call and the dates in a second. It then writes the
 * id the store returns back into the entity. Property ids are read once from Residency_, and the
 * Factory lets the store build a cursor for a transaction.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ResidencyEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.ResidencyStartTypeConverter;

/**
 * CURSOR class for entity in Database
 */
public final class ResidencyCursor extends Cursor<Residency> {

    private final static Residency_.ResidencyIdGetter ID_GETTER = Residency_.__ID_GETTER;

    private final static int __ID_householdCode = Residency_.householdCode.id;
    private final static int __ID_memberCode = Residency_.memberCode.id;
    private final static int __ID_startType = Residency_.startType.id;
    private final static int __ID_startDate = Residency_.startDate.id;
    private final static int __ID_endType = Residency_.endType.id;
    private final static int __ID_endDate = Residency_.endDate.id;

    /**
     * One converter instance per cursor, reused on every put.
     */
    @Internal
    private final ResidencyStartTypeConverter startTypeConverter = new ResidencyStartTypeConverter();
    @Internal
    private final ResidencyEndTypeConverter endTypeConverter = new ResidencyEndTypeConverter();

    public ResidencyCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Residency_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Residency entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Residency entity) {
        // A property id of 0 tells collect to skip that slot, so a null field is left unset rather
        // than stored as an empty value.
        int __id1 = entity.householdCode != null ? __ID_householdCode : 0;
        String householdCode = entity.householdCode;
        int __id2 = entity.memberCode != null ? __ID_memberCode : 0;
        String memberCode = entity.memberCode;

        //converters
        int __id7 = entity.startType != null ? __ID_startType : 0;
        String startType = __id7 != 0 ? startTypeConverter.convertToDatabaseValue(entity.startType) : null;
        int __id8 = entity.endType != null? __ID_endType : 0;
        String endType = __id8 != 0? endTypeConverter.convertToDatabaseValue(entity.endType) : null;

        // Flag 1 opens a multi-call put with key 0 and fills up to four string slots here. The
        // object is only completed by the call with flag 2 below.
        Cursor.collect400000(this.cursor, 0, 1, __id1, __id1 != 0 ? householdCode : null, __id2, __id2 != 0 ? memberCode:null,
                __id7, __id7 != 0 ? startType : null,
                __id8, __id8 != 0 ? endType : null);

        // The two id variables are reused for the date slots, so each date's presence is decided
        // afresh here.
        __id1 = entity.startDate != null ? __ID_startDate : 0;
        Date startDate = entity.startDate;

        __id2 = entity.endDate != null ? __ID_endDate : 0;
        Date endDate = entity.endDate;

        // Flag 2 completes the put begun above, using entity.id as the key. Dates go in as epoch
        // milliseconds in long slots, and unused slots are 0. When entity.id is 0 the store
        // assigns a new id, which is returned.
        long id = Cursor.collect004000(this.cursor, entity.id, 2,
                __id1, (__id1 != 0) ? startDate.getTime() : 0,
                __id2, (__id2 != 0) ? endDate.getTime() : 0,
                0, 0,
                0, 0);

        entity.id = id; //Update the entity.id with the new value from the cursor

        return id;
    }

    @Internal
    static final class Factory implements CursorFactory<Residency> {
        @Override
        public Cursor<Residency> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ResidencyCursor(tx, cursor, boxStore);
        }
    }
}
