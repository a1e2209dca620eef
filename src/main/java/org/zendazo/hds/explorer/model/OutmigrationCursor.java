/*
 * Writes Outmigration entities into the ObjectBox store. put pairs each field's value with its
 * model property id, or with 0 when the value is null, converts the migration type enum to a
 * String through a converter kept per cursor, and sends everything through three native collect
 * calls: two carrying four Strings each, then one carrying the last String, the date and the flag,
 * which completes the put and returns the id stored back on the entity.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.OutMigrationTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.OutMigrationType;

public final class OutmigrationCursor extends Cursor<Outmigration> {

    /**
     * One converter per cursor instance, used only by put.
     */
    private final OutMigrationTypeConverter migrationTypeConverter = new OutMigrationTypeConverter();

    public OutmigrationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Outmigration_.__INSTANCE, boxStore);
    }


    private static final Outmigration_.OutmigrationIdGetter ID_GETTER = Outmigration_.__ID_GETTER;


    private static final int __ID_memberCode = Outmigration_.memberCode.id;
    private static final int __ID_migrationType = Outmigration_.migrationType.id;
    private static final int __ID_originCode = Outmigration_.originCode.id;
    private static final int __ID_destinationCode = Outmigration_.destinationCode.id;
    private static final int __ID_migrationDate = Outmigration_.migrationDate.id;
    private static final int __ID_migrationReason = Outmigration_.migrationReason.id;
    private static final int __ID_migrationReasonOther = Outmigration_.migrationReasonOther.id;
    private static final int __ID_visitCode = Outmigration_.visitCode.id;
    private static final int __ID_collectedId = Outmigration_.collectedId.id;
    private static final int __ID_recentlyCreated = Outmigration_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = Outmigration_.recentlyCreatedUri.id;

    @Override
    public long getId(Outmigration entity) {
        return ID_GETTER.getId(entity);
    }


    @Override
    public long put(Outmigration entity) {
        // The boolean travels in a long slot, 1 for true and 0 for false.
        long recentlyCreated = entity.recentlyCreated ? 1 : 0;

        String memberCode = entity.memberCode;
        int id1 = memberCode != null ? __ID_memberCode : 0;

        String originCode = entity.originCode;
        int id3 = originCode != null ? __ID_originCode : 0;
        String destinationCode = entity.destinationCode;
        int id4 = destinationCode != null ? __ID_destinationCode : 0;
        String migrationReason = entity.migrationReason;
        int id8 = migrationReason != null ? __ID_migrationReason : 0;
        String migrationReasonOther = entity.migrationReasonOther;
        int id9 = migrationReasonOther != null ? __ID_migrationReasonOther : 0;
        String visitCode = entity.visitCode;
        int id10 = visitCode != null ? __ID_visitCode : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int id12 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;

        OutMigrationType migrationType = entity.migrationType;
        int id2 = migrationType != null ? __ID_migrationType : 0;
        // The converter runs only for a non-null type, so it never receives null; a null type
        // sends id 0 and a null String.
        String migrationTypeStr = id2 != 0 ? migrationTypeConverter.convertToDatabaseValue(migrationType) : null;

        String collectedUuid = entity.collectedId;
        int id14 = collectedUuid != null ? __ID_collectedId : 0;

        // First call, flag 1, with key 0; the entity id is passed only in the completing call
        // below.
        collect400000(cursor, 0, 1, id1, memberCode, id2, migrationTypeStr, id3, originCode, id4, destinationCode);

        Date migrationDate = entity.migrationDate;
        int id7 = migrationDate != null ? __ID_migrationDate : 0;


        // Middle call with flags 0, neither first nor completing; the collected id fills the
        // fourth String slot.
        collect400000(cursor, 0, 0, id8, migrationReason, id9, migrationReasonOther, id10, visitCode, id14, collectedUuid);


        // Flag 2 completes the put. The date goes into a long slot as milliseconds from getTime,
        // only when non-null; recentlyCreated always sends its real id because a primitive cannot
        // be null. Example: a true flag with a null date sends id 0 and value 0 for the date, and
        // 1 under __ID_recentlyCreated.
        long __id = collect313311(cursor, entity.id, 2, id12, recentlyCreatedUri, 0, null, 0, null, 0, null, id7, id7 != 0 ? migrationDate.getTime() : 0, __ID_recentlyCreated, recentlyCreated, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the returned id back means the caller's object carries the id the store
        // assigned.
        entity.id = __id;
        return __id;
    }

    @Internal
    static final class Factory implements CursorFactory<Outmigration> {
        @Override
        public Cursor<Outmigration> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new OutmigrationCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }



}
