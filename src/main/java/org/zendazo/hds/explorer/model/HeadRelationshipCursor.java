/*
 * Writes a HeadRelationship into the ObjectBox store. The put method splits the entity over three
 * native collect calls on one cursor: the first opens the record, the middle one adds more values,
 * and the last closes it, passes the id and returns the id the store kept. Property ids are read
 * once from HeadRelationship_, and each cursor has its own converters that turn the enum fields
 * into Strings before they are written. The store makes cursors through the nested Factory.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.HeadRelationshipEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.HeadRelationshipStartTypeConverter;
import org.zendazo.hds.explorer.model.converters.HeadRelationshipTypeConverter;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;

/**
 * Writes a HeadRelationship into the store, its fields spread over collect calls that together make
 * up one record.
 */
public final class HeadRelationshipCursor extends Cursor<HeadRelationship> {
    /**
     * Shared with HeadRelationship_, so the cursor and the entity info read ids the same way.
     */
    private static final HeadRelationship_.HeadRelationshipIdGetter ID_GETTER = HeadRelationship_.__ID_GETTER;

    /**
     * Property ids are cached from HeadRelationship_ when the class loads, for example 2 for
     * householdCode, so put does not look them up on each call.
     */
    private static final int __ID_householdCode = HeadRelationship_.householdCode.id;
    private static final int __ID_memberCode = HeadRelationship_.memberCode.id;
    private static final int __ID_headCode = HeadRelationship_.headCode.id;
    private static final int __ID_relationshipType = HeadRelationship_.relationshipType.id;
    private static final int __ID_startType = HeadRelationship_.startType.id;
    private static final int __ID_startDate = HeadRelationship_.startDate.id;
    private static final int __ID_endType = HeadRelationship_.endType.id;
    private static final int __ID_endDate = HeadRelationship_.endDate.id;
    private static final int __ID_collectedId = HeadRelationship_.collectedId.id;
    private static final int __ID_recentlyCreated = HeadRelationship_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = HeadRelationship_.recentlyCreatedUri.id;

    /**
     * One converter of each kind per cursor; put calls them only for non-null enum values.
     */
    private final HeadRelationshipTypeConverter relationshipTypeConverter = new HeadRelationshipTypeConverter();
    private final HeadRelationshipStartTypeConverter startTypeConverter = new HeadRelationshipStartTypeConverter();
    private final HeadRelationshipEndTypeConverter endTypeConverter = new HeadRelationshipEndTypeConverter();

    /**
     * Passes HeadRelationship_.__INSTANCE so the base cursor works with this entity's property
     * list.
     */
    public HeadRelationshipCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, HeadRelationship_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(HeadRelationship entity) {
        // Takes the id through the shared getter.
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(HeadRelationship entity) {
        String householdCode = entity.householdCode;
        int __id1 = householdCode != null ? __ID_householdCode : 0;
        String memberCode = entity.memberCode;
        int __id2 = memberCode != null ? __ID_memberCode : 0;
        String headCode = entity.headCode;
        int __id3 = headCode != null ? __ID_headCode : 0;
        HeadRelationshipType relationshipType = entity.relationshipType;
        int __id4 = relationshipType != null ? __ID_relationshipType : 0;
        // A null field gets property id 0, so collect leaves it out of the record instead of
        // writing a value. The first call opens the record.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, householdCode,
                __id2, memberCode,
                __id3, headCode,
                __id4, __id4 != 0 ? relationshipTypeConverter.convertToDatabaseValue(relationshipType) : null);

        HeadRelationshipStartType startType = entity.startType;
        int __id5 = startType != null ? __ID_startType : 0;
        HeadRelationshipEndType endType = entity.endType;
        int __id6 = endType != null ? __ID_endType : 0;
        String collectedId = entity.collectedId;
        int __id7 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id8 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        // Flags 0 means this call neither opens nor completes the record, so it must stay between
        // the first and the last call.
        collect400000(cursor, 0, 0,
                __id5, __id5 != 0 ? startTypeConverter.convertToDatabaseValue(startType) : null,
                __id6, __id6 != 0 ? endTypeConverter.convertToDatabaseValue(endType) : null,
                __id7, collectedId,
                __id8, recentlyCreatedUri);

        // Dates go into long slots as milliseconds, for example a date 1500 ms after the epoch is
        // written as 1500; a null date gets id 0 and its value is ignored.
        Date startDate = entity.startDate;
        int __id9 = startDate != null ? __ID_startDate : 0;
        Date endDate = entity.endDate;
        int __id10 = endDate != null ? __ID_endDate : 0;
        // Only the last call passes entity.id; an id of 0 makes the store assign a new one.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null,
                0, null,
                0, null,
                0, null,
                __id9, __id9 != 0 ? startDate.getTime() : 0,
                __id10, __id10 != 0 ? endDate.getTime() : 0,
                0, 0,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);

        // The id is written back so a later put updates this record instead of adding one.
        entity.id = __assignedId;
        return __assignedId;
    }

    /** Supplied to the store through HeadRelationship_.__CURSOR_FACTORY. */
    static final class Factory implements CursorFactory<HeadRelationship> {
        @Override
        public Cursor<HeadRelationship> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            // Each cursor wraps the transaction and the native cursor handle it is given.
            return new HeadRelationshipCursor(tx, cursor, boxStore);
        }
    }
}
