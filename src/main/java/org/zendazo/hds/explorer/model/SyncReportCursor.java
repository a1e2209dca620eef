/*
 * Writes a SyncReport into the object store in one native collect call. The report id and status
 * enums are converted to ints and passed with the description and date. The id the store returns
 * is written back into the entity. The Factory builds one cursor per transaction.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.SyncEntityConverter;
import org.zendazo.hds.explorer.model.converters.SyncStatusConverter;

public final class SyncReportCursor extends Cursor<SyncReport> {

    private final static SyncReport_.SyncReportIdGetter ID_GETTER = SyncReport_.__ID_GETTER;

    private final static int __ID_reportId = SyncReport_.reportId.id;
    private final static int __ID_date = SyncReport_.date.id;
    private final static int __ID_status = SyncReport_.status.id;
    private final static int __ID_description = SyncReport_.description.id;

    /**
     * Converters belong to each cursor and are reused on every put.
     */
    @Internal
    private final SyncEntityConverter reportIdConverter = new SyncEntityConverter();
    @Internal
    private final SyncStatusConverter statusConverter = new SyncStatusConverter();


    public SyncReportCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SyncReport_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(SyncReport entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(SyncReport entity) {

        int __id2 = entity.description != null ? __ID_description : 0;
        String description = entity.description;

        int __id1 = entity.date != null ? __ID_date : 0;
        Date date = entity.date;

        int __id5 = entity.reportId != null ? __ID_reportId : 0;
        // The -1 used for null is never written: with the slot id at 0, 0 is passed instead and
        // the slot is skipped.
        int reportId = entity.reportId != null ? reportIdConverter.convertToDatabaseValue(entity.reportId) : -1;

        int __id6 = entity.status != null ? __ID_status : 0;
        int status = entity.status != null ? statusConverter.convertToDatabaseValue(entity.status) : -1;

        // Flag 3 puts the whole object in one call. The date goes in the first long slot as epoch
        // milliseconds, and the converted reportId and status go in the second and third. An
        // entity.id of 0 gets a new id from the store.
        long id = Cursor.collect313311(this.cursor, entity.id, 3,
                __id2, __id2 != 0 ? description : null,
                0, null, 0, null,
                0, null,
                __id1, (__id1 != 0) ? date.getTime() : 0,
                __id5, __id5 != 0 ? reportId : 0, __id6, __id6 != 0 ? status : 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0);

        entity.id = id;

        return id;
    }

    @Internal
    static final class Factory implements CursorFactory<SyncReport> {
        @Override
        public Cursor<SyncReport> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SyncReportCursor(tx, cursor, boxStore);
        }
    }
}
