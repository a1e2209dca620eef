/*
 * Writes a Member into an ObjectBox store by splitting its fields across a chain of native collect
 * calls on one cursor handle. put reads each field and pairs it with its property id, or with 0
 * when the value is null so that the store skips it. Enum, set and date values are first turned
 * into strings or epoch milliseconds. The calls must run in order: the first carries the start
 * flag, the middle ones no flag, and only the last carries the entity id and the completion flag,
 * which returns the id the store assigned.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;
import java.util.Set;

import org.zendazo.hds.explorer.model.converters.GenderConverter;
import org.zendazo.hds.explorer.model.converters.HeadRelationshipTypeConverter;
import org.zendazo.hds.explorer.model.converters.MaritalStatusConverter;
import org.zendazo.hds.explorer.model.converters.MemberPregnancyStatusConverter;
import org.zendazo.hds.explorer.model.converters.MemberStatusConverter;
import org.zendazo.hds.explorer.model.converters.ResidencyEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.ResidencyStartTypeConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MaritalStatus;
import org.zendazo.hds.explorer.model.enums.MemberPregnancyStatus;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;

/**
 * Bound to the transaction and native cursor handle given at construction; the converter fields
 * are instances of this cursor and are reused on every put.
 */
public final class MemberCursor extends Cursor<Member> {
    /**
     * Reads the key straight from the entity; getId delegates to it.
     */
    private static final Member_.MemberIdGetter ID_GETTER = Member_.__ID_GETTER;

    /**
     * Each __ID_ constant caches the store's property id for one Member field; put writes a field
     * under this id, or under 0 to leave it out.
     */
    private static final int __ID_prefixCode = Member_. prefixCode.id;

    private static final int __ID_code = Member_. code.id;

    private static final int __ID_name = Member_. name.id;

    private static final int __ID_firstName = Member_. firstName.id;

    private static final int __ID_middleName = Member_. middleName.id;

    private static final int __ID_lastName = Member_. lastName.id;

    private static final int __ID_gender = Member_. gender.id;

    private static final int __ID_dob = Member_. dob.id;

    private static final int __ID_age = Member_. age.id;

    private static final int __ID_ageAtDeath = Member_. ageAtDeath.id;

    private static final int __ID_motherCode = Member_. motherCode.id;

    private static final int __ID_motherName = Member_. motherName.id;

    private static final int __ID_fatherCode = Member_. fatherCode.id;

    private static final int __ID_fatherName = Member_. fatherName.id;

    private static final int __ID_maritalStatus = Member_. maritalStatus.id;

    private static final int __ID_spouseCode = Member_. spouseCode.id;

    private static final int __ID_spouseName = Member_. spouseName.id;

    private static final int __ID_education = Member_. education.id;

    private static final int __ID_religion = Member_. religion.id;

    private static final int __ID_phonePrimary = Member_. phonePrimary.id;

    private static final int __ID_phoneAlternative = Member_. phoneAlternative.id;

    private static final int __ID_occupation = Member_. occupation.id;

    private static final int __ID_otherOccupation = Member_. otherOccupation.id;

    private static final int __ID_memberUpdateRound = Member_. memberUpdateRound.id;

    private static final int __ID_householdCode = Member_. householdCode.id;

    private static final int __ID_householdName = Member_. householdName.id;

    private static final int __ID_startType = Member_. startType.id;

    private static final int __ID_startDate = Member_. startDate.id;

    private static final int __ID_endType = Member_. endType.id;

    private static final int __ID_endDate = Member_. endDate.id;

    private static final int __ID_entryHousehold = Member_. entryHousehold.id;

    private static final int __ID_entryType = Member_. entryType.id;

    private static final int __ID_entryDate = Member_. entryDate.id;

    private static final int __ID_headRelationshipType = Member_. headRelationshipType.id;

    private static final int __ID_status = Member_. status.id;

    private static final int __ID_pregnancyStatus = Member_. pregnancyStatus.id;

    private static final int __ID_pregnancyOutcomeDate = Member_. pregnancyOutcomeDate.id;

    private static final int __ID_collectedId = Member_. collectedId.id;

    private static final int __ID_recentlyCreated = Member_. recentlyCreated.id;

    private static final int __ID_recentlyCreatedUri = Member_. recentlyCreatedUri.id;

    private static final int __ID_modules = Member_. modules.id;

    /**
     * Enum and collection fields are stored in string slots; these converters produce those
     * strings and are called only for non-null values.
     */
    private final GenderConverter genderConverter = new GenderConverter();

    private final MaritalStatusConverter maritalStatusConverter = new MaritalStatusConverter();

    private final ResidencyStartTypeConverter startTypeConverter = new ResidencyStartTypeConverter();

    private final ResidencyEndTypeConverter endTypeConverter = new ResidencyEndTypeConverter();

    /**
     * entryType has its own ResidencyStartTypeConverter instance, separate from the one used for
     * startType, though both convert the same enum type.
     */
    private final ResidencyStartTypeConverter entryTypeConverter = new ResidencyStartTypeConverter();

    private final HeadRelationshipTypeConverter headRelationshipTypeConverter = new HeadRelationshipTypeConverter();

    private final MemberStatusConverter statusConverter = new MemberStatusConverter();

    private final MemberPregnancyStatusConverter pregnancyStatusConverter = new MemberPregnancyStatusConverter();

    private final StringCollectionConverter modulesConverter = new StringCollectionConverter();

    /**
     * tx and cursor are the transaction and native handle this cursor writes through;
     * Member_.__INSTANCE gives the base class the entity metadata.
     */
    public MemberCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Member_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Member entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Stores the whole entity in one native write and returns its id, also setting entity.id to
     * it. A value is sent with its property id when present and with id 0 when null, so a null
     * field is left out rather than written as empty; for example a null prefixCode makes __id1 0,
     * and its string slot is ignored.
     */
    @Override
    public long put(Member entity) {
        String prefixCode = entity.prefixCode;
        int __id1 = prefixCode != null ? __ID_prefixCode : 0;
        String code = entity.code;
        int __id2 = code != null ? __ID_code : 0;
        String name = entity.name;
        int __id3 = name != null ? __ID_name : 0;
        String firstName = entity.firstName;
        int __id4 = firstName != null ? __ID_firstName : 0;

        // First call of the chain: flag 1 marks the start of the put, and the key is 0 here
        // because the id goes only with the final call.
        collect400000(cursor, 0, 1, __id1, prefixCode, __id2, code, __id3, name, __id4, firstName);

        String middleName = entity.middleName;
        int __id5 = middleName != null ? __ID_middleName : 0;
        String lastName = entity.lastName;
        int __id7 = lastName != null ? __ID_lastName : 0;
        Gender gender = entity.gender;
        // The converter runs only when gender is non-null, so it never receives null; its result
        // fills a string slot.
        int __id6 = gender != null ? __ID_gender : 0;
        String motherCode = entity.motherCode;
        int __id9 = motherCode != null ? __ID_motherCode : 0;

        // Middle calls pass key 0 and flags 0, adding four more string slots to the same pending
        // object.
        collect400000(cursor, 0, 0,
                __id5, middleName,
                __id7, lastName,
                __id6, __id6 != 0 ? genderConverter.convertToDatabaseValue(gender) : null,
                __id9, motherCode);

        String motherName = entity.motherName;
        int __id10 = motherName != null ? __ID_motherName : 0;
        String fatherCode = entity.fatherCode;
        int __id11 = fatherCode != null ? __ID_fatherCode : 0;
        String fatherName = entity.fatherName;
        int __id12 = fatherName != null ? __ID_fatherName : 0;
        MaritalStatus maritalStatus = entity.maritalStatus;
        int __id13 = maritalStatus != null ? __ID_maritalStatus : 0;

        collect400000(cursor, 0, 0,
                __id10, motherName,
                __id11, fatherCode,
                __id12, fatherName,
                __id13, __id13 != 0 ? maritalStatusConverter.convertToDatabaseValue(maritalStatus) : null);

        String spouseCode = entity.spouseCode;
        int __id14 = spouseCode != null ? __ID_spouseCode : 0;
        String spouseName = entity.spouseName;
        int __id15 = spouseName != null ? __ID_spouseName : 0;
        String education = entity.education;
        int __id16 = education != null ? __ID_education : 0;
        String religion = entity.religion;
        int __id17 = religion != null ? __ID_religion : 0;

        collect400000(cursor, 0, 0,
                __id14, spouseCode,
                __id15, spouseName,
                __id16, education,
                __id17, religion);

        String phonePrimary = entity.phonePrimary;
        int __id18 = phonePrimary != null ? __ID_phonePrimary : 0;
        String phoneAlternative = entity.phoneAlternative;
        int __id20 = phoneAlternative != null ? __ID_phoneAlternative : 0;
        String occupation = entity.occupation;
        int __id22 = occupation != null ? __ID_occupation : 0;
        String otherOccupation = entity.otherOccupation;
        int __id23 = otherOccupation != null ? __ID_otherOccupation : 0;

        collect400000(cursor, 0, 0,
                __id18, phonePrimary,
                __id20, phoneAlternative,
                __id22, occupation,
                __id23, otherOccupation);

        String householdCode = entity.householdCode;
        int __id24 = householdCode != null ? __ID_householdCode : 0;
        String householdName = entity.householdName;
        int __id26 = householdName != null ? __ID_householdName : 0;
        ResidencyStartType startType = entity.startType;
        int __id19 = startType != null ? __ID_startType : 0;
        ResidencyEndType endType = entity.endType;
        int __id21 = endType != null ? __ID_endType : 0;

        collect400000(cursor, 0, 0,
                __id24, householdCode,
                __id26, householdName,
                __id19, __id19 != 0 ? startTypeConverter.convertToDatabaseValue(startType) : null,
                __id21, __id21 != 0 ? endTypeConverter.convertToDatabaseValue(endType) : null);

        String entryHousehold = entity.entryHousehold;
        int __id28 = entryHousehold != null ? __ID_entryHousehold : 0;
        ResidencyStartType entryType = entity.entryType;
        int __id25 = entryType != null ? __ID_entryType : 0;
        HeadRelationshipType headRelationshipType = entity.headRelationshipType;
        int __id27 = headRelationshipType != null ? __ID_headRelationshipType : 0;
        MemberStatus status = entity.status;
        int __id29 = status != null ? __ID_status : 0;

        collect400000(cursor, 0, 0,
                __id28, entryHousehold,
                __id25, __id25 != 0 ? entryTypeConverter.convertToDatabaseValue(entryType) : null,
                __id27, __id27 != 0 ? headRelationshipTypeConverter.convertToDatabaseValue(headRelationshipType) : null,
                __id29, __id29 != 0 ? statusConverter.convertToDatabaseValue(status) : null);

        MemberPregnancyStatus pregnancyStatus = entity.pregnancyStatus;
        int __id31 = pregnancyStatus != null ? __ID_pregnancyStatus : 0;
        String collectedId = entity.collectedId;
        int __id38 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id40 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        // modules is a Set<String> turned into a single string by StringCollectionConverter; a
        // null set is left out, while an empty but non-null set is still passed to the converter.
        Set<String> modules = entity.modules;
        int __id37 = modules != null ? __ID_modules : 0;

        collect400000(cursor, 0, 0,
                __id31, __id31 != 0 ? pregnancyStatusConverter.convertToDatabaseValue(pregnancyStatus) : null,
                __id38, collectedId,
                __id40, recentlyCreatedUri,
                __id37, __id37 != 0 ? modulesConverter.convertToDatabaseValue(modules) : null);

        // Dates are stored as epoch milliseconds from getTime; a null date gets id 0, so the 0
        // placeholder is not written. For example a dob of 86,400,000 ms after the epoch goes in
        // as that long.
        Date dob = entity.dob;
        int __id8 = dob != null ? __ID_dob : 0;
        Date startDate = entity.startDate;
        int __id33 = startDate != null ? __ID_startDate : 0;
        Date endDate = entity.endDate;
        int __id34 = endDate != null ? __ID_endDate : 0;
        // memberUpdateRound is a boxed Integer, so null and 0 differ by id: null skips the
        // property, while 0 is written as 0.
        Integer memberUpdateRound = entity.memberUpdateRound;
        int __id35 = memberUpdateRound != null ? __ID_memberUpdateRound : 0;

        // The four leading object slots are unused here. The three dates fill the long slots and
        // age, ageAtDeath and memberUpdateRound fill the int slots. The float and double slots get
        // id 0. age and ageAtDeath are passed with their property id unconditionally, so they are
        // always written, including a value of 0.
        collect313311(cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                __id8, __id8 != 0 ? dob.getTime() : 0,
                __id33, __id33 != 0 ? startDate.getTime() : 0,
                __id34, __id34 != 0 ? endDate.getTime() : 0,
                __ID_age, entity.age,
                __ID_ageAtDeath, entity.ageAtDeath,
                __id35, __id35 != 0 ? memberUpdateRound.intValue() : 0,
                0, 0.0f,
                0, 0.0);

        Date entryDate = entity.entryDate;
        int __id30 = entryDate != null ? __ID_entryDate : 0;
        Date pregnancyOutcomeDate = entity.pregnancyOutcomeDate;
        int __id32 = pregnancyOutcomeDate != null ? __ID_pregnancyOutcomeDate : 0;

        // Final call: entity.id with flag 2 completes the object; an id of 0 makes the store
        // assign a new key. recentlyCreated goes in as 1 or 0 in a long slot, and the last long
        // slot is unused.
        long __assignedId = collect004000(cursor, entity.id, 2,
                __id30, __id30 != 0 ? entryDate.getTime() : 0,
                __id32, __id32 != 0 ? pregnancyOutcomeDate.getTime() : 0,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0,
                0, 0);

        // Writing the id back lets a later put of the same object update it instead of creating
        // another.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Creates a MemberCursor for a given transaction and native cursor handle when the store asks
     * through the CursorFactory interface.
     */
    static final class Factory implements CursorFactory<Member> {
        @Override
        public Cursor<Member> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MemberCursor(tx, cursor, boxStore);
        }
    }
}
