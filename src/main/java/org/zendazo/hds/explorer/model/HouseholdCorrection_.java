/*
 * Describes the stored HouseholdCorrection entity to ObjectBox. It holds the entity name and id,
 * one Property descriptor per persisted field, the id property, an IdGetter and a CursorFactory.
 * The store reads these through the EntityInfo getters below, and each getter only hands back a
 * static constant. Queries are built from the Property fields. All descriptors point at the single
 * __INSTANCE, so this class carries no per-object state.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class HouseholdCorrection_ implements EntityInfo<HouseholdCorrection> {

    public static final String __DB_NAME = "HouseholdCorrection";

    /**
     * Returned by getEntityId as this entity's id in the store model; the property ids below form
     * a separate numbering.
     */
    public static final int __ENTITY_ID = 44;

    public static final String __ENTITY_NAME = "HouseholdCorrection";

    public static final Class<HouseholdCorrection> __ENTITY_CLASS = HouseholdCorrection.class;

    public static final CursorFactory<HouseholdCorrection> __CURSOR_FACTORY = new HouseholdCorrectionCursor.Factory();

    /**
     * Package-visible so other classes in this package can read ids through it.
     */
    static final HouseholdCorrectionIdGetter __ID_GETTER = new HouseholdCorrectionIdGetter();

    /**
     * Must stay above the Property fields: static fields initialize in text order, so a Property
     * declared before this line would receive a null entity.
     */
    public final static HouseholdCorrection_ __INSTANCE = new HouseholdCorrection_();


    /**
     * Arguments are entity, ordinal (position in __ALL_PROPERTIES), property id, Java type and
     * name; the extra true and "id" mark this as the id property and give its database name.
     * Ordinals run 0 to 13 and ids 1 to 14 here, so each id is its ordinal plus one.
     */
    public static final Property<HouseholdCorrection> id = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public static final Property<HouseholdCorrection> visitCode = new Property<>(__INSTANCE, 1, 2, String.class, "visitCode");

    public static final Property<HouseholdCorrection> householdCode = new Property<>(__INSTANCE, 2, 3, String.class, "householdCode");

    public static final Property<HouseholdCorrection> householdName = new Property<>(__INSTANCE, 3, 4, String.class, "householdName");

    public static final Property<HouseholdCorrection> householdType = new Property<>(__INSTANCE, 4, 5, String.class, "householdType");

    public static final Property<HouseholdCorrection> institutionType = new Property<>(__INSTANCE, 5, 6, String.class, "institutionType");

    public static final Property<HouseholdCorrection> institutionTypeOther = new Property<>(__INSTANCE, 6, 7, String.class, "institutionTypeOther");


    public static final Property<HouseholdCorrection> residence = new Property<>(__INSTANCE, 7, 8, String.class, "residence");

    public static final Property<HouseholdCorrection> cbhi = new Property<>(__INSTANCE, 8, 9, String.class, "cbhi");

    public static final Property<HouseholdCorrection> correctionReason = new Property<>(__INSTANCE, 9, 10, String.class, "correctionReason");

    public static final Property<HouseholdCorrection> correctionReasonOther = new Property<>(__INSTANCE, 10, 11, String.class, "correctionReasonOther");

    public static final Property<HouseholdCorrection> collectedId = new Property<>(__INSTANCE, 11, 12, String.class, "collectedId");

    /**
     * Boolean.TYPE marks a primitive boolean field, unlike the nullable String fields around it.
     */
    public static final Property<HouseholdCorrection> recentlyCreated = new Property<>(__INSTANCE, 12, 13, Boolean.TYPE, "recentlyCreated");

    public static final Property<HouseholdCorrection> recentlyCreatedUri = new Property<>(__INSTANCE, 13, 14, String.class, "recentlyCreatedUri");


    /**
     * Listed in ordinal order, so the entry at index n is the property built with ordinal n; for
     * example, index 12 is recentlyCreated.
     */
    @SuppressWarnings("unchecked")
    public static final Property<HouseholdCorrection>[] __ALL_PROPERTIES = new Property[]{
            id,
            visitCode,
            householdCode,
            householdName,
            householdType,
            institutionType,
            institutionTypeOther,
            residence,
            cbhi,
            correctionReason,
            correctionReasonOther,
            collectedId,
            recentlyCreated,
            recentlyCreatedUri,
    };

    /**
     * The same object as id, so getIdProperty and the first entry of __ALL_PROPERTIES agree.
     */
    public static final Property<HouseholdCorrection> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<HouseholdCorrection> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<HouseholdCorrection>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<HouseholdCorrection> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<HouseholdCorrection> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<HouseholdCorrection> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the id straight from the entity's id field; passing a null object throws
     * NullPointerException.
     */
    static final class HouseholdCorrectionIdGetter implements IdGetter<HouseholdCorrection> {
        public long getId(HouseholdCorrection object) {
            return object.id;
        }
    }
}
