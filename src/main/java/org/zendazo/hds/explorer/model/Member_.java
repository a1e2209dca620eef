/*
 * Describes the Member entity to the ObjectBox store: its database name, numeric entity id, a
 * Property handle for each stored field, the id getter and the factory that opens cursors. The
 * store reads these through the EntityInfo getters, and query code can use the public static
 * Property fields as typed references to columns. Every getter only returns a static constant, so
 * one shared instance serves all callers and holds no per-call state.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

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

public final class Member_ implements EntityInfo<Member> {

    public static final String __DB_NAME = "Member";

    public static final int __ENTITY_ID = 12;

    public static final String __ENTITY_NAME = "Member";

    public static final Class<Member> __ENTITY_CLASS = Member.class;

    public static final CursorFactory<Member> __CURSOR_FACTORY = new MemberCursor.Factory();

    /**
     * A single stateless id getter, shared by every caller that asks getIdGetter for it.
     */
    @Internal
    static final MemberIdGetter __ID_GETTER = new MemberIdGetter();

    /**
     * Must be initialised before every Property below, because each one passes it as its owning
     * entity; Java runs static initialisers in textual order, so moving this lower would hand
     * those constructors null.
     */
    public static final Member_ __INSTANCE = new Member_();

    /**
     * Arguments are the owning entity, the position in __ALL_PROPERTIES, the property id in the
     * store model, the Java type and the name; the trailing true and "id" mark this as the id
     * property and give its database name.
     */
    public static final Property<Member> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Position and model id need not match: prefixCode sits at position 1 but has model id 41, so
     * code that labels values for the store must use a property's id field, as the cursor classes
     * do, not its position.
     */
    public static final Property<Member> prefixCode = new Property<>(__INSTANCE, 1, 41, String.class, "prefixCode");

    public static final Property<Member> code = new Property<>(__INSTANCE, 2, 2, String.class, "code");

    public static final Property<Member> name = new Property<>(__INSTANCE, 3, 3, String.class, "name");

    public static final Property<Member> firstName = new Property<>(__INSTANCE, 4, 48, String.class, "firstName");

    public static final Property<Member> middleName = new Property<>(__INSTANCE, 5, 49, String.class, "middleName");

    public static final Property<Member> lastName = new Property<>(__INSTANCE, 6, 50, String.class, "lastName");

    /**
     * Stored as a String column while the entity field is a Gender; GenderConverter maps between
     * the two on write and on read.
     */
    public static final Property<Member> gender = new Property<>(__INSTANCE, 7, 4, String.class, "gender", false, "gender", GenderConverter.class, Gender.class);

    public static final Property<Member> dob = new Property<>(__INSTANCE, 8, 5, Date.class, "dob");

    /**
     * age and ageAtDeath are primitive int, so unlike the String and Date fields around them they
     * always carry a value.
     */
    public static final Property<Member> age = new Property<>(__INSTANCE, 9, 6, int.class, "age");

    public static final Property<Member> ageAtDeath = new Property<>(__INSTANCE, 10, 7, int.class, "ageAtDeath");

    public static final Property<Member> motherCode = new Property<>(__INSTANCE, 11, 8, String.class, "motherCode");

    public static final Property<Member> motherName = new Property<>(__INSTANCE, 12, 9, String.class, "motherName");

    public static final Property<Member> fatherCode = new Property<>(__INSTANCE, 13, 10, String.class, "fatherCode");

    public static final Property<Member> fatherName = new Property<>(__INSTANCE, 14, 11, String.class, "fatherName");

    public static final Property<Member> maritalStatus = new Property<>(__INSTANCE, 15, 12, String.class, "maritalStatus", false, "maritalStatus", MaritalStatusConverter.class, MaritalStatus.class);

    public static final Property<Member> spouseCode = new Property<>(__INSTANCE, 16, 13, String.class, "spouseCode");

    public static final Property<Member> spouseName = new Property<>(__INSTANCE, 17, 14, String.class, "spouseName");

    public static final Property<Member> education = new Property<>(__INSTANCE, 18, 38, String.class, "education");

    public static final Property<Member> religion = new Property<>(__INSTANCE, 19, 39, String.class, "religion");

    public static final Property<Member> phonePrimary = new Property<>(__INSTANCE, 20, 42, String.class, "phonePrimary");

    public static final Property<Member> phoneAlternative = new Property<>(__INSTANCE, 21, 43, String.class, "phoneAlternative");

    public static final Property<Member> occupation = new Property<>(__INSTANCE, 22, 51, String.class, "occupation");

    public static final Property<Member> otherOccupation = new Property<>(__INSTANCE, 23, 52, String.class, "otherOccupation");

    /**
     * Boxed Integer rather than int, so unlike age this field can be null.
     */
    public static final Property<Member> memberUpdateRound = new Property<>(__INSTANCE, 24, 53, Integer.class, "memberUpdateRound");

    public static final Property<Member> householdCode = new Property<>(__INSTANCE, 25, 15, String.class, "householdCode");

    public static final Property<Member> householdName = new Property<>(__INSTANCE, 26, 16, String.class, "householdName");

    public static final Property<Member> startType = new Property<>(__INSTANCE, 27, 17, String.class, "startType", false, "startType", ResidencyStartTypeConverter.class, ResidencyStartType.class);

    public static final Property<Member> startDate = new Property<>(__INSTANCE, 28, 18, Date.class, "startDate");

    public static final Property<Member> endType = new Property<>(__INSTANCE, 29, 19, String.class, "endType", false, "endType", ResidencyEndTypeConverter.class, ResidencyEndType.class);

    public static final Property<Member> endDate = new Property<>(__INSTANCE, 30, 20, Date.class, "endDate");

    public static final Property<Member> entryHousehold = new Property<>(__INSTANCE, 31, 21, String.class, "entryHousehold");

    /**
     * entryType reuses the ResidencyStartType converter and enum that startType uses, so both
     * columns take the same set of values.
     */
    public static final Property<Member> entryType = new Property<>(__INSTANCE, 32, 22, String.class, "entryType", false, "entryType", ResidencyStartTypeConverter.class, ResidencyStartType.class);

    public static final Property<Member> entryDate = new Property<>(__INSTANCE, 33, 23, Date.class, "entryDate");

    public static final Property<Member> headRelationshipType = new Property<>(__INSTANCE, 34, 24, String.class, "headRelationshipType", false, "headRelationshipType", HeadRelationshipTypeConverter.class, HeadRelationshipType.class);

    public static final Property<Member> status = new Property<>(__INSTANCE, 35, 40, String.class, "status", false, "status", MemberStatusConverter.class, MemberStatus.class);

    public static final Property<Member> pregnancyStatus = new Property<>(__INSTANCE, 36, 44, String.class, "pregnancyStatus", false, "pregnancyStatus", MemberPregnancyStatusConverter.class, MemberPregnancyStatus.class);

    public static final Property<Member> pregnancyOutcomeDate = new Property<>(__INSTANCE, 37, 46, Date.class, "pregnancyOutcomeDate");

    public static final Property<Member> collectedId = new Property<>(__INSTANCE, 38, 37, String.class, "collectedId");

    /**
     * Primitive boolean, unlike the nullable String and Date fields beside it.
     */
    public static final Property<Member> recentlyCreated = new Property<>(__INSTANCE, 39, 34, boolean.class, "recentlyCreated");

    public static final Property<Member> recentlyCreatedUri = new Property<>(__INSTANCE, 40, 35, String.class, "recentlyCreatedUri");

    /**
     * The raw Set type is the custom type, with StringCollectionConverter turning the collection
     * into one String column; no element type is recorded here.
     */
    public static final Property<Member> modules = new Property<>(__INSTANCE, 41, 36, String.class, "modules", false, "modules", StringCollectionConverter.class, Set.class);

    /**
     * Must list every property in position order, because each Property's second argument is its
     * index in this array; adding a field means adding it as a constant and here at the matching
     * index. The unchecked suppression covers building a generic array from raw Property.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Member>[] __ALL_PROPERTIES = new Property[] {
        id,
        prefixCode,
        code,
        name,
        firstName,
        middleName,
        lastName,
        gender,
        dob,
        age,
        ageAtDeath,
        motherCode,
        motherName,
        fatherCode,
        fatherName,
        maritalStatus,
        spouseCode,
        spouseName,
        education,
        religion,
        phonePrimary,
        phoneAlternative,
        occupation,
        otherOccupation,
        memberUpdateRound,
        householdCode,
        householdName,
        startType,
        startDate,
        endType,
        endDate,
        entryHousehold,
        entryType,
        entryDate,
        headRelationshipType,
        status,
        pregnancyStatus,
        pregnancyOutcomeDate,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri,
        modules
    };

    /**
     * Alias of id returned by getIdProperty; it has to stay after id's declaration or it would
     * capture null during static initialisation.
     */
    public static final Property<Member> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Member> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Member>[] getAllProperties() {
        // Returns the shared static array itself, so a caller that writes into it changes it for
        // every other user.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Member> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Member> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Member> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class MemberIdGetter implements IdGetter<Member> {
        @Override
        public long getId(Member object) {
            return object.id;
        }
    }

}
