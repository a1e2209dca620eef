/*
 * Describes the HeadRelationship entity to the ObjectBox store: names, entity id 20, its twelve
 * properties with ordinals, model ids and converters, id access and the cursor factory.
 * HeadRelationshipCursor reads its property ids and id getter from here, so these fields are the
 * one source for both. Static fields initialise top to bottom, so __INSTANCE must come before the
 * Property fields that take it.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.HeadRelationshipEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.HeadRelationshipStartTypeConverter;
import org.zendazo.hds.explorer.model.converters.HeadRelationshipTypeConverter;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;

/**
 * Metadata the store uses for HeadRelationship: names, properties, id access and the cursor
 * factory. Ids and uids must match those of HeadRelationship in MyObjectBox.getModel().
 */
public final class HeadRelationship_ implements EntityInfo<HeadRelationship> {

    public static final String __DB_NAME = "HeadRelationship";
    /**
     * Must match the entity id the store's model gives HeadRelationship.
     */
    public static final int __ENTITY_ID = 20;
    public static final String __ENTITY_NAME = "HeadRelationship";
    public static final Class<HeadRelationship> __ENTITY_CLASS = HeadRelationship.class;
    public static final CursorFactory<HeadRelationship> __CURSOR_FACTORY = new HeadRelationshipCursor.Factory();
    /**
     * HeadRelationshipCursor keeps this same getter in its ID_GETTER field.
     */
    static final HeadRelationshipIdGetter __ID_GETTER = new HeadRelationshipIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final HeadRelationship_ __INSTANCE = new HeadRelationship_();

    /**
     * The true flag marks id as the id property; the ordinal is 0 and the model property id is 1.
     */
    public static final Property<HeadRelationship> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<HeadRelationship> householdCode = new Property<>(__INSTANCE, 1, 2, String.class, "householdCode");

    public static final Property<HeadRelationship> memberCode = new Property<>(__INSTANCE, 2, 3, String.class, "memberCode");

    public static final Property<HeadRelationship> headCode = new Property<>(__INSTANCE, 3, 4, String.class, "headCode");

    /**
     * Declared with String as the stored type, and HeadRelationshipTypeConverter gives the
     * HeadRelationshipType value on the entity.
     */
    public static final Property<HeadRelationship> relationshipType = new Property<>(__INSTANCE, 4, 5, String.class, "relationshipType", false, "relationshipType", HeadRelationshipTypeConverter.class, HeadRelationshipType.class);

    public static final Property<HeadRelationship> startType = new Property<>(__INSTANCE, 5, 6, String.class, "startType", false, "startType", HeadRelationshipStartTypeConverter.class, HeadRelationshipStartType.class);

    /**
     * Declared as Date; the cursor stores its getTime milliseconds.
     */
    public static final Property<HeadRelationship> startDate = new Property<>(__INSTANCE, 6, 7, Date.class, "startDate");

    public static final Property<HeadRelationship> endType = new Property<>(__INSTANCE, 7, 8, String.class, "endType", false, "endType", HeadRelationshipEndTypeConverter.class, HeadRelationshipEndType.class);

    public static final Property<HeadRelationship> endDate = new Property<>(__INSTANCE, 8, 9, Date.class, "endDate");

    /**
     * Model ids do not follow ordinals: collectedId has ordinal 9 but model id 14, while
     * recentlyCreated, ordinal 10, has id 12.
     */
    public static final Property<HeadRelationship> collectedId = new Property<>(__INSTANCE, 9, 14, String.class, "collectedId");

    public static final Property<HeadRelationship> recentlyCreated = new Property<>(__INSTANCE, 10, 12, boolean.class, "recentlyCreated");

    public static final Property<HeadRelationship> recentlyCreatedUri = new Property<>(__INSTANCE, 11, 13, String.class, "recentlyCreatedUri");

    /**
     * Index equals ordinal, 0 to 11; adding a property means a new ordinal, a place here and a
     * cached id in the cursor.
     */
    @SuppressWarnings("unchecked")
    public static final Property<HeadRelationship>[] __ALL_PROPERTIES = new Property[]{
        id,
        householdCode,
        memberCode,
        headCode,
        relationshipType,
        startType,
        startDate,
        endType,
        endDate,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri
    };

    /**
     * getIdProperty returns this same object as the id field.
     */
    public static final Property<HeadRelationship> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<HeadRelationship> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<HeadRelationship>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<HeadRelationship> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<HeadRelationship> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<HeadRelationship> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; HeadRelationshipCursor gets an entity's id through it. */
    static final class HeadRelationshipIdGetter implements IdGetter<HeadRelationship> {
        @Override
        public long getId(HeadRelationship object) {
            // Returns the field unchanged, 0 included.
            return object.id;
        }
    }
}
