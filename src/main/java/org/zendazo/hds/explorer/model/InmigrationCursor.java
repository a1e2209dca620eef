/*
 * Writes Inmigration objects into the ObjectBox store. put spreads the fields over three native
 * collect calls that must run in order. The first uses id 0 and flag 1 and takes memberCode, the
 * converted type and extMigType, and originCode. The second uses flag 0 and takes four more
 * strings. The last uses the entity's id and flag 2, takes the remaining strings, the migration
 * date and recentlyCreated, and returns the stored id, which put writes back to the entity.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ExternalInMigrationTypeConverter;
import org.zendazo.hds.explorer.model.converters.InMigrationTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.ExternalInMigrationType;
import org.zendazo.hds.explorer.model.enums.temporal.InMigrationType;

public final class InmigrationCursor extends Cursor<Inmigration> {
    private static final Inmigration_.InmigrationIdGetter ID_GETTER = Inmigration_.__ID_GETTER;


    private static final int __ID_memberCode = Inmigration_.memberCode.id;
    private static final int __ID_type = Inmigration_.type.id;
    private static final int __ID_extMigType = Inmigration_.extMigType.id;
    private static final int __ID_originCode = Inmigration_.originCode.id;
    private static final int __ID_originOther = Inmigration_.originOther.id;
    private static final int __ID_destinationCode = Inmigration_.destinationCode.id;
    private static final int __ID_migrationDate = Inmigration_.migrationDate.id;
    private static final int __ID_migrationReason = Inmigration_.migrationReason.id;
    private static final int __ID_migrationReasonOther = Inmigration_.migrationReasonOther.id;
    private static final int __ID_visitCode = Inmigration_.visitCode.id;
    private static final int __ID_collectedId = Inmigration_.collectedId.id;
    private static final int __ID_recentlyCreated = Inmigration_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = Inmigration_.recentlyCreatedUri.id;

    /**
     * Each enum field has its own converter per cursor, which turns the enum into its database
     * string during put.
     */
    private final InMigrationTypeConverter typeConverter = new InMigrationTypeConverter();
    private final ExternalInMigrationTypeConverter extMigTypeConverter = new ExternalInMigrationTypeConverter();

    public InmigrationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Inmigration_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Inmigration entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Inmigration entity) {
        String memberCode = entity.memberCode;
        // Each null field gets property id 0, so its slot is skipped rather than written.
        int __id1 = memberCode != null ? __ID_memberCode : 0;
        InMigrationType type = entity.type;
        int __id2 = type != null ? __ID_type : 0;
        ExternalInMigrationType extMigType = entity.extMigType;
        int __id3 = extMigType != null ? __ID_extMigType : 0;
        String originCode = entity.originCode;
        int __id4 = originCode != null ? __ID_originCode : 0;

        // The converters run only when their id is non-zero, so a null type or extMigType is never
        // passed to them.
        collect400000(this.cursor, 0L, 1, __id1, memberCode, __id2, __id2 != 0 ? typeConverter.convertToDatabaseValue(type) : null, __id3, __id3 != 0 ? extMigTypeConverter.convertToDatabaseValue(extMigType) : null, __id4, originCode);

        String originOther = entity.originOther;
        int __id6 = originOther != null ? __ID_originOther : 0;
        String destinationCode = entity.destinationCode;
        int __id7 = destinationCode != null ? __ID_destinationCode : 0;
        String migrationReason = entity.migrationReason;
        int __id8 = migrationReason != null ? __ID_migrationReason : 0;
        String migrationReasonOther = entity.migrationReasonOther;
        int __id9 = migrationReasonOther != null ? __ID_migrationReasonOther : 0;

        // Flag 0 marks a middle call that neither starts nor finishes the put, so it must come
        // after the first call and before the last.
        collect400000(this.cursor, 0L, 0, __id6, originOther, __id7, destinationCode, __id8, migrationReason, __id9, migrationReasonOther);

        String visitCode = entity.visitCode;
        int __id11 = visitCode != null ? __ID_visitCode : 0;
        String collectedId = entity.collectedId;
        int __id12 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id13 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Date migrationDate = entity.migrationDate;
        // migrationDate travels in a long slot as milliseconds from getTime(); a null date sends
        // id 0 with the placeholder value 0L.
        int __id15 = migrationDate != null ? __ID_migrationDate : 0;

        // recentlyCreated always goes in as 1 or 0. For a new entity with id 0, the store picks
        // the id returned here.
        long __assignedId = collect313311(this.cursor, entity.id, 2, __id11, visitCode, __id12, collectedId, __id13, recentlyCreatedUri, 0, null, __id15, __id15 != 0 ? migrationDate.getTime() : 0L, __ID_recentlyCreated, entity.recentlyCreated ? 1L : 0L, 0,
                0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);

        // Writing the id back means a later put of the same object updates that record instead of
        // adding another.
        entity.id = __assignedId;
        return __assignedId;
    }
    static final class Factory implements CursorFactory<Inmigration> {
        public Cursor<Inmigration> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new InmigrationCursor(tx, cursor, boxStore);
        }
    }
}
