/*
 * Describes the RegionHeadRelationship entity to ObjectBox: its names, entity id, twelve property
 * descriptors, primary key, id getter and the factory for RegionHeadRelationshipCursor. All of
 * these are static and built once when the class loads, and the EntityInfo methods return those
 * same instances. The cursor reads its property ids from here, so its writes line up with these
 * descriptors.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.RegionHeadEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.RegionHeadStartTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadEndType;
import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadStartType;

public final class RegionHeadRelationship_ implements EntityInfo<RegionHeadRelationship> {

    public static final String __DB_NAME = "RegionHeadRelationship";

    /**
     * Numeric entity id reported by getEntityId.
     */
    public static final int __ENTITY_ID = 32;

    public static final String __ENTITY_NAME = "RegionHeadRelationship";

    public static final Class<RegionHeadRelationship> __ENTITY_CLASS = RegionHeadRelationship.class;

    /**
     * Factory the store uses to create cursors for writing this entity.
     */
    public static final CursorFactory<RegionHeadRelationship> __CURSOR_FACTORY = new RegionHeadRelationshipCursor.Factory();

    @Internal
    static final RegionHeadRelationshipIdGetter __ID_GETTER = new RegionHeadRelationshipIdGetter();

    /**
     * Created before the properties because each Property takes it and static fields initialise in
     * declaration order; declared later, they would receive null.
     */
    public final static RegionHeadRelationship_ __INSTANCE = new RegionHeadRelationship_();

    /**
     * The arguments are the owner, ordinal, model id, Java type and name; true marks the primary
     * key.
     */
    public final static Property<RegionHeadRelationship> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true,
            "id");

    public final static Property<RegionHeadRelationship> regionCode = new Property<>(__INSTANCE, 1, 2, String.class, "regionCode");

    public final static Property<RegionHeadRelationship> headCode = new Property<>(__INSTANCE, 2, 3, String.class, "headCode");

    /**
     * Ordinal and model id differ here: the ordinal is 3 but the id is 11, and startType below has
     * ordinal 5 with id 4, so array position says nothing about the id. This is a primitive long,
     * so it always has a value.
     */
    public final static Property<RegionHeadRelationship> oldHeadId = new Property<>(__INSTANCE, 3, 11, long.class, "oldHeadId");

    public final static Property<RegionHeadRelationship> oldHeadRelationshipId = new Property<>(__INSTANCE, 4, 12, long.class, "oldHeadRelationshipId");

    /**
     * The field holds a RegionHeadStartType, while the stored value is the String that
     * RegionHeadStartTypeConverter produces.
     */
    public final static Property<RegionHeadRelationship> startType = new Property<>(__INSTANCE, 5, 4, String.class, "startType",
            false, "startType", RegionHeadStartTypeConverter.class, RegionHeadStartType.class);

    /**
     * Date property, which the cursor stores as epoch milliseconds.
     */
    public final static Property<RegionHeadRelationship> startDate = new Property<>(__INSTANCE, 6, 5, Date.class, "startDate");

    public final static Property<RegionHeadRelationship> endType = new Property<>(__INSTANCE, 7, 6, String.class, "endType",
            false, "endType", RegionHeadEndTypeConverter.class, RegionHeadEndType.class);

    public final static Property<RegionHeadRelationship> endDate = new Property<>(__INSTANCE, 8, 7, Date.class, "endDate");

    public final static Property<RegionHeadRelationship> collectedId = new Property<>(__INSTANCE, 9, 8, String.class, "collectedId");

    public final static Property<RegionHeadRelationship> recentlyCreated = new Property<>(__INSTANCE, 10, 9, boolean.class, "recentlyCreated");

    public final static Property<RegionHeadRelationship> recentlyCreatedUri = new Property<>(__INSTANCE, 11, 10, String.class, "recentlyCreatedUri");

    /**
     * Order follows the ordinals 0 to 11, and the array must come after the properties so that no
     * entry is null.
     */
    @SuppressWarnings("unchecked")
    public final static Property<RegionHeadRelationship>[] __ALL_PROPERTIES = new Property[]{
            id,
            regionCode,
            headCode,
            oldHeadId,
            oldHeadRelationshipId,
            startType,
            startDate,
            endType,
            endDate,
            collectedId,
            recentlyCreated,
            recentlyCreatedUri
    };

    public final static Property<RegionHeadRelationship> __ID_PROPERTY = id;

    /**
     * Public no-argument constructor; __INSTANCE is the instance the properties are bound to.
     */
    public RegionHeadRelationship_() {
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<RegionHeadRelationship> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Returns the shared array, not a copy, so changing an element affects every caller.
     */
    @Override
    public Property<RegionHeadRelationship>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<RegionHeadRelationship> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<RegionHeadRelationship> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<RegionHeadRelationship> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class RegionHeadRelationshipIdGetter implements IdGetter<RegionHeadRelationship> {
        @Override
        public long getId(RegionHeadRelationship object) {
            return object.id;
        }
    }



}
