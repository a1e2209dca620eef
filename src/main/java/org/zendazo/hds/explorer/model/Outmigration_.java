/*
 * Describes the Outmigration entity to the ObjectBox store: its name, entity id 16, twelve
 * Property handles, the id getter and the cursor factory. OutmigrationCursor reads each handle's
 * model id from here to label values in put, and the EntityInfo getters hand the same static
 * constants to the store, so none of them holds per-call state.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.OutMigrationTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.OutMigrationType;

public final class Outmigration_ implements EntityInfo<Outmigration> {

    public static final String __DB_NAME = "Outmigration";

    public static final int __ENTITY_ID = 16;

    public static final String __ENTITY_NAME = "Outmigration";

    public static final Class<Outmigration> __ENTITY_CLASS = Outmigration.class;

    public static final CursorFactory<Outmigration> __CURSOR_FACTORY = new OutmigrationCursor.Factory();

    @Internal
    static final OutmigrationIdGetter __ID_GETTER = new OutmigrationIdGetter();

    /**
     * Must precede the Property constants, since each passes it as its owner and static fields
     * initialise in textual order.
     */
    public static final Outmigration_ __INSTANCE = new Outmigration_();

    /**
     * Position 0 and model id 1, flagged as the id property.
     */
    public static final Property<Outmigration> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Outmigration> memberCode = new Property<>(__INSTANCE, 1, 2, String.class, "memberCode");

    /**
     * Stored as a String column while the entity field is an OutMigrationType;
     * OutMigrationTypeConverter maps between them, the same converter class OutmigrationCursor
     * instantiates for put.
     */
    public static final Property<Outmigration> migrationType = new Property<>(__INSTANCE, 2, 3, String.class, "migrationType", false, "migrationType", OutMigrationTypeConverter.class, OutMigrationType.class);

    public static final Property<Outmigration> originCode = new Property<>(__INSTANCE, 3, 4, String.class, "originCode");

    public static final Property<Outmigration> destinationCode = new Property<>(__INSTANCE, 4, 5, String.class, "destinationCode");

    /**
     * Positions run 0 to 11 in order while model ids do not: migrationDate is position 5 with id
     * 7, and migrationReasonOther is position 7 with id 13, so the cursor must label values by id.
     */
    public static final Property<Outmigration> migrationDate = new Property<>(__INSTANCE, 5, 7, Date.class, "migrationDate");

    public static final Property<Outmigration> migrationReason = new Property<>(__INSTANCE, 6, 8, String.class, "migrationReason");

    public static final Property<Outmigration> migrationReasonOther = new Property<>(__INSTANCE, 7, 13, String.class, "migrationReasonOther");

    public static final Property<Outmigration> visitCode = new Property<>(__INSTANCE, 8, 9, String.class, "visitCode");

    public static final Property<Outmigration> collectedId = new Property<>(__INSTANCE, 9, 12, String.class, "collectedId");

    /**
     * Primitive boolean, so the cursor always writes it with its real id.
     */
    public static final Property<Outmigration> recentlyCreated = new Property<>(__INSTANCE, 10, 10, boolean.class, "recentlyCreated");

    public static final Property<Outmigration> recentlyCreatedUri = new Property<>(__INSTANCE, 11, 11, String.class, "recentlyCreatedUri");

    @SuppressWarnings("unchecked")
    public static final Property<Outmigration>[] __ALL_PROPERTIES = new Property[] {
        id,
        memberCode,
        migrationType,
        originCode,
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
     * Alias of id for getIdProperty; it must follow id's declaration or static initialisation
     * would leave it null.
     */
    public static final Property<Outmigration> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Outmigration> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Outmigration>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Outmigration> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Outmigration> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Outmigration> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class OutmigrationIdGetter implements IdGetter<Outmigration> {
        @Override
        public long getId(Outmigration object) {
            return object.id;
        }
    }

}
