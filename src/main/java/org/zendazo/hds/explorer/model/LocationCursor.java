/*
 * Writes a Location into the ObjectBox store through the native cursor handle. The static fields
 * cache each property's id from Location_, and put passes every field through a sequence of
 * collect calls, one batch per call. The first call is flagged as the start of the put, and the
 * last one carries the entity id and is flagged as its completion. The id the store returns from
 * that last call is written back into the entity. Instances come from the nested Factory, which
 * Location_ exposes as its cursor factory.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import org.zendazo.hds.explorer.model.converters.LocationTypeConverter;
import org.zendazo.hds.explorer.model.enums.LocationType;

public final class LocationCursor extends Cursor<Location> {
    private static final Location_.LocationIdGetter ID_GETTER = Location_.__ID_GETTER;

    /**
     * One converter per cursor turns a LocationType into the String kept in the database, matching
     * the dbType declared on the entity field.
     */
    private final LocationTypeConverter typeConverter = new LocationTypeConverter();

    private static final int __ID_code = Location_.code.id;
    private static final int __ID_name = Location_.name.id;
    private static final int __ID_region = Location_.region.id;
    private static final int __ID_type = Location_.type.id;
    private static final int __ID_typeOther = Location_.typeOther.id;
    private static final int __ID_gpsNull = Location_.gpsNull.id;
    private static final int __ID_gpsAccuracy = Location_.gpsAccuracy.id;
    private static final int __ID_gpsAltitude = Location_.gpsAltitude.id;
    private static final int __ID_gpsLatitude = Location_.gpsLatitude.id;
    private static final int __ID_gpsLongitude = Location_.gpsLongitude.id;
    private static final int __ID_cosLatitude = Location_.cosLatitude.id;
    private static final int __ID_sinLatitude = Location_.sinLatitude.id;
    private static final int __ID_cosLongitude = Location_.cosLongitude.id;
    private static final int __ID_sinLongitude = Location_.sinLongitude.id;
    private static final int __ID_noLongerExists = Location_.noLongerExists.id;
    private static final int __ID_collectedId = Location_.collectedId.id;
    private static final int __ID_recentlyCreated = Location_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = Location_.recentlyCreatedUri.id;

    @Override
    public long getId(Location entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Location entity) {
        String code = entity.code;
        // A property id of 0 tells the store the slot is unused, so a null field is left absent
        // instead of being written as a value.
        int __id1 = code != null ? __ID_code : 0;
        String name = entity.name;
        int __id2 = name != null ? __ID_name : 0;
        String region = entity.region;
        int __id3 = region != null ? __ID_region : 0;
        LocationType type = entity.type;
        int __id4 = type != null ? __ID_type : 0;
        // The converter runs only for a non-null type; a null type sends a null value under id 0.
        String typeValue = __id4 != 0 ? typeConverter.convertToDatabaseValue(type) : null;
        // First batch: the four string slots, with flag 1 marking the start of this put.
        collect400000(cursor, 0, 1, __id1, code, __id2, name, __id3, region, __id4, typeValue);
        String typeOther = entity.typeOther;
        int __id5 = typeOther != null ? __ID_typeOther : 0;
        String collectedId = entity.collectedId;
        int __id6 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id7 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Double gpsAccuracy = entity.gpsAccuracy;
        int __id8 = gpsAccuracy != null ? __ID_gpsAccuracy : 0;
        // The three booleans are always written, as 1 or 0, because their ids are not conditional;
        // unused string, long and int slots are padded with id 0.
        collect313311(cursor, 0, 0, __id5, typeOther, __id6, collectedId, __id7, recentlyCreatedUri, 0, null,
                __ID_gpsNull, entity.gpsNull ? 1 : 0,
                __ID_noLongerExists, entity.noLongerExists ? 1 : 0,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                __id8, __id8 != 0 ? gpsAccuracy : 0);
        Double gpsAltitude = entity.gpsAltitude;
        int __id9 = gpsAltitude != null ? __ID_gpsAltitude : 0;
        Double gpsLatitude = entity.gpsLatitude;
        int __id10 = gpsLatitude != null ? __ID_gpsLatitude : 0;
        Double gpsLongitude = entity.gpsLongitude;
        int __id11 = gpsLongitude != null ? __ID_gpsLongitude : 0;
        // A null Double is sent as id 0 with a placeholder 0, so the stored property stays absent
        // rather than becoming 0.0.
        collect002033(cursor, 0, 0, 0, 0, 0, 0, 0,0, 0, 0, 0, 0, __id9, __id9 != 0 ? gpsAltitude : 0, __id10, __id10 != 0 ? gpsLatitude : 0, __id11, __id11 != 0 ? gpsLongitude : 0);
        Double cosLatitude = entity.cosLatitude;
        int __id12 = cosLatitude != null ? __ID_cosLatitude : 0;
        Double sinLatitude = entity.sinLatitude;
        int __id13 = sinLatitude != null ? __ID_sinLatitude : 0;
        Double cosLongitude = entity.cosLongitude;
        int __id14 = cosLongitude != null ? __ID_cosLongitude : 0;
        collect002033(cursor, 0, 0, 0, 0, 0, 0, 0,0, 0, 0, 0, 0, __id12, __id12 != 0 ? cosLatitude : 0, __id13, __id13 != 0 ? sinLatitude : 0, __id14, __id14 != 0 ? cosLongitude : 0);
        Double sinLongitude = entity.sinLongitude;
        int __id15 = sinLongitude != null ? __ID_sinLongitude : 0;
        // The last batch passes entity.id with flag 2 to finish the put; when the id is 0 the
        // store assigns a new one, which is copied back so a later put updates the same record.
        long __assignedId = collect313311(cursor, entity.id, 2, 0, null, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, __id15, __id15 != 0 ? sinLongitude : 0);
        entity.id = __assignedId;
        return __assignedId;
    }

    public LocationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Location_.__INSTANCE, boxStore);
    }

    /**
     * Lets ObjectBox build a LocationCursor for a transaction and native cursor handle; handed out
     * through Location_.__CURSOR_FACTORY.
     */
    static final class Factory implements CursorFactory<Location> {
        @Override
        public Cursor<Location> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new LocationCursor(tx, cursor, boxStore);
        }
    }
}
