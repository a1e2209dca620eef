/*
 * Writes HouseholdCorrection objects into the ObjectBox store, one record per put. The store gets
 * a cursor for each transaction through the nested Factory. put reads every field once into locals
 * and sends the twelve strings in three collect calls of four. A fourth call then carries the
 * boolean flag and the id and closes the record. Property ids are read from HouseholdCorrection_
 * into static ints, so the values land under the ids that metadata declares.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Writes a HouseholdCorrection into the store, its fields spread over collect calls that together
 * make up one record.
 */
public final class HouseholdCorrectionCursor extends Cursor<HouseholdCorrection> {
    /**
     * getId goes through this shared getter from HouseholdCorrection_ rather than reading
     * entity.id directly.
     */
    private static final HouseholdCorrection_.HouseholdCorrectionIdGetter ID_GETTER = HouseholdCorrection_.__ID_GETTER;

    /**
     * Looked up once when the class loads. Each collect call pairs one of these ids with its
     * value, so the ids must match the property ids in HouseholdCorrection_, or values are stored
     * under the wrong property.
     */
    private static final int __ID_visitCode = HouseholdCorrection_.visitCode.id;
    private static final int __ID_householdCode = HouseholdCorrection_.householdCode.id;
    private static final int __ID_householdName = HouseholdCorrection_.householdName.id;
    private static final int __ID_householdType = HouseholdCorrection_.householdType.id;
    private static final int __ID_institutionType = HouseholdCorrection_.institutionType.id;
    private static final int __ID_institutionTypeOther = HouseholdCorrection_.institutionTypeOther.id;
    private static final int __ID_residence = HouseholdCorrection_.residence.id;
    private static final int __ID_cbhi = HouseholdCorrection_.cbhi.id;
    private static final int __ID_correctionReason = HouseholdCorrection_.correctionReason.id;
    private static final int __ID_correctionReasonOther = HouseholdCorrection_.correctionReasonOther.id;
    private static final int __ID_collectedId = HouseholdCorrection_.collectedId.id;
    private static final int __ID_recentlyCreated = HouseholdCorrection_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = HouseholdCorrection_.recentlyCreatedUri.id;

    /**
     * The cursor handle is supplied by the store through Factory.createCursor, not by callers
     * building a cursor themselves.
     */
    public HouseholdCorrectionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, HouseholdCorrection_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(HouseholdCorrection entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Returns the id the record is stored under. The calls must run in this order: the flagged
     * first call, the two middle ones, then the completing call.
     */
    @Override
    public long put(HouseholdCorrection entity) {
        String visitCode = entity.visitCode;
        int __id1 = visitCode != null ? __ID_visitCode : 0;
        String householdCode = entity.householdCode;
        int __id2 = householdCode != null ? __ID_householdCode : 0;
        String householdName = entity.householdName;
        // Example: with householdName null, __id3 is 0 and the pair (0, null) adds nothing, so the
        // stored record has no householdName at all rather than an empty string.
        int __id3 = householdName != null ? __ID_householdName : 0;
        String householdType = entity.householdType;
        int __id4 = householdType != null ? __ID_householdType : 0;
        // A null field gets property id 0, so collect leaves it out of the record instead of
        // writing a value. The first call opens the record.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, visitCode,
                __id2, householdCode,
                __id3, householdName,
                __id4, householdType);

        String institutionType = entity.institutionType;
        int __id5 = institutionType != null ? __ID_institutionType : 0;
        String institutionTypeOther = entity.institutionTypeOther;
        int __id6 = institutionTypeOther != null ? __ID_institutionTypeOther : 0;
        String residence = entity.residence;
        int __id7 = residence != null ? __ID_residence : 0;
        String cbhi = entity.cbhi;
        int __id8 = cbhi != null ? __ID_cbhi : 0;
        // Flag 0 adds to the record the first call opened, without opening a new one or finishing
        // it; the record is complete only after the PUT_FLAG_COMPLETE call below.
        collect400000(cursor, 0, 0,
                __id5, institutionType,
                __id6, institutionTypeOther,
                __id7, residence,
                __id8, cbhi);

        String correctionReason = entity.correctionReason;
        int __id9 = correctionReason != null ? __ID_correctionReason : 0;
        String correctionReasonOther = entity.correctionReasonOther;
        int __id10 = correctionReasonOther != null ? __ID_correctionReasonOther : 0;
        String collectedId = entity.collectedId;
        int __id11 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id12 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        // The third batch carries collectedId. When it is non-null, the store's unique index on
        // that property applies to this put.
        collect400000(cursor, 0, 0,
                __id9, correctionReason,
                __id10, correctionReasonOther,
                __id11, collectedId,
                __id12, recentlyCreatedUri);

        // Only the last call passes entity.id; an id of 0 makes the store assign a new one.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null,
                0, null,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);

        // The id is written back so a later put updates this record instead of adding one.
        entity.id = __assignedId;
        // For a new record this is the id the store just assigned. For a record that already had
        // an id, it is that same id again.
        return __assignedId;
    }

    /** Supplied to the store through HouseholdCorrection_.__CURSOR_FACTORY. */
    static final class Factory implements CursorFactory<HouseholdCorrection> {
        /**
         * Called by the store with the transaction's own cursor handle, so each call wraps a new
         * HouseholdCorrectionCursor around it.
         */
        @Override
        public Cursor<HouseholdCorrection> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new HouseholdCorrectionCursor(tx, cursor, boxStore);
        }
    }
}
