/*
 * Writes MaritalRelationship objects into an ObjectBox store through a native cursor handle. put
 * spreads the entity's fields over three collect calls: strings in the first two, and dates and
 * booleans in the last. It tags each value with a property id from the static __ID_ fields, which
 * come from MaritalRelationship_. The start and end status enums pass through their converters and
 * are stored as strings. The nested Factory is what MaritalRelationship_ hands out to build these
 * cursors for a transaction.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.MaritalEndStatusConverter;
import org.zendazo.hds.explorer.model.converters.MaritalStartStatusConverter;
import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;
import org.zendazo.hds.explorer.model.enums.MaritalStartStatus;

public final class MaritalRelationshipCursor extends Cursor<MaritalRelationship> {
    private static final MaritalRelationship_.MaritalRelationshipIdGetter ID_GETTER = MaritalRelationship_.__ID_GETTER;

    /**
     * There is one converter of each kind per cursor. They turn the status enums into the strings
     * stored in startStatus and endStatus, and put calls them only for non-null fields.
     */
    private final MaritalStartStatusConverter startStatusConverter = new MaritalStartStatusConverter();
    private final MaritalEndStatusConverter endStatusConverter = new MaritalEndStatusConverter();

    public MaritalRelationshipCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MaritalRelationship_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(MaritalRelationship entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(MaritalRelationship entity) {
        // A null field gets property id 0 instead of its real id, which makes the collect call
        // skip that slot, so the null is left out rather than written. For example, a null
        // memberA_code sends 0 with a null value instead of id 2.
        int __id13 = entity.memberA_code != null ? __ID_memberA_code : 0;
        int __id5 = entity.memberB_code != null ? __ID_memberB_code : 0;
        int __id14 = entity.polygamicId != null ? __ID_polygamicId : 0;
        int __id11 = entity.startStatus != null ? __ID_startStatus : 0;
        String startStatusDbValue = __id11 != 0 ? startStatusConverter.convertToDatabaseValue(entity.startStatus) : null;
        // Flag 1 opens the put without a key. The next call passes flag 0 to add more fields to
        // the same put, and only the last call supplies the key.
        collect400000(cursor, 0, 1,
                __id13, entity.memberA_code, __id5, entity.memberB_code, __id14, entity.polygamicId, __id11, startStatusDbValue);

        int __id12 = entity.endStatus != null ? __ID_endStatus : 0;
        String endStatusDbValue = __id12 != 0 ? endStatusConverter.convertToDatabaseValue(entity.endStatus) : null;
        int __id15 = entity.visitCode != null ? __ID_visitCode : 0;
        int __id6 = entity.collectedId != null ? __ID_collectedId : 0;
        int __id17 = entity.recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        collect400000(cursor, 0, 0,
                __id12, endStatusDbValue, __id15, entity.visitCode, __id6, entity.collectedId, __id17, entity.recentlyCreatedUri);

        int __id8 = entity.startDate != null ? __ID_startDate : 0;
        int __id9 = entity.endDate != null ? __ID_endDate : 0;
        // isPolygamic is a Boolean with three states: null is skipped with id 0, false is written
        // as 0 and true as 1.
        int __id10 = entity.isPolygamic != null ? __ID_isPolygamic : 0;
        // The closing call uses flag 2 and passes entity.id as the key. It returns the id the
        // store used, which is a new one when entity.id is 0. Dates go in as epoch milliseconds,
        // and recentlyCreated, a primitive, is always written.
        long id = collect004000(cursor, entity.id, 2,
                __id8, __id8 != 0 ? entity.startDate.getTime() : 0, __id9, __id9 != 0 ? entity.endDate.getTime() : 0,
                __id10, __id10 != 0 && entity.isPolygamic ? 1 : 0, __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0);
        // Writing the id back makes a later put of the same object update that record instead of
        // adding another.
        entity.id = id;
        return id;
    }

    /**
     * Each value is the property id, the third constructor argument in MaritalRelationship_, such
     * as 2 for memberA_code and 12 for isPolygamic. These fields are static, so they are set at
     * class load, before any put runs.
     */
    private static final int __ID_memberA_code = MaritalRelationship_.memberA_code.id;
    private static final int __ID_memberB_code = MaritalRelationship_.memberB_code.id;
    private static final int __ID_isPolygamic = MaritalRelationship_.isPolygamic.id;
    private static final int __ID_polygamicId = MaritalRelationship_.polygamicId.id;
    private static final int __ID_startStatus = MaritalRelationship_.startStatus.id;
    private static final int __ID_startDate = MaritalRelationship_.startDate.id;
    private static final int __ID_endStatus = MaritalRelationship_.endStatus.id;
    private static final int __ID_endDate = MaritalRelationship_.endDate.id;
    private static final int __ID_visitCode = MaritalRelationship_.visitCode.id;
    private static final int __ID_collectedId = MaritalRelationship_.collectedId.id;
    private static final int __ID_recentlyCreated = MaritalRelationship_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = MaritalRelationship_.recentlyCreatedUri.id;

    /**
     * Wraps the native cursor handle of a transaction in a typed cursor for MaritalRelationship.
     */
    static final class Factory implements CursorFactory<MaritalRelationship> {
        @Override
        public Cursor<MaritalRelationship> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MaritalRelationshipCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }


}
