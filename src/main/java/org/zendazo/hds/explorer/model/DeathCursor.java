/*
 * Writes a Death as one record through four collect calls: the first two carry the eight String
 * fields, the third the date and the nullable Integer and Boolean fields, the last the three
 * primitive booleans and the entity id. PUT_FLAG_FIRST on the first call and PUT_FLAG_COMPLETE on
 * the last bracket the record, so the calls must keep this order. Property ids are copied once
 * from Death_ into static fields.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Writes a Death into the store, its fields spread over collect calls that together make up
 * one record.
 */
public final class DeathCursor extends Cursor<Death> {
    private static final Death_.DeathIdGetter ID_GETTER = Death_.__ID_GETTER;

    /**
     * Fifteen ids, one per stored field other than id, taken from Death_; ageDaysAtDeath, for one,
     * reads 11 though it is the fourth such field.
     */
    private static final int __ID_memberCode = Death_.memberCode.id;
    private static final int __ID_deathDate = Death_.deathDate.id;
    private static final int __ID_ageAtDeath = Death_.ageAtDeath.id;
    private static final int __ID_ageDaysAtDeath = Death_.ageDaysAtDeath.id;
    private static final int __ID_deathCause = Death_.deathCause.id;
    private static final int __ID_deathCauseOther = Death_.deathCauseOther.id;
    private static final int __ID_deathPlace = Death_.deathPlace.id;
    private static final int __ID_deathPlaceOther = Death_.deathPlaceOther.id;
    private static final int __ID_isPregOutcomeDeath = Death_.isPregOutcomeDeath.id;
    private static final int __ID_vaInterviewed = Death_.vaInterviewed.id;
    private static final int __ID_vaNoInformant = Death_.vaNoInformant.id;
    private static final int __ID_visitCode = Death_.visitCode.id;
    private static final int __ID_collectedId = Death_.collectedId.id;
    private static final int __ID_recentlyCreated = Death_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = Death_.recentlyCreatedUri.id;

    public DeathCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Death_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Death entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Death entity) {
        String memberCode = entity.memberCode;
        int __id1 = memberCode != null ? __ID_memberCode : 0;
        String deathCause = entity.deathCause;
        int __id2 = deathCause != null ? __ID_deathCause : 0;
        String deathCauseOther = entity.deathCauseOther;
        int __id3 = deathCauseOther != null ? __ID_deathCauseOther : 0;
        String deathPlace = entity.deathPlace;
        int __id4 = deathPlace != null ? __ID_deathPlace : 0;
        // A null field gets property id 0, so collect leaves it out of the record instead of
        // writing a value. The first call opens the record.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, memberCode,
                __id2, deathCause,
                __id3, deathCauseOther,
                __id4, deathPlace);

        String deathPlaceOther = entity.deathPlaceOther;
        int __id5 = deathPlaceOther != null ? __ID_deathPlaceOther : 0;
        String visitCode = entity.visitCode;
        int __id6 = visitCode != null ? __ID_visitCode : 0;
        String collectedId = entity.collectedId;
        int __id7 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id8 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        // Second String batch; flags 0 and id 0 add to the open record without closing it.
        collect400000(cursor, 0, 0,
                __id5, deathPlaceOther,
                __id6, visitCode,
                __id7, collectedId,
                __id8, recentlyCreatedUri);

        // deathDate is stored as epoch milliseconds from getTime(); when null it gets id 0 and
        // value 0, and getTime() is not called.
        Date deathDate = entity.deathDate;
        int __id9 = deathDate != null ? __ID_deathDate : 0;
        // The ternaries unbox an Integer only when its id is nonzero, so a null ageAtDeath passes
        // id 0 and value 0 instead of throwing on unboxing; a set age of 0 keeps its id and is
        // written as 0, unlike a null one.
        Integer ageAtDeath = entity.ageAtDeath;
        int __id10 = ageAtDeath != null ? __ID_ageAtDeath : 0;
        Integer ageDaysAtDeath = entity.ageDaysAtDeath;
        int __id11 = ageDaysAtDeath != null ? __ID_ageDaysAtDeath : 0;
        // Three states: null leaves the property out, true is written as 1 and false as 0; &&
        // stops before unboxing when the Boolean is null.
        Boolean isPregOutcomeDeath = entity.isPregOutcomeDeath;
        int __id12 = isPregOutcomeDeath != null ? __ID_isPregOutcomeDeath : 0;
        // The date fills the pair after the four empty reference pairs, and the two ages and the
        // Boolean fill the three pairs after the next two empty ones.
        collect313311(cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                __id9, __id9 != 0 ? deathDate.getTime() : 0,
                0, 0,
                0, 0,
                __id10, __id10 != 0 ? ageAtDeath : 0,
                __id11, __id11 != 0 ? ageDaysAtDeath : 0,
                __id12, __id12 != 0 && isPregOutcomeDeath ? 1 : 0,
                0, 0,
                0, 0);

        // Only the last call passes entity.id; an id of 0 makes the store assign a new one.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null,
                0, null,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                __ID_vaInterviewed, entity.vaInterviewed ? 1 : 0,
                __ID_vaNoInformant, entity.vaNoInformant ? 1 : 0,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0,
                0, 0,
                0, 0);

        // The id is written back so a later put updates this record instead of adding one.
        entity.id = __assignedId;
        // The assigned id, or the existing one when the Death was already stored.
        return __assignedId;
    }

    /** Supplied to the store through Death_.__CURSOR_FACTORY. */
    static final class Factory implements CursorFactory<Death> {
        @Override
        public Cursor<Death> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            // Builds a new cursor each time over the given transaction and native handle.
            return new DeathCursor(tx, cursor, boxStore);
        }
    }
}
