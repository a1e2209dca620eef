/*
 * Describes the MemberCorrection entity to ObjectBox: its names, entity id 45, one Property object
 * per stored field, the id property, an id getter and the cursor factory. Query code names fields
 * through the public Property objects, and MemberCorrectionCursor takes each property's id from
 * them when it writes. All of it is static and set up once as the class loads, with __INSTANCE as
 * the one EntityInfo object.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.GenderConverter;
import org.zendazo.hds.explorer.model.enums.Gender;

/**
 * ObjectBox generated properties. Can always be used for queries.
 */
public final class MemberCorrection_ implements EntityInfo<MemberCorrection> {

    /**
     * The same name is repeated in __ENTITY_NAME, getEntityName and getDbName, so a rename has to
     * change every copy.
     */
    public static final String __DB_NAME = "MemberCorrection";

    /**
     * getEntityId also returns this value as a literal, so the two must stay equal.
     */
    public static final int __ENTITY_ID = 45;

    public static final String __ENTITY_NAME = "MemberCorrection";

    public static final Class<MemberCorrection> __ENTITY_CLASS = MemberCorrection.class;

    public static final Property<MemberCorrection> id;

    public static final Property<MemberCorrection> visitCode;

    public static final Property<MemberCorrection> memberCode;

    public static final Property<MemberCorrection> firstName;

    public static final Property<MemberCorrection> middleName;

    public static final Property<MemberCorrection> lastName;

    public static final Property<MemberCorrection> gender;

    public static final Property<MemberCorrection> dob;

    public static final Property<MemberCorrection> fatherCode;

    public static final Property<MemberCorrection> fatherName;

    public static final Property<MemberCorrection> motherCode;

    public static final Property<MemberCorrection> motherName;

    public static final Property<MemberCorrection> correctionReason;

    public static final Property<MemberCorrection> correctionReasonOther;

    public static final Property<MemberCorrection> collectedId;

    public static final Property<MemberCorrection> recentlyCreated;

    public static final Property<MemberCorrection> recentlyCreatedUri;

    public static final Property<MemberCorrection>[] __ALL_PROPERTIES;

    public static final Property<MemberCorrection> __ID_PROPERTY;

    /**
     * This is assigned before the static block runs, because static initializers run in text
     * order, so no Property gets a null owner.
     */
    public static final MemberCorrection_ __INSTANCE = new MemberCorrection_();

    static {
        // The arguments are owner, position in __ALL_PROPERTIES, property id, stored type and
        // name. Here every id is its position plus one, so dob at position 7 has id 8. The true
        // flag and the repeated name make id the id property.
        id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
        visitCode = new Property<>(__INSTANCE, 1, 2, String.class, "visitCode");
        memberCode = new Property<>(__INSTANCE, 2, 3, String.class, "memberCode");
        firstName = new Property<>(__INSTANCE, 3, 4, String.class, "firstName");
        middleName = new Property<>(__INSTANCE, 4, 5, String.class, "middleName");
        lastName = new Property<>(__INSTANCE, 5, 6, String.class, "lastName");
        // gender is stored as a String and read back as a Gender enum through GenderConverter.
        gender = new Property<>(__INSTANCE, 6, 7, String.class, "gender", false, "gender", GenderConverter.class, Gender.class);
        // The cursor writes Date fields as epoch milliseconds taken from getTime.
        dob = new Property<>(__INSTANCE, 7, 8, Date.class, "dob");
        fatherCode = new Property<>(__INSTANCE, 8, 9, String.class, "fatherCode");
        fatherName = new Property<>(__INSTANCE, 9, 10, String.class, "fatherName");
        motherCode = new Property<>(__INSTANCE, 10, 11, String.class, "motherCode");
        motherName = new Property<>(__INSTANCE, 11, 12, String.class, "motherName");
        correctionReason = new Property<>(__INSTANCE, 12, 13, String.class, "correctionReason");
        correctionReasonOther = new Property<>(__INSTANCE, 13, 14, String.class, "correctionReasonOther");
        collectedId = new Property<>(__INSTANCE, 14, 15, String.class, "collectedId");
        // recentlyCreated is a primitive boolean, so unlike the other fields it is never null and
        // the cursor always writes it.
        recentlyCreated = new Property<>(__INSTANCE, 15, 16, boolean.class, "recentlyCreated");
        recentlyCreatedUri = new Property<>(__INSTANCE, 16, 17, String.class, "recentlyCreatedUri");

        // Entries follow the position argument, 0 to 16. getAllProperties returns this array
        // itself, so every caller gets the same instance.
        __ALL_PROPERTIES = new Property[]{
                id,
                visitCode,
                memberCode,
                firstName,
                middleName,
                lastName,
                gender,
                dob,
                fatherCode,
                fatherName,
                motherCode,
                motherName,
                correctionReason,
                correctionReasonOther,
                collectedId,
                recentlyCreated,
                recentlyCreatedUri
        };
        __ID_PROPERTY = id;
    }

    @Override
    public String getEntityName() {
        return "MemberCorrection";
    }

    @Override
    public Class<MemberCorrection> getEntityClass() {
        return MemberCorrection.class;
    }

    @Override
    public String getDbName() {
        return "MemberCorrection";
    }

    @Override
    public Property<MemberCorrection>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MemberCorrection> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MemberCorrection> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MemberCorrection> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 45;
    }

    static final class MemberCorrectionIdGetter implements IdGetter<MemberCorrection> {

        @Override
        public long getId(MemberCorrection object) {
            return object.id;
        }
    }

    /**
     * This is set after the static block, in text order. MemberCorrectionCursor copies it into its
     * own static ID_GETTER, and getIdGetter returns it.
     */
    static final MemberCorrectionIdGetter __ID_GETTER = new MemberCorrectionIdGetter();

    /**
     * Supplies MemberCorrectionCursor instances through getCursorFactory.
     */
    public static final CursorFactory<MemberCorrection> __CURSOR_FACTORY = new MemberCorrectionCursor.Factory();

}
