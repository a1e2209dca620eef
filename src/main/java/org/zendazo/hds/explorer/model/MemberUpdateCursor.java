/*
 * Writes MemberUpdate objects into ObjectBox through a native cursor handle. Factory builds one
 * cursor per transaction and handle. The cursor caches each property id from MemberUpdate_, and in
 * put it streams the entity's 24 non-id properties through six collect calls on the same handle.
 * Strings go four per call. The last call adds the remaining string, the two boxed round numbers
 * and the boolean, and returns the stored id.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * CURSOR class for "MemberUpdate".
 */
public final class MemberUpdateCursor extends Cursor<MemberUpdate> {

    /**
     * Reached through MemberUpdate_.__CURSOR_FACTORY; the store passes in the transaction, the
     * native handle and the BoxStore.
     */
    static final class Factory implements CursorFactory<MemberUpdate> {
        @Override
        public Cursor<MemberUpdate> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new MemberUpdateCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final MemberUpdate_.MemberUpdateIdGetter ID_GETTER = MemberUpdate_.__ID_GETTER;

    /**
     * Property ids are cached once at class load; for example, visitCode resolves to 2 and
     * recentlyCreatedUri to 25. The put calls pass these ids alongside each value.
     */
    private static final int __ID_visitCode = MemberUpdate_.visitCode.id;
    private static final int __ID_memberCode = MemberUpdate_.memberCode.id;
	private static final int __ID_roundNumber = MemberUpdate_.roundNumber.id;
    private static final int __ID_religionAnswer = MemberUpdate_.religionAnswer.id;
    private static final int __ID_otherReligion = MemberUpdate_.otherReligion.id;
    private static final int __ID_religion = MemberUpdate_.religion.id;
    private static final int __ID_everattendedSchool = MemberUpdate_.everattendedSchool.id;
    private static final int __ID_preSchool = MemberUpdate_.preSchool.id;
    private static final int __ID_eduStatus = MemberUpdate_.eduStatus.id;
    private static final int __ID_education = MemberUpdate_.education.id;
    private static final int __ID_occupation = MemberUpdate_.occupation.id;
    private static final int __ID_otherOccupation = MemberUpdate_.otherOccupation.id;
    private static final int __ID_phonePrimary = MemberUpdate_.phonePrimary.id;
    private static final int __ID_phoneAlternative = MemberUpdate_.phoneAlternative.id;
    private static final int __ID_previousReligion = MemberUpdate_.previousReligion.id;
    private static final int __ID_previousEducation = MemberUpdate_.previousEducation.id;
    private static final int __ID_previousOccupation = MemberUpdate_.previousOccupation.id;
    private static final int __ID_previousOtherOccupation = MemberUpdate_.previousOtherOccupation.id;
    private static final int __ID_previousPhonePrimary = MemberUpdate_.previousPhonePrimary.id;
    private static final int __ID_previousPhoneAlternative = MemberUpdate_.previousPhoneAlternative.id;
    private static final int __ID_previousMemberUpdateRound = MemberUpdate_.previousMemberUpdateRound.id;
    private static final int __ID_collectedId = MemberUpdate_.collectedId.id;
    private static final int __ID_recentlyCreated = MemberUpdate_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = MemberUpdate_.recentlyCreatedUri.id;

    public MemberUpdateCursor(Transaction tx, long cursor, BoxStore boxStore) {
        // Passes MemberUpdate_.__INSTANCE so the base Cursor has the entity's metadata.
        super(tx, cursor, MemberUpdate_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(MemberUpdate entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(MemberUpdate entity) {
        String visitCode = entity.visitCode;
        // A property id of 0 marks the slot as empty. A null visitCode sends (0, null) and nothing
        // is written for it, while a non-null one sends (2, value).
        int __id1 = visitCode != null ? __ID_visitCode : 0;
        String memberCode = entity.memberCode;
        int __id2 = memberCode != null ? __ID_memberCode : 0;
        String religionAnswer = entity.religionAnswer;
        int __id5 = religionAnswer != null ? __ID_religionAnswer : 0;
        String otherReligion = entity.otherReligion;
        int __id6 = otherReligion != null ? __ID_otherReligion : 0;
        // PUT_FLAG_FIRST opens the multi-call put. The key argument is 0 here because only the
        // completing call carries the entity id.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, visitCode,
                __id2, memberCode,
                __id5, religionAnswer,
                __id6, otherReligion);

        String religion = entity.religion;
        int __id7 = religion != null ? __ID_religion : 0;
        String everattendedSchool = entity.everattendedSchool;
        int __id8 = everattendedSchool != null ? __ID_everattendedSchool : 0;
        String preSchool = entity.preSchool;
        int __id9 = preSchool != null ? __ID_preSchool : 0;
        String eduStatus = entity.eduStatus;
        int __id10 = eduStatus != null ? __ID_eduStatus : 0;
        // Middle calls pass flag 0 and add to the put opened by the PUT_FLAG_FIRST call; each
        // takes four string slots.
        collect400000(cursor, 0, 0,
                __id7, religion,
                __id8, everattendedSchool,
                __id9, preSchool,
                __id10, eduStatus);

        String education = entity.education;
        int __id11 = education != null ? __ID_education : 0;
        String occupation = entity.occupation;
        int __id12 = occupation != null ? __ID_occupation : 0;
        String otherOccupation = entity.otherOccupation;
        int __id13 = otherOccupation != null ? __ID_otherOccupation : 0;
        String phonePrimary = entity.phonePrimary;
        int __id14 = phonePrimary != null ? __ID_phonePrimary : 0;
        collect400000(cursor, 0, 0,
                __id11, education,
                __id12, occupation,
                __id13, otherOccupation,
                __id14, phonePrimary);
        String phoneAlternative = entity.phoneAlternative;
        int __id15 = phoneAlternative != null ? __ID_phoneAlternative : 0;
        String previousReligion = entity.previousReligion;
        int __id16 = previousReligion != null ? __ID_previousReligion : 0;
        String previousEducation = entity.previousEducation;
        int __id17 = previousEducation != null ? __ID_previousEducation : 0;
        String previousOccupation = entity.previousOccupation;
        int __id18 = previousOccupation != null ? __ID_previousOccupation : 0;
        collect400000(cursor, 0, 0,
                __id15, phoneAlternative,
                __id16, previousReligion,
                __id17, previousEducation,
                __id18, previousOccupation);

        String previousOtherOccupation = entity.previousOtherOccupation;
        int __id19 = previousOtherOccupation != null ? __ID_previousOtherOccupation : 0;
        String previousPhonePrimary = entity.previousPhonePrimary;
        int __id20 = previousPhonePrimary != null ? __ID_previousPhonePrimary : 0;
        String previousPhoneAlternative = entity.previousPhoneAlternative;
        int __id21 = previousPhoneAlternative != null ? __ID_previousPhoneAlternative : 0;
        String collectedId = entity.collectedId;
        int __id22 = collectedId != null ? __ID_collectedId : 0;
        // Fifth batch of strings. With the first four calls, this covers 20 of the 21 string
        // properties and leaves recentlyCreatedUri for the final call.
        collect400000(cursor, 0, 0,
                __id19, previousOtherOccupation,
                __id20, previousPhonePrimary,
                __id21, previousPhoneAlternative,
                __id22, collectedId);

		String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id23 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Integer roundNumber = entity.roundNumber;
        // Boxed Integer: a null roundNumber gives id 0, and the ternary then yields a literal 0
        // without unboxing. A roundNumber of 3 gives (4, 3).
        int __id3 = roundNumber != null ? __ID_roundNumber : 0;
		Integer previousMemberUpdateRound = entity.previousMemberUpdateRound;
        int __id21b = previousMemberUpdateRound != null ? __ID_previousMemberUpdateRound : 0;
		// The digits name the slot mix: three strings, one byte array, three longs, three ints,
		// one float and one double, with unused slots sent as (0, null) or (0, 0). Both round
		// numbers and the boolean travel in long slots. recentlyCreated is always sent with its
		// real id, so false is stored as 0. PUT_FLAG_COMPLETE ends the put and returns the id, and
		// an entity.id of 0 asks for a new one.
		long id = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id23, recentlyCreatedUri,
                0, null,
                0, null,
                0, null,
				__id3, __id3 != 0 ? roundNumber : 0,
				__id21b, __id21b != 0 ? previousMemberUpdateRound : 0,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        // Writing the returned id back means a later put of the same object updates that record
        // instead of inserting a new one.
        entity.id = id;

        return id;
    }
}
