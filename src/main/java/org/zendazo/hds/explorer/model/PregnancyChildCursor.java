/*
 * Writes PregnancyChild objects into an ObjectBox store. The store builds a cursor for a
 * transaction through Factory. put first stores any unsaved PregnancyOutcome or HeadRelationship
 * target so that its ID exists. It then passes the field values to the native cursor in two
 * collect calls: the first opens the put and the second completes it and returns the ID. Property
 * IDs come from PregnancyChild_, and the two converters turn the enum fields into stored strings.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import org.zendazo.hds.explorer.model.converters.HeadRelationshipTypeConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyOutcomeTypeConverter;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;

/**
 * Cursor implementation for "PregnancyChild".
 *
 * @see PregnancyChild
 */
@SuppressWarnings("unused")
public final class PregnancyChildCursor extends Cursor<PregnancyChild> {

    // Property IDs to be used with collect()
    private static final int __ID_outcomeCode = PregnancyChild_.outcomeCode.id;
    /**
     * Each constant is the property ID taken from PregnancyChild_, not the field's ordinal. put
     * passes it beside a value, or passes 0 in its place when the field is null.
     */
    private static final int __ID_outcomeType = PregnancyChild_.outcomeType.id;
    private static final int __ID_childCode = PregnancyChild_.childCode.id;
    private static final int __ID_childOrdinalPosition = PregnancyChild_.childOrdinalPosition.id;
    private static final int __ID_childHeadRelationshipType = PregnancyChild_.childHeadRelationshipType.id;
    private static final int __ID_collectedId = PregnancyChild_.collectedId.id;
    private static final int __ID_recentlyCreated = PregnancyChild_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = PregnancyChild_.recentlyCreatedUri.id;
    private static final int __ID_outcomeId = PregnancyChild_.outcomeId.id;
    private static final int __ID_childHeadRelationshipId = PregnancyChild_.childHeadRelationshipId.id;


    /**
     * Lets the store create this cursor for a transaction through
     * PregnancyChild_.__CURSOR_FACTORY; the long argument is the native cursor handle passed on to
     * the superclass.
     */
    static final class Factory implements CursorFactory<PregnancyChild> {
        @Override
        public Cursor<PregnancyChild> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new PregnancyChildCursor(tx, cursor, boxStore);
        }
    }

    private static final PregnancyChild_.PregnancyChildIdGetter ID_GETTER = PregnancyChild_.__ID_GETTER;


    /**
     * Each cursor holds its own converter instances, and put calls them only for non-null enum
     * values.
     */
    private final PregnancyOutcomeTypeConverter outcomeTypeConverter = new PregnancyOutcomeTypeConverter();
    private final HeadRelationshipTypeConverter childHeadRelationshipTypeConverter = new HeadRelationshipTypeConverter();

    public PregnancyChildCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, PregnancyChild_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(PregnancyChild entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(PregnancyChild entity) {
        ToOne<PregnancyOutcome> outcome = entity.outcome;
        // A target that was set on the ToOne but still needs storing is put first, through a
        // cursor of its own class, so getTargetId further down returns a real ID. The finally
        // block closes that cursor even if the put throws.
        if (outcome != null && outcome.internalRequiresPutTarget()) {
            Cursor<PregnancyOutcome> targetCursor = getRelationTargetCursor(PregnancyOutcome.class);
            try {
                outcome.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        ToOne<HeadRelationship> childHeadRelationship = entity.childHeadRelationship;
        if (childHeadRelationship != null && childHeadRelationship.internalRequiresPutTarget()) {
            Cursor<HeadRelationship> targetCursor = getRelationTargetCursor(HeadRelationship.class);
            try {
                childHeadRelationship.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        String outcomeCode = entity.outcomeCode;
        // A null field gets ID 0 instead of its property ID, and collect skips a slot whose ID is
        // 0, so the property is left unset. For example, outcomeCode null gives __id1 = 0, and the
        // value beside it is ignored.
        int __id1 = outcomeCode != null ? __ID_outcomeCode : 0;
        PregnancyOutcomeType outcomeType = entity.outcomeType;
        int __id2 = outcomeType != null ? __ID_outcomeType : 0;
        String childCode = entity.childCode;
        int __id3 = childCode != null ? __ID_childCode : 0;
        HeadRelationshipType childHeadRelationshipType = entity.childHeadRelationshipType;
        int __id7 = childHeadRelationshipType != null ? __ID_childHeadRelationshipType : 0;

        // Opens the put with PUT_FLAG_FIRST and key 0, carrying up to four strings. An enum is
        // converted to its stored string only when its ID is non-zero, so a converter never
        // receives null.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, outcomeCode,
                __id2, __id2 != 0 ? outcomeTypeConverter.convertToDatabaseValue(outcomeType) : null,
                __id3, childCode,
                __id7, __id7 != 0 ? childHeadRelationshipTypeConverter.convertToDatabaseValue(childHeadRelationshipType) : null);

        String collectedId = entity.collectedId;
        int __id8 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id9 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Integer childOrdinalPosition = entity.childOrdinalPosition;
        // childOrdinalPosition is an Integer, so a null one is sent as ID 0 with value 0, and it
        // is unboxed only when present.
        int __id4 = childOrdinalPosition != null ? __ID_childOrdinalPosition : 0;

        // Completes the put with the object's current id, where 0 asks the store for a new ID, and
        // returns the ID used. Pairs of 0 with null or 0 fill unused slots. Both relation target
        // IDs are always sent with their property IDs, and the boolean is stored as 1 or 0.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id8, collectedId,
                __id9, recentlyCreatedUri,
                0, null,
                0, null,
                __ID_outcomeId, entity.outcome.getTargetId(),
                __ID_childHeadRelationshipId, entity.childHeadRelationship.getTargetId(),
                __id4, __id4 != 0 ? childOrdinalPosition : 0,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);

        // Writing the assigned ID back means a later put of the same object carries a non-zero id
        // instead of 0.
        entity.id = __assignedId;
        attachEntity(entity);
        return __assignedId;
    }

    private void attachEntity(PregnancyChild entity) {
        // Binding the store gives the object's relations a store to resolve their targets through
        // after the put.
        entity.__boxStore = boxStoreForEntities;
    }
}
