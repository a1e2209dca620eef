/*
 * Writes a Round into the object store in a single native collect call and writes the id the store
 * returns back into the entity. The Factory builds one cursor per transaction.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class RoundCursor extends Cursor<Round> {
    private final static Round_.RoundIdGetter ID_GETTER = Round_.__ID_GETTER;

    private final static int __ID_roundNumber = Round_.roundNumber.id;
    private final static int __ID_startDate = Round_.startDate.id;
    private final static int __ID_endDate = Round_.endDate.id;
    private final static int __ID_description = Round_.description.id;

    public RoundCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Round_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Round entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Round entity) {
        // A property id of 0 makes collect skip the slot, so a null description or date is left
        // unset.
        int __id1 = entity.description != null ? __ID_description : 0;
        String description = entity.description;

        int __id2 = entity.startDate != null ? __ID_startDate : 0;
        Date startDate = entity.startDate;

        int __id3 = entity.endDate != null ? __ID_endDate : 0;
        Date endDate = entity.endDate;

        // Flag 3 starts and completes the put in one call. The slots run strings, a byte array,
        // three longs, then ints, a float and a double. roundNumber is widened into the third long
        // slot and is always written, even when 0. Dates go in as epoch milliseconds, and an
        // entity.id of 0 gets a new id.
        long id = Cursor.collect313311(this.cursor, entity.id, 3,
                __id1, __id1 != 0 ? description : null,
                0, null, 0, null,
                0, null,
                __id2, (__id2 != 0) ? startDate.getTime() : 0,
                __id3, (__id3 != 0) ? endDate.getTime() : 0, __ID_roundNumber, entity.roundNumber,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0);

        entity.id = id;

        return id;
    }

    @Internal
    static final class Factory implements CursorFactory<Round> {
        @Override
        public Cursor<Round> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RoundCursor(tx, cursor, boxStore);
        }
    }
}
