/*
 * Describes the MaritalRelationship entity to ObjectBox: its names, entity id 14, one Property
 * object per field, the id property, an id getter and the cursor factory. Queries build conditions
 * from the public Property fields, and MaritalRelationshipCursor reads their ids to tag each value
 * it writes. Everything is static and built once when the class loads, with __INSTANCE as the
 * single EntityInfo handed out.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.MaritalEndStatusConverter;
import org.zendazo.hds.explorer.model.converters.MaritalStartStatusConverter;
import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;
import org.zendazo.hds.explorer.model.enums.MaritalStartStatus;

/**
 * ObjectBox generated properties. Can always be used for queries.
 */
public final class MaritalRelationship_ implements EntityInfo<MaritalRelationship> {

    /**
     * The database name and entity name are the same string. It is repeated literally in
     * __ENTITY_NAME, getEntityName and getDbName, so a rename must change every copy.
     */
    public static final String __DB_NAME = "MaritalRelationship";

    /**
     * The literal 14 is repeated in getEntityId, and both must stay equal.
     */
    public static final int __ENTITY_ID = 14;

    public static final String __ENTITY_NAME = "MaritalRelationship";

    public static final Class<MaritalRelationship> __ENTITY_CLASS = MaritalRelationship.class;

    public static final Property<MaritalRelationship> id;

    public static final Property<MaritalRelationship> memberA_code;

    public static final Property<MaritalRelationship> memberB_code;

    public static final Property<MaritalRelationship> isPolygamic;

    public static final Property<MaritalRelationship> polygamicId;

    public static final Property<MaritalRelationship> startStatus;

    public static final Property<MaritalRelationship> startDate;

    public static final Property<MaritalRelationship> endStatus;

    public static final Property<MaritalRelationship> endDate;

    public static final Property<MaritalRelationship> visitCode;

    public static final Property<MaritalRelationship> collectedId;

    public static final Property<MaritalRelationship> recentlyCreated;

    public static final Property<MaritalRelationship> recentlyCreatedUri;

    public static final Property<MaritalRelationship>[] __ALL_PROPERTIES;

    public static final Property<MaritalRelationship> __ID_PROPERTY;

    /**
     * This is created before the static block below runs, since static initializers run in text
     * order, so every Property receives a non-null owner.
     */
    public static final MaritalRelationship_ __INSTANCE = new MaritalRelationship_();

    static {
        // The arguments are owner, position in __ALL_PROPERTIES, property id, stored type and
        // name, and the true flag marks id as the id property. Position and property id differ for
        // some fields: isPolygamic sits at position 3 but has id 12, and the cursor uses the id.
        id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
        memberA_code = new Property<>(__INSTANCE, 1, 2, String.class, "memberA_code");
        memberB_code = new Property<>(__INSTANCE, 2, 3, String.class, "memberB_code");
        isPolygamic = new Property<>(__INSTANCE, 3, 12, Boolean.class, "isPolygamic");
        polygamicId = new Property<>(__INSTANCE, 4, 13, String.class, "polygamicId");
        // The field on the entity is a MaritalStartStatus, but it is stored as a String, mapped
        // through MaritalStartStatusConverter. endStatus below works the same way.
        startStatus = new Property<>(__INSTANCE, 5, 4, String.class, "startStatus", false, "startStatus", MaritalStartStatusConverter.class, MaritalStartStatus.class);
        startDate = new Property<>(__INSTANCE, 6, 5, Date.class, "startDate");
        endStatus = new Property<>(__INSTANCE, 7, 6, String.class, "endStatus", false, "endStatus", MaritalEndStatusConverter.class, MaritalEndStatus.class);
        endDate = new Property<>(__INSTANCE, 8, 7, Date.class, "endDate");
        visitCode = new Property<>(__INSTANCE, 9, 11, String.class, "visitCode");
        collectedId = new Property<>(__INSTANCE, 10, 10, String.class, "collectedId");
        // recentlyCreated is a primitive boolean, unlike isPolygamic, so it has no null case.
        recentlyCreated = new Property<>(__INSTANCE, 11, 8, boolean.class, "recentlyCreated");
        recentlyCreatedUri = new Property<>(__INSTANCE, 12, 9, String.class, "recentlyCreatedUri");

        // The order follows each Property's position argument, 0 to 12, and getAllProperties
        // returns this same array.
        __ALL_PROPERTIES = new Property[]{
                id,
                memberA_code,
                memberB_code,
                isPolygamic,
                polygamicId,
                startStatus,
                startDate,
                endStatus,
                endDate,
                visitCode,
                collectedId,
                recentlyCreated,
                recentlyCreatedUri
        };
        __ID_PROPERTY = id;
    }

    @Override
    public String getEntityName() {
        return "MaritalRelationship";
    }

    @Override
    public Class<MaritalRelationship> getEntityClass() {
        return MaritalRelationship.class;
    }

    @Override
    public String getDbName() {
        return "MaritalRelationship";
    }

    @Override
    public Property<MaritalRelationship>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MaritalRelationship> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MaritalRelationship> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MaritalRelationship> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 14;
    }

    static final class MaritalRelationshipIdGetter implements IdGetter<MaritalRelationship> {

        @Override
        public long getId(MaritalRelationship object) {
            return object.id;
        }
    }

    /**
     * This is built after the static block, in text order. MaritalRelationshipCursor copies it
     * into its own static ID_GETTER, and its getId reads the entity's id field.
     */
    static final MaritalRelationshipIdGetter __ID_GETTER = new MaritalRelationshipIdGetter();

    /**
     * Hands out MaritalRelationshipCursor instances and is returned by getCursorFactory.
     */
    public static final CursorFactory<MaritalRelationship> __CURSOR_FACTORY = new MaritalRelationshipCursor.Factory();

}
