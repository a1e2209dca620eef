/*
 * Writes PregnancyOutcome objects into an ObjectBox store. put spreads the fields over three
 * collect calls. Eight strings go across two string calls, with the birth place enum converted to
 * a string. The completing call then carries the date, the two counts and the flag in long slots
 * and returns the ID. After that, the ID is copied to the object, the store is bound, and changes
 * to the childs list are applied, which needs the outcome's ID to exist.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import org.zendazo.hds.explorer.model.converters.BirthPlaceConverter;
import org.zendazo.hds.explorer.model.enums.BirthPlace;

/**
 * Cursor implementation for "PregnancyOutcome".
 *
 * @see PregnancyOutcome
 */
@SuppressWarnings("unused")
public final class PregnancyOutcomeCursor extends Cursor<PregnancyOutcome> {

    // Property IDs to be used with collect()
    private static final int __ID_code = PregnancyOutcome_.code.id;
    /**
     * Property IDs read from PregnancyOutcome_. put sends each one beside its value, or 0 when the
     * field is null.
     */
    private static final int __ID_motherCode = PregnancyOutcome_.motherCode.id;
    private static final int __ID_fatherCode = PregnancyOutcome_.fatherCode.id;
    private static final int __ID_numberOfOutcomes = PregnancyOutcome_.numberOfOutcomes.id;
    private static final int __ID_numberOfLivebirths = PregnancyOutcome_.numberOfLivebirths.id;
    private static final int __ID_outcomeDate = PregnancyOutcome_.outcomeDate.id;
    private static final int __ID_birthPlace = PregnancyOutcome_.birthPlace.id;
    private static final int __ID_birthPlaceOther = PregnancyOutcome_.birthPlaceOther.id;
    private static final int __ID_visitCode = PregnancyOutcome_.visitCode.id;
    private static final int __ID_collectedId = PregnancyOutcome_.collectedId.id;
    private static final int __ID_recentlyCreated = PregnancyOutcome_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = PregnancyOutcome_.recentlyCreatedUri.id;


    static final class Factory implements CursorFactory<PregnancyOutcome> {
        @Override
        public Cursor<PregnancyOutcome> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new PregnancyOutcomeCursor(tx, cursor, boxStore);
        }
    }

    private static final PregnancyOutcome_.PregnancyOutcomeIdGetter ID_GETTER = PregnancyOutcome_.__ID_GETTER;


    private final BirthPlaceConverter birthPlaceConverter = new BirthPlaceConverter();

    public PregnancyOutcomeCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, PregnancyOutcome_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(PregnancyOutcome entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(PregnancyOutcome entity) {
        String code = entity.code;
        // A null field gets ID 0, so collect skips its slot and leaves that property unset. For
        // example, code null gives __id1 = 0, and the null beside it is ignored.
        int __id1 = code != null ? __ID_code : 0;
        String motherCode = entity.motherCode;
        int __id2 = motherCode != null ? __ID_motherCode : 0;
        String fatherCode = entity.fatherCode;
        int __id3 = fatherCode != null ? __ID_fatherCode : 0;
        BirthPlace birthPlace = entity.birthPlace;
        int __id8 = birthPlace != null ? __ID_birthPlace : 0;

        // Opens the put with key 0 and the first four strings. The birth place is converted only
        // when non-null, so the converter never receives null.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, code,
                __id2, motherCode,
                __id3, fatherCode,
                __id8, __id8 != 0 ? birthPlaceConverter.convertToDatabaseValue(birthPlace) : null);

        String birthPlaceOther = entity.birthPlaceOther;
        int __id9 = birthPlaceOther != null ? __ID_birthPlaceOther : 0;
        String visitCode = entity.visitCode;
        int __id10 = visitCode != null ? __ID_visitCode : 0;
        String collectedId = entity.collectedId;
        int __id16 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id15 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;

        // A middle call with flags 0 adds four more strings to the same put without opening or
        // completing it. The three calls must run in this order, because only the first carries
        // PUT_FLAG_FIRST and only the last carries PUT_FLAG_COMPLETE.
        collect400000(cursor, 0, 0,
                __id9, birthPlaceOther,
                __id10, visitCode,
                __id16, collectedId,
                __id15, recentlyCreatedUri);

        java.util.Date outcomeDate = entity.outcomeDate;
        // A Date is stored as its getTime() milliseconds in a long slot. A null date sends ID 0
        // with value 0, which is ignored.
        int __id7 = outcomeDate != null ? __ID_outcomeDate : 0;
        Integer numberOfOutcomes = entity.numberOfOutcomes;
        int __id5 = numberOfOutcomes != null ? __ID_numberOfOutcomes : 0;
        Integer numberOfLivebirths = entity.numberOfLivebirths;
        int __id6 = numberOfLivebirths != null ? __ID_numberOfLivebirths : 0;

        // Completes the put with the object's id, where 0 means a new ID is assigned. The Integer
        // counts are unboxed only when non-null, and recentlyCreated becomes 1 or 0.
        long __assignedId = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id7, __id7 != 0 ? outcomeDate.getTime() : 0,
                __id5, __id5 != 0 ? numberOfOutcomes : 0,
                __id6, __id6 != 0 ? numberOfLivebirths : 0,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0);

        entity.id = __assignedId;
        attachEntity(entity);
        // Runs after the ID is assigned, because each child links back through its outcomeId. It
        // writes any pending changes in the childs list through PregnancyChild cursors.
        checkApplyToManyToDb(entity.childs, PregnancyChild.class);
        return __assignedId;
    }

    /**
     * Binds the store to the object so that its relations, including childs, have a store to
     * resolve through after the put.
     */
    private void attachEntity(PregnancyOutcome entity) {
        entity.__boxStore = boxStoreForEntities;
    }
}
