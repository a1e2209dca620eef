/*
 * Writes AddOnFormDefinition objects to ObjectBox through the native cursor in batches. Property
 * ids are read once from AddOnFormDefinition_, and a null field is sent with id 0 so it is
 * skipped. The collect calls run from PUT_FLAG_FIRST to PUT_FLAG_COMPLETE, and the last one
 * returns the stored id. The nested Factory lets the store open such a cursor for a transaction.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class AddOnFormDefinitionCursor extends Cursor<AddOnFormDefinition> {
    private static final AddOnFormDefinition_.AddOnFormDefinitionIdGetter ID_GETTER = AddOnFormDefinition_.__ID_GETTER;

    /**
     * Model property ids, read once, that label each value sent on put.
     */
    private static final int __ID_formId = AddOnFormDefinition_.formId.id;
    private static final int __ID_formVersion = AddOnFormDefinition_.formVersion.id;
    private static final int __ID_checksum = AddOnFormDefinition_.checksum.id;
    private static final int __ID_status = AddOnFormDefinition_.status.id;
    private static final int __ID_definitionFormat = AddOnFormDefinition_.definitionFormat.id;
    private static final int __ID_effectiveFrom = AddOnFormDefinition_.effectiveFrom.id;
    private static final int __ID_effectiveTo = AddOnFormDefinition_.effectiveTo.id;
    private static final int __ID_active = AddOnFormDefinition_.active.id;
    private static final int __ID_publishOrder = AddOnFormDefinition_.publishOrder.id;
    private static final int __ID_minTabletBuild = AddOnFormDefinition_.minTabletBuild.id;
    private static final int __ID_filePath = AddOnFormDefinition_.filePath.id;
    private static final int __ID_downloadedDate = AddOnFormDefinition_.downloadedDate.id;
    private static final int __ID_fileChecksum = AddOnFormDefinition_.fileChecksum.id;
    private static final int __ID_formMap = AddOnFormDefinition_.formMap.id;

    public AddOnFormDefinitionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AddOnFormDefinition_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(AddOnFormDefinition entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * The eight strings fill two four-slot batches. The nullable numbers, dates and flag share the
     * mixed batch, and downloadedDate goes in the closing long batch.
     */
    @Override
    public long put(AddOnFormDefinition entity) {
        String formId = entity.formId;
        int __id1 = formId != null ? __ID_formId : 0;
        String formVersion = entity.formVersion;
        int __id2 = formVersion != null ? __ID_formVersion : 0;
        String checksum = entity.checksum;
        int __id3 = checksum != null ? __ID_checksum : 0;
        String status = entity.status;
        int __id4 = status != null ? __ID_status : 0;

        collect400000(this.cursor, 0, PUT_FLAG_FIRST, __id1, formId, __id2, formVersion, __id3, checksum, __id4, status);

        String definitionFormat = entity.definitionFormat;
        int __idDF = definitionFormat != null ? __ID_definitionFormat : 0;
        String filePath = entity.filePath;
        int __id10 = filePath != null ? __ID_filePath : 0;
        String fileChecksum = entity.fileChecksum;
        int __id12 = fileChecksum != null ? __ID_fileChecksum : 0;
        String formMap = entity.formMap;
        int __id13 = formMap != null ? __ID_formMap : 0;

        collect400000(this.cursor, 0, 0, __idDF, definitionFormat, __id10, filePath, __id12, fileChecksum, __id13, formMap);

        // Boxed fields can be null, so each gets id 0 when absent instead of being stored as 0 or
        // false.
        Long publishOrder = entity.publishOrder;
        int __id9 = publishOrder != null ? __ID_publishOrder : 0;
        Date effectiveFrom = entity.effectiveFrom;
        int __id5 = effectiveFrom != null ? __ID_effectiveFrom : 0;
        Date effectiveTo = entity.effectiveTo;
        int __id6 = effectiveTo != null ? __ID_effectiveTo : 0;
        Integer minTabletBuild = entity.minTabletBuild;
        int __id11 = minTabletBuild != null ? __ID_minTabletBuild : 0;
        Boolean active = entity.active;
        int __id7 = active != null ? __ID_active : 0;

        // publishOrder and the two dates use the three long slots, with dates as epoch
        // milliseconds; minTabletBuild and active use int slots. Each unboxing sits behind its id
        // check, so a null value is never unboxed. Example: if active is null, __id7 is 0, the &&
        // stops before reading active, and the slot is skipped; if active is true, 1 is written.
        collect313311(this.cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                __id9, __id9 != 0 ? publishOrder : 0,
                __id5, __id5 != 0 ? effectiveFrom.getTime() : 0,
                __id6, __id6 != 0 ? effectiveTo.getTime() : 0,
                __id11, __id11 != 0 ? minTabletBuild : 0,
                __id7, __id7 != 0 && active ? 1 : 0,
                0, 0, 0, 0.0F, 0, 0.0);

        Date downloadedDate = entity.downloadedDate;
        int __id8 = downloadedDate != null ? __ID_downloadedDate : 0;

        // Writes downloadedDate and completes the put. A zero entity.id gets a newly assigned id,
        // which is stored back into the entity.
        entity.id = collect004000(this.cursor, entity.id, PUT_FLAG_COMPLETE,
                __id8, __id8 != 0 ? downloadedDate.getTime() : 0,
                0, 0, 0, 0, 0, 0);

        return entity.id;
    }

    /**
     * Lets the store create this cursor around a transaction's native cursor handle.
     */
    @Internal
    static final class Factory implements CursorFactory<AddOnFormDefinition> {
        @Override
        public Cursor<AddOnFormDefinition> createCursor(Transaction tx,
                                                     long cursor,
                                                     BoxStore boxStore) {
            return new AddOnFormDefinitionCursor(tx, cursor, boxStore);
        }
    }
}
