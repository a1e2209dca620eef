/*
 * Writes PregnancyVisitChild entities into the ObjectBox store within one transaction. put first
 * saves a PregnancyVisit target that still needs saving, using that type's cursor. It then hands
 * the entity's fields to the native cursor in three collect calls, turning enum and set fields
 * into database strings through the converter fields. Finally it writes the assigned ID back and
 * attaches the store to the entity. Column IDs come from the PregnancyVisitChild_ metadata, and
 * the nested Factory is how that metadata builds this cursor for each native cursor handle.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.BreastFeedingStatusConverter;
import org.zendazo.hds.explorer.model.converters.IllnessSymptomsCollectionConverter;
import org.zendazo.hds.explorer.model.converters.ImmunizationStatusConverter;
import org.zendazo.hds.explorer.model.converters.NewBornStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyOutcomeTypeConverter;
import org.zendazo.hds.explorer.model.enums.BreastFeedingStatus;
import org.zendazo.hds.explorer.model.enums.IllnessSymptoms;
import org.zendazo.hds.explorer.model.enums.ImmunizationStatus;
import org.zendazo.hds.explorer.model.enums.NewBornStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;

/**
 * Cursor for table "PregnancyVisitChild".
 */
public final class PregnancyVisitChildCursor extends Cursor<PregnancyVisitChild> {
    /**
     * One converter per enum or set column, created with the cursor and reused on every put; each
     * turns the entity's Java value into the String the matching column is declared with.
     */
    private final PregnancyOutcomeTypeConverter outcomeTypeConverter = new PregnancyOutcomeTypeConverter();
    private final NewBornStatusConverter childStatusConverter = new NewBornStatusConverter();
    private final IllnessSymptomsCollectionConverter childIllnessSymptomsConverter = new IllnessSymptomsCollectionConverter();
    private final BreastFeedingStatusConverter childBreastfeedingStatusConverter = new BreastFeedingStatusConverter();
    private final ImmunizationStatusConverter childImmunizationStatusConverter = new ImmunizationStatusConverter();
    private static final PregnancyVisitChild_.PregnancyVisitChildIdGetter ID_GETTER = PregnancyVisitChild_.__ID_GETTER;


    /**
     * Column IDs are read once from the metadata class. put passes one next to each value, and
     * passing 0 instead makes the native layer skip that slot, which is how null fields are left
     * out of the record.
     */
    private static final int __ID_pregnancyCode = PregnancyVisitChild_.pregnancyCode.id;
    private static final int __ID_outcomeType = PregnancyVisitChild_.outcomeType.id;
    private static final int __ID_childCode = PregnancyVisitChild_.childCode.id;
    private static final int __ID_childStatus = PregnancyVisitChild_.childStatus.id;
    private static final int __ID_childWeight = PregnancyVisitChild_.childWeight.id;
    private static final int __ID_childIllnessSymptoms = PregnancyVisitChild_.childIllnessSymptoms.id;
    private static final int __ID_childBreastfeedingStatus = PregnancyVisitChild_.childBreastfeedingStatus.id;
    private static final int __ID_childImmunizationStatus = PregnancyVisitChild_.childImmunizationStatus.id;
    private static final int __ID_notes = PregnancyVisitChild_.notes.id;
    private static final int __ID_collectedId = PregnancyVisitChild_.collectedId.id;
    private static final int __ID_recentlyCreated = PregnancyVisitChild_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = PregnancyVisitChild_.recentlyCreatedUri.id;
    private static final int __ID_visitId = PregnancyVisitChild_.visitId.id;

    /**
     * Ties the transaction and native cursor handle to the PregnancyVisitChild metadata instance.
     */
    public PregnancyVisitChildCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, PregnancyVisitChild_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(PregnancyVisitChild entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Saves one entity and returns its ID. Values go out in three batches sized to the slot types
     * each collect call accepts. Flag 1 on the first call opens the record, flag 0 adds to it, and
     * flag 2 on the last call completes it, keyed by entity.id, so an entity whose id is 0 is
     * given a new ID.
     */
    @Override
    public long put(PregnancyVisitChild entity) {
        ToOne<PregnancyVisit> visit = entity.visit;
        // A target that still needs saving is put first through the PregnancyVisit cursor, so
        // getTargetId in the last batch returns its real ID; the target cursor is closed in
        // finally even if that put throws.
        if (visit != null && visit.internalRequiresPutTarget()) {
            Cursor<PregnancyVisit> targetCursor = getRelationTargetCursor(PregnancyVisit.class);
            try {
                visit.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        String pregnancyCode = entity.pregnancyCode;
        // Each __idN is the column ID when the value is present and 0 when it is null. For
        // example, a null childCode makes __id3 0, so childCode is passed but ignored; converters
        // run only when the ID is non-zero.
        int __id = pregnancyCode != null ? __ID_pregnancyCode : 0;
        PregnancyOutcomeType outcomeType = entity.outcomeType;
        int __id2 = outcomeType != null ? __ID_outcomeType : 0;
        String childCode = entity.childCode;
        int __id3 = childCode != null ? __ID_childCode : 0;
        NewBornStatus childStatus = entity.childStatus;
        int __id4 = childStatus != null ? __ID_childStatus : 0;
        // First batch fills four string slots: pregnancyCode, the converted outcomeType, childCode
        // and the converted childStatus.
        collect400000(cursor, 0,1, __id, pregnancyCode, __id2, __id2 != 0 ? outcomeTypeConverter.convertToDatabaseValue(outcomeType) : null,
                __id3, childCode, __id4, __id4 != 0 ? childStatusConverter.convertToDatabaseValue(childStatus) : null);
        Set<IllnessSymptoms> childIllnessSymptoms = entity.childIllnessSymptoms;
        int __id5 = childIllnessSymptoms != null ? __ID_childIllnessSymptoms : 0;
        BreastFeedingStatus childBreastfeedingStatus = entity.childBreastfeedingStatus;
        int __id6 = childBreastfeedingStatus != null ? __ID_childBreastfeedingStatus : 0;
        ImmunizationStatus childImmunizationStatus = entity.childImmunizationStatus;
        int __id7 = childImmunizationStatus != null ? __ID_childImmunizationStatus : 0;
        String notes = entity.notes;
        int __id8 = notes != null ? __ID_notes : 0;
        // Second batch fills four more string slots: the symptom set and the breastfeeding and
        // immunization statuses through their converters, and notes as plain text.
        collect400000(cursor, 0, 0, __id5, __id5 != 0 ? childIllnessSymptomsConverter.convertToDatabaseValue(childIllnessSymptoms) : null, __id6, __id6 != 0 ? childBreastfeedingStatusConverter.convertToDatabaseValue(childBreastfeedingStatus) : null, __id7, __id7 != 0 ? childImmunizationStatusConverter.convertToDatabaseValue(childImmunizationStatus) : null, __id8, notes);
        String collectedId = entity.collectedId;
        int __id9 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id10 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Double childWeight = entity.childWeight;
        int __id11 = childWeight != null ? __ID_childWeight : 0;
        // Final batch: two string slots, then an empty third string and byte-array slot. Two long
        // slots hold the visit target ID and recentlyCreated as 1 or 0. The remaining long, the
        // int and the float slots stay empty, and childWeight goes in the double slot. It returns
        // the ID the record was stored under.
        long __assignedId = collect313311(cursor, entity.id, 2, __id9, collectedId, __id10, recentlyCreatedUri, 0, null, 0, null, __ID_visitId, entity.visit.getTargetId(), __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (float) 0, __id11, __id11 != 0 ? childWeight.doubleValue() : 0);
        // Written back so the caller's object carries the stored ID; an entity put with id 0 holds
        // its new ID after this.
        entity.id = __assignedId;
        attachEntity(entity);
        return __assignedId;
    }

    /**
     * Stores the cursor's boxStoreForEntities on the entity, so it keeps a link to the store after
     * the put.
     */
    private void attachEntity(PregnancyVisitChild entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * {@link CursorFactory} for this cursor
     */
    static final class Factory implements CursorFactory<PregnancyVisitChild> {
        /**
         * Called for each native cursor handle to wrap it in a PregnancyVisitChildCursor.
         */
        @Override
        public Cursor<PregnancyVisitChild> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new PregnancyVisitChildCursor(tx, cursor, boxStore);
        }
    }
}
