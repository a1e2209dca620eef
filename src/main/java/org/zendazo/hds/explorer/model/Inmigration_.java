/*
 * Describes Inmigration to the ObjectBox store: its names, entity id, one Property per field, the
 * id getter and the cursor factory, each handed out unchanged by an EntityInfo getter. Ordinals
 * follow the order of the fields in Inmigration, but property ids do not. Ids 1 to 8 go to the
 * first fields in order except extMigType, and the rest are spread over 9 to 14. The stored data
 * is keyed by property id, so each field must keep its id even if the fields are reordered.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ExternalInMigrationTypeConverter;
import org.zendazo.hds.explorer.model.converters.InMigrationTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.ExternalInMigrationType;
import org.zendazo.hds.explorer.model.enums.temporal.InMigrationType;

/**
 * Metadata the store uses for Inmigration: names, properties, id access and the cursor factory.
 * Ids and uids must match those of Inmigration in MyObjectBox.getModel().
 */
public final class Inmigration_ implements EntityInfo<Inmigration> {

    public static final String __DB_NAME = "Inmigration";
    public static final int __ENTITY_ID = 22;
    public static final String __ENTITY_NAME = "Inmigration";
    public static final Class<Inmigration> __ENTITY_CLASS = Inmigration.class;
    /**
     * Hands the store an InmigrationCursor.Factory, which the store uses to make the cursor that
     * writes and reads these records.
     */
    public static final CursorFactory<Inmigration> __CURSOR_FACTORY = new InmigrationCursor.Factory();
    static final InmigrationIdGetter __ID_GETTER = new InmigrationIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final Inmigration_ __INSTANCE = new Inmigration_();

    /**
     * The true argument marks this as the id property; ordinal 0 and property id 1.
     */
    public static final Property<Inmigration> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Inmigration> memberCode = new Property<>(__INSTANCE, 1, 2, String.class, "memberCode");

    /**
     * Stored as a String column; the converter and InMigrationType.class let query values given as
     * enum constants be turned into the stored strings.
     */
    public static final Property<Inmigration> type = new Property<>(__INSTANCE, 2, 3, String.class, "type", false, "type", InMigrationTypeConverter.class, InMigrationType.class);

    /**
     * Ordinal 3 but property id 12. The ordinal is the slot in __ALL_PROPERTIES, while the
     * property id is what the stored data and the cursor use.
     */
    public static final Property<Inmigration> extMigType = new Property<>(__INSTANCE, 3, 12, String.class, "extMigType", false, "extMigType", ExternalInMigrationTypeConverter.class, ExternalInMigrationType.class);

    public static final Property<Inmigration> originCode = new Property<>(__INSTANCE, 4, 4, String.class, "originCode");

    public static final Property<Inmigration> originOther = new Property<>(__INSTANCE, 5, 5, String.class, "originOther");

    public static final Property<Inmigration> destinationCode = new Property<>(__INSTANCE, 6, 6, String.class, "destinationCode");

    public static final Property<Inmigration> migrationDate = new Property<>(__INSTANCE, 7, 7, Date.class, "migrationDate");

    public static final Property<Inmigration> migrationReason = new Property<>(__INSTANCE, 8, 8, String.class, "migrationReason");

    /**
     * Ordinal 9, property id 14, the highest here. The fourteen ids run from 1 to 14 with none
     * repeated.
     */
    public static final Property<Inmigration> migrationReasonOther = new Property<>(__INSTANCE, 9, 14, String.class, "migrationReasonOther");

    /**
     * Example of the two numbers diverging: visitCode is the eleventh entry (ordinal 10) but has
     * property id 9.
     */
    public static final Property<Inmigration> visitCode = new Property<>(__INSTANCE, 10, 9, String.class, "visitCode");

    public static final Property<Inmigration> collectedId = new Property<>(__INSTANCE, 11, 13, String.class, "collectedId");

    /**
     * Ordinal 12 with property id 10; recentlyCreatedUri follows as ordinal 13 with property id
     * 11.
     */
    public static final Property<Inmigration> recentlyCreated = new Property<>(__INSTANCE, 12, 10, boolean.class, "recentlyCreated");

    public static final Property<Inmigration> recentlyCreatedUri = new Property<>(__INSTANCE, 13, 11, String.class, "recentlyCreatedUri");

    /**
     * A raw array, because Java cannot create a generic one. Entries are in ordinal order 0 to 13,
     * not in property-id order.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Inmigration>[] __ALL_PROPERTIES = new Property[]{
        id,
        memberCode,
        type,
        extMigType,
        originCode,
        originOther,
        destinationCode,
        migrationDate,
        migrationReason,
        migrationReasonOther,
        visitCode,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri
    };

    /**
     * The same object as id, so getIdProperty returns the first entry of __ALL_PROPERTIES.
     */
    public static final Property<Inmigration> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Inmigration> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Inmigration>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Inmigration> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Inmigration> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Inmigration> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; InmigrationCursor gets an entity's id through it. */
    static final class InmigrationIdGetter implements IdGetter<Inmigration> {
        @Override
        public long getId(Inmigration object) {
            return object.id;
        }
    }
}
