/*
 * Describes the Location entity to ObjectBox: its database and entity names, its entity id, and
 * each stored property with its position, property id and Java type. It also supplies the factory
 * that makes LocationCursor and the getter that reads an entity's id. The EntityInfo methods just
 * return these static values. LocationCursor takes its property ids from the Property constants
 * here, so both classes read the same numbers.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import org.zendazo.hds.explorer.model.converters.LocationTypeConverter;
import org.zendazo.hds.explorer.model.enums.LocationType;

public final class Location_ implements EntityInfo<Location> {

    public static final String __DB_NAME = "Location";
    public static final int __ENTITY_ID = 42;
    public static final String __ENTITY_NAME = "Location";
    public static final Class<Location> __ENTITY_CLASS = Location.class;
    public static final CursorFactory<Location> __CURSOR_FACTORY = new LocationCursor.Factory();
    static final LocationIdGetter __ID_GETTER = new LocationIdGetter();
    /**
     * __INSTANCE is created before the Property fields because each of them passes it in; declared
     * after them, static initialisation would hand them null.
     */
    public static final Location_ __INSTANCE = new Location_();

    /**
     * The two numbers are the property's position in __ALL_PROPERTIES, counted from 0, and its
     * property id, counted from 1; code, for example, sits at position 1 with id 2. The true marks
     * id as the key property.
     */
    public static final Property<Location> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Location> code = new Property<>(__INSTANCE, 1, 2, String.class, "code");

    public static final Property<Location> name = new Property<>(__INSTANCE, 2, 3, String.class, "name");

    public static final Property<Location> region = new Property<>(__INSTANCE, 3, 4, String.class, "region");

    public static final Property<Location> type = new Property<>(__INSTANCE, 4, 5, String.class, "type", false, "type", LocationTypeConverter.class, LocationType.class);

    public static final Property<Location> typeOther = new Property<>(__INSTANCE, 5, 6, String.class, "typeOther");

    public static final Property<Location> gpsNull = new Property<>(__INSTANCE, 6, 7, boolean.class, "gpsNull");

    public static final Property<Location> gpsAccuracy = new Property<>(__INSTANCE, 7, 8, Double.class, "gpsAccuracy");

    public static final Property<Location> gpsAltitude = new Property<>(__INSTANCE, 8, 9, Double.class, "gpsAltitude");

    public static final Property<Location> gpsLatitude = new Property<>(__INSTANCE, 9, 10, Double.class, "gpsLatitude");

    public static final Property<Location> gpsLongitude = new Property<>(__INSTANCE, 10, 11, Double.class, "gpsLongitude");

    public static final Property<Location> cosLatitude = new Property<>(__INSTANCE, 11, 12, Double.class, "cosLatitude");

    public static final Property<Location> sinLatitude = new Property<>(__INSTANCE, 12, 13, Double.class, "sinLatitude");

    public static final Property<Location> cosLongitude = new Property<>(__INSTANCE, 13, 14, Double.class, "cosLongitude");

    public static final Property<Location> sinLongitude = new Property<>(__INSTANCE, 14, 15, Double.class, "sinLongitude");

    public static final Property<Location> noLongerExists = new Property<>(__INSTANCE, 15, 16, boolean.class, "noLongerExists");

    public static final Property<Location> collectedId = new Property<>(__INSTANCE, 16, 17, String.class, "collectedId");

    public static final Property<Location> recentlyCreated = new Property<>(__INSTANCE, 17, 18, boolean.class, "recentlyCreated");

    public static final Property<Location> recentlyCreatedUri = new Property<>(__INSTANCE, 18, 19, String.class, "recentlyCreatedUri");

    /**
     * Ordered by each property's position number, 0 to 18, nineteen properties in all.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Location>[] __ALL_PROPERTIES = new Property[]{
        id,
        code,
        name,
        region,
        type,
        typeOther,
        gpsNull,
        gpsAccuracy,
        gpsAltitude,
        gpsLatitude,
        gpsLongitude,
        cosLatitude,
        sinLatitude,
        cosLongitude,
        sinLongitude,
        noLongerExists,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri
    };

    public static final Property<Location> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Location> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Location>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Location> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Location> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Location> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the public id field directly; LocationCursor.getId reaches it through __ID_GETTER.
     */
    static final class LocationIdGetter implements IdGetter<Location> {
        @Override
        public long getId(Location object) {
            return object.id;
        }
    }
}
