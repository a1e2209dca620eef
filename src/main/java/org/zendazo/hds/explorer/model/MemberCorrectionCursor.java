/*
 * Writes MemberCorrection objects into an ObjectBox store through a native cursor handle. put
 * sends the sixteen non-id fields in four collect calls. The first three carry four strings each,
 * and a final mixed call carries the last two strings, the birth date and the recentlyCreated flag
 * together with the key. Property ids come from the static __ID_ fields read from
 * MemberCorrection_, and gender is stored as a string through GenderConverter. The nested Factory
 * builds these cursors for MemberCorrection_.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.GenderConverter;
import org.zendazo.hds.explorer.model.enums.Gender;

public final class MemberCorrectionCursor extends Cursor<MemberCorrection> {
    private static final MemberCorrection_.MemberCorrectionIdGetter ID_GETTER = MemberCorrection_.__ID_GETTER;

    private final GenderConverter genderConverter = new GenderConverter();

    public MemberCorrectionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MemberCorrection_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(MemberCorrection entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(MemberCorrection entity) {
        // A null field gets id 0 and is skipped by the collect call, so it is not stored. For
        // example, a null middleName sends 0 instead of id 5.
        int __id2 = entity.visitCode != null ? __ID_visitCode : 0;
        int __id3 = entity.memberCode != null ? __ID_memberCode : 0;
        int __id4 = entity.firstName != null ? __ID_firstName : 0;
        int __id5 = entity.middleName != null ? __ID_middleName : 0;
        // Flag 1 opens the put. The next two calls use flag 0 to add fields to the same put, and
        // the last call closes it.
        collect400000(cursor, 0, 1,
                __id2, entity.visitCode, __id3, entity.memberCode, __id4, entity.firstName, __id5, entity.middleName);

        int __id6 = entity.lastName != null ? __ID_lastName : 0;
        int __id7 = entity.gender != null ? __ID_gender : 0;
        // The converter runs only for a non-null gender, so it never receives null here.
        String genderDbValue = __id7 != 0 ? genderConverter.convertToDatabaseValue(entity.gender) : null;
        int __id8 = entity.fatherCode != null ? __ID_fatherCode : 0;
        int __id9 = entity.fatherName != null ? __ID_fatherName : 0;
        collect400000(cursor, 0, 0,
                __id6, entity.lastName, __id7, genderDbValue, __id8, entity.fatherCode, __id9, entity.fatherName);

        int __id10 = entity.motherCode != null ? __ID_motherCode : 0;
        int __id11 = entity.motherName != null ? __ID_motherName : 0;
        int __id12 = entity.correctionReason != null ? __ID_correctionReason : 0;
        int __id13 = entity.correctionReasonOther != null ? __ID_correctionReasonOther : 0;
        collect400000(cursor, 0, 0,
                __id10, entity.motherCode, __id11, entity.motherName, __id12, entity.correctionReason, __id13, entity.correctionReasonOther);

        int __id14 = entity.collectedId != null ? __ID_collectedId : 0;
        int __id15 = entity.recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        int __id16 = entity.dob != null ? __ID_dob : 0;
        // collect313311 has three string slots, one byte-array slot, and three long, three int,
        // one float and one double slot. Only two strings and two longs are used; the rest go in
        // with id 0 and are skipped. Flag 2 with entity.id closes the put, and an id of 0 makes
        // the store assign and return a new one.
        long id = collect313311(cursor, entity.id, 2,
                __id14, entity.collectedId, __id15, entity.recentlyCreatedUri, 0, null, 0, null,
                __id16, __id16 != 0 ? entity.dob.getTime() : 0, __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0);
        // Storing the id on the object lets the next put of it update the same record.
        entity.id = id;
        return id;
    }

    /**
     * These are property ids from MemberCorrection_, where each equals its position plus one, such
     * as 2 for visitCode and 8 for dob. Being static, they are set at class load, before any put.
     */
    private static final int __ID_visitCode = MemberCorrection_.visitCode.id;
    private static final int __ID_memberCode = MemberCorrection_.memberCode.id;
    private static final int __ID_firstName = MemberCorrection_.firstName.id;
    private static final int __ID_middleName = MemberCorrection_.middleName.id;
    private static final int __ID_lastName = MemberCorrection_.lastName.id;
    private static final int __ID_gender = MemberCorrection_.gender.id;
    private static final int __ID_dob = MemberCorrection_.dob.id;
    private static final int __ID_fatherCode = MemberCorrection_.fatherCode.id;
    private static final int __ID_fatherName = MemberCorrection_.fatherName.id;
    private static final int __ID_motherCode = MemberCorrection_.motherCode.id;
    private static final int __ID_motherName = MemberCorrection_.motherName.id;
    private static final int __ID_correctionReason = MemberCorrection_.correctionReason.id;
    private static final int __ID_correctionReasonOther = MemberCorrection_.correctionReasonOther.id;
    private static final int __ID_collectedId = MemberCorrection_.collectedId.id;
    private static final int __ID_recentlyCreated = MemberCorrection_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = MemberCorrection_.recentlyCreatedUri.id;

    /**
     * Wraps a transaction's native cursor handle in a MemberCorrectionCursor.
     */
    static final class Factory implements CursorFactory<MemberCorrection> {
        @Override
        public Cursor<MemberCorrection> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MemberCorrectionCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }


}
