/*
 * Describes the stored Region entity to the ObjectBox store through EntityInfo. Static
 * initialisation builds the shared instance first, then seventeen Property objects, then the array
 * that lists them in position order. Every getter returns one of these fixed values. The nested id
 * getter reads Region.id for the store and for RegionCursor.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * Metadata the store uses for Region: names, properties, id access and the cursor factory.
 * Ids and uids must match those of Region in MyObjectBox.getModel().
 */
public final class Region_ implements EntityInfo<Region> {

    public static final String __DB_NAME = "Region";
    /**
     * Entity id 7 in the model, returned by getEntityId.
     */
    public static final int __ENTITY_ID = 7;
    public static final String __ENTITY_NAME = "Region";
    public static final Class<Region> __ENTITY_CLASS = Region.class;
    public static final CursorFactory<Region> __CURSOR_FACTORY = new RegionCursor.Factory();
    /**
     * The id getter holds no state, so one shared instance serves every getIdGetter call.
     */
    static final RegionIdGetter __ID_GETTER = new RegionIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final Region_ __INSTANCE = new Region_();

    /**
     * Position 0 with the id flag set to true marks the id property; the last argument is its name
     * in the database.
     */
    public static final Property<Region> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Region> code = new Property<>(__INSTANCE, 1, 2, String.class, "code");

    public static final Property<Region> name = new Property<>(__INSTANCE, 2, 3, String.class, "name");

    public static final Property<Region> level = new Property<>(__INSTANCE, 3, 4, String.class, "level");

    public static final Property<Region> parent = new Property<>(__INSTANCE, 4, 5, String.class, "parent");

    /**
     * Position 5 but model id 12: the position follows the field order here, while the model id is
     * the one MyObjectBox must carry.
     */
    public static final Property<Region> headCode = new Property<>(__INSTANCE, 5, 12, String.class, "headCode");

    public static final Property<Region> headName = new Property<>(__INSTANCE, 6, 13, String.class, "headName");

    public static final Property<Region> highestLocationNumber = new Property<>(__INSTANCE, 7, 14, Long.class, "highestLocationNumber");

    public static final Property<Region> reservedLocationNumbers = new Property<>(__INSTANCE, 8, 15, String.class, "reservedLocationNumbers");

    public static final Property<Region> workerLocationNumbers = new Property<>(__INSTANCE, 9, 16, String.class, "workerLocationNumbers");

    public static final Property<Region> deletedLocationsUnsent = new Property<>(__INSTANCE, 10, 17, String.class, "deletedLocationsUnsent");

    /**
     * Model id 9 is lower than headCode's 12 although its position is later, so positions and
     * model ids are independent.
     */
    public static final Property<Region> collectedId = new Property<>(__INSTANCE, 11, 9, String.class, "collectedId");

    public static final Property<Region> recentlyCreated = new Property<>(__INSTANCE, 12, 10, boolean.class, "recentlyCreated");

    public static final Property<Region> recentlyCreatedUri = new Property<>(__INSTANCE, 13, 11, String.class, "recentlyCreatedUri");

    /**
     * Primitive boolean.class, so every stored region has a value, false unless set.
     */
    public static final Property<Region> shareable = new Property<>(__INSTANCE, 14, 7, boolean.class, "shareable");

    public static final Property<Region> preRegistration = new Property<>(__INSTANCE, 15, 8, boolean.class, "preRegistration");

    /**
     * Saved as a String. StringCollectionConverter maps it to the raw Set type named last, which
     * matches the Set<String> field.
     */
    public static final Property<Region> modules = new Property<>(__INSTANCE, 16, 6, String.class, "modules", false, "modules", StringCollectionConverter.class, Set.class);

    /**
     * Must stay below all Property fields, because static fields initialise in textual order and
     * an earlier array would hold nulls.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Region>[] __ALL_PROPERTIES = new Property[]{
        id,
        code,
        name,
        level,
        parent,
        headCode,
        headName,
        highestLocationNumber,
        reservedLocationNumbers,
        workerLocationNumbers,
        deletedLocationsUnsent,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri,
        shareable,
        preRegistration,
        modules
    };

    public static final Property<Region> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Region> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Region>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Region> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Region> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Region> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; RegionCursor gets an entity's id through it. */
    static final class RegionIdGetter implements IdGetter<Region> {
        @Override
        public long getId(Region object) {
            // Throws NullPointerException on a null object. An id of 0 means the region has not
            // been put yet.
            return object.id;
        }
    }
}
