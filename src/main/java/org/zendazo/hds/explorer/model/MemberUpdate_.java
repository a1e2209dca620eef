/*
 * Describes the stored MemberUpdate entity to ObjectBox: its name, entity id 43, 25 Property
 * descriptors, and the hooks for reading ids and creating MemberUpdateCursor instances.
 * MemberUpdateCursor reads each descriptor's property id at class load to tag values in put. The
 * store reaches the same data through the EntityInfo getters on __INSTANCE.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "MemberUpdate". Can be used for QueryBuilder and for referencing DB names.
 */
public final class MemberUpdate_ implements EntityInfo<MemberUpdate> {

    public static final String __DB_NAME = "MemberUpdate";
    /**
     * Duplicated as a literal in getEntityId, so changing one requires changing the other.
     */
    public static final int __ENTITY_ID = 43;
    public static final String __ENTITY_NAME = "MemberUpdate";

    /**
     * Declared before the Property fields so their static initializers see a non-null instance;
     * moving it below them would hand each Property null.
     */
    public static final MemberUpdate_ __INSTANCE = new MemberUpdate_();

    /**
     * Constructor arguments are entity, ordinal, property id, type and name, plus an id flag and
     * DB name for id only. Ordinals run 0 to 24 and each property id is the ordinal plus one; for
     * example, roundNumber is ordinal 3, id 4.
     */
    public static final Property<MemberUpdate> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<MemberUpdate> visitCode = new Property<>(__INSTANCE, 1, 2, String.class, "visitCode");
    public static final Property<MemberUpdate> memberCode = new Property<>(__INSTANCE, 2, 3, String.class, "memberCode");
    /**
     * Integer rather than int, matching the boxed field that may be null; MemberUpdateCursor
     * writes it through a long slot.
     */
    public static final Property<MemberUpdate> roundNumber = new Property<>(__INSTANCE, 3, 4, Integer.class, "roundNumber");

    public static final Property<MemberUpdate> religionAnswer = new Property<>(__INSTANCE, 4, 5, String.class, "religionAnswer");
    public static final Property<MemberUpdate> otherReligion = new Property<>(__INSTANCE, 5, 6, String.class, "otherReligion");
    public static final Property<MemberUpdate> religion = new Property<>(__INSTANCE, 6, 7, String.class, "religion");
    public static final Property<MemberUpdate> everattendedSchool = new Property<>(__INSTANCE, 7, 8, String.class, "everattendedSchool");
    public static final Property<MemberUpdate> preSchool = new Property<>(__INSTANCE, 8, 9, String.class, "preSchool");
    public static final Property<MemberUpdate> eduStatus = new Property<>(__INSTANCE, 9, 10, String.class, "eduStatus");
    public static final Property<MemberUpdate> education = new Property<>(__INSTANCE, 10, 11, String.class, "education");
    public static final Property<MemberUpdate> occupation = new Property<>(__INSTANCE, 11, 12, String.class, "occupation");
    public static final Property<MemberUpdate> otherOccupation = new Property<>(__INSTANCE, 12, 13, String.class, "otherOccupation");
    public static final Property<MemberUpdate> phonePrimary = new Property<>(__INSTANCE, 13, 14, String.class, "phonePrimary");
    public static final Property<MemberUpdate> phoneAlternative = new Property<>(__INSTANCE, 14, 15, String.class, "phoneAlternative");

    public static final Property<MemberUpdate> previousReligion = new Property<>(__INSTANCE, 15, 16, String.class, "previousReligion");
    public static final Property<MemberUpdate> previousEducation = new Property<>(__INSTANCE, 16, 17, String.class, "previousEducation");
    public static final Property<MemberUpdate> previousOccupation = new Property<>(__INSTANCE, 17, 18, String.class, "previousOccupation");
    public static final Property<MemberUpdate> previousOtherOccupation = new Property<>(__INSTANCE, 18, 19, String.class, "previousOtherOccupation");
    public static final Property<MemberUpdate> previousPhonePrimary = new Property<>(__INSTANCE, 19, 20, String.class, "previousPhonePrimary");
    public static final Property<MemberUpdate> previousPhoneAlternative = new Property<>(__INSTANCE, 20, 21, String.class, "previousPhoneAlternative");
	
	/**
	 * Also boxed, and also sent through a long slot by the cursor, under property id 22.
	 */
	public static final Property<MemberUpdate> previousMemberUpdateRound = new Property<>(__INSTANCE, 21, 22, Integer.class, "previousMemberUpdateRound");

    public static final Property<MemberUpdate> collectedId = new Property<>(__INSTANCE, 22, 23, String.class, "collectedId");
    /**
     * The only primitive non-id property, so the cursor always writes it, as 1 or 0.
     */
    public static final Property<MemberUpdate> recentlyCreated = new Property<>(__INSTANCE, 23, 24, boolean.class, "recentlyCreated");
    public static final Property<MemberUpdate> recentlyCreatedUri = new Property<>(__INSTANCE, 24, 25, String.class, "recentlyCreatedUri");
	
    /**
     * Array index equals each property's ordinal, for example previousMemberUpdateRound at 21 and
     * recentlyCreatedUri at 24. Keep the two in step when adding a property.
     */
    public static final Property<MemberUpdate>[] __ALL_PROPERTIES = new Property[]{
        id,
        visitCode,
        memberCode,
        roundNumber,
        religionAnswer,
        otherReligion,
        religion,
        everattendedSchool,
        preSchool,
        eduStatus,
        education,
        occupation,
        otherOccupation,
        phonePrimary,
        phoneAlternative,
        previousReligion,
        previousEducation,
        previousOccupation,
        previousOtherOccupation,
        previousPhonePrimary,
        previousPhoneAlternative,
		previousMemberUpdateRound,
		collectedId,
        recentlyCreated,
        recentlyCreatedUri
    };
    public static final Property<MemberUpdate> __ID_PROPERTY = id;
    public static final Class<MemberUpdate> __ENTITY_CLASS = MemberUpdate.class;
    /**
     * Supplies MemberUpdateCursor.Factory, which creates one cursor per transaction handle.
     */
    public static final CursorFactory<MemberUpdate> __CURSOR_FACTORY = new MemberUpdateCursor.Factory();
    /**
     * Package-private so MemberUpdateCursor can hold it as a typed constant for getId.
     */
    static final MemberUpdateIdGetter __ID_GETTER = new MemberUpdateIdGetter();

    static final class MemberUpdateIdGetter implements IdGetter<MemberUpdate> {
        @Override
        public long getId(MemberUpdate object) {
            // Returns the id the store assigned, or 0 for an object not yet put.
            return object.id;
        }
    }

    @Override
    public String getEntityName() {
        return "MemberUpdate";
    }

    @Override
    public Class<MemberUpdate> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return "MemberUpdate";
    }

    @Override
    public Property<MemberUpdate>[] getAllProperties() {
        // Returns the shared static array itself, not a copy.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MemberUpdate> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MemberUpdate> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MemberUpdate> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 43;
    }
}
