/*
 * Writes Dataset objects into ObjectBox. put spreads the entity's twelve string fields over three
 * collect calls of four strings each. A final call then stores the modules set, converted to a
 * string, and completes the put with the entity id. The calls must run in this order: opened by
 * PUT_FLAG_FIRST, closed by PUT_FLAG_COMPLETE, with the middle calls carrying no flags. Property
 * ids come from Dataset_, and the nested Factory creates a cursor per transaction.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * Cursor for ObjectBox {@link Dataset} entities.
 * <p>
 * This class is an internal class of ObjectBox: it is used in generated code and is not meant to be used directly by apps.
 */
public final class DatasetCursor extends Cursor<Dataset> {
    private static final Dataset_.DatasetIdGetter ID_GETTER = Dataset_.__ID_GETTER;

    /**
     * These are schema ids, which for Dataset do not follow field order: label is 13 and tableName
     * 14, while keyColumn is 4. Looking them up through Dataset_ is what puts each value in its
     * right column.
     */
    private final static int __ID_datasetId = Dataset_.datasetId.id;
    private final static int __ID_name = Dataset_.name.id;
    private final static int __ID_label = Dataset_.label.id;
    private final static int __ID_keyColumn = Dataset_.keyColumn.id;
    private final static int __ID_tableName = Dataset_.tableName.id;
    private final static int __ID_tableColumn = Dataset_.tableColumn.id;
    private final static int __ID_tableColumnLabels = Dataset_.tableColumnLabels.id;
    private final static int __ID_filename = Dataset_.filename.id;
    private final static int __ID_createdBy = Dataset_.createdBy.id;
    private final static int __ID_creationDate = Dataset_.creationDate.id;
    private final static int __ID_updatedBy = Dataset_.updatedBy.id;
    private final static int __ID_updatedDate = Dataset_.updatedDate.id;
    private final static int __ID_modules = Dataset_.modules.id;

    /**
     * Turns the modules Set into the single string value stored in the database.
     */
    private final StringCollectionConverter modulesConverter = new StringCollectionConverter();

    public DatasetCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Dataset_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Dataset entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of this object within its box.
     */
    @Override
    public long put(Dataset entity) {
        String datasetId = entity.datasetId;
        // A null string gives id 0, so its slot is skipped; the same pattern repeats for every
        // nullable field below.
        int __id1 = datasetId != null ? __ID_datasetId : 0;
        String name = entity.name;
        int __id2 = name != null ? __ID_name : 0;
        String label = entity.label;
        int __id3 = label != null ? __ID_label : 0;
        String keyColumn = entity.keyColumn;
        int __id4 = keyColumn != null ? __ID_keyColumn : 0;

        // Opens the put. The key argument stays 0 in every call except the last, which carries
        // entity.id.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, datasetId, __id2, name, __id3, label, __id4, keyColumn);

        String tableName = entity.tableName;
        int __id5 = tableName != null ? __ID_tableName : 0;
        String tableColumn = entity.tableColumn;
        int __id6 = tableColumn != null ? __ID_tableColumn : 0;
        String tableColumnLabels = entity.tableColumnLabels;
        int __id7 = tableColumnLabels != null ? __ID_tableColumnLabels : 0;
        String filename = entity.filename;
        int __id8 = filename != null ? __ID_filename : 0;

        // A middle call with flags 0, which adds to the put opened above without starting or
        // finishing it.
        collect400000(cursor, 0, 0, __id5, tableName, __id6, tableColumn, __id7, tableColumnLabels, __id8, filename);

        String createdBy = entity.createdBy;
        int __id9 = createdBy != null ? __ID_createdBy : 0;
        // creationDate and updatedDate are plain strings, not Date values, so they are stored
        // exactly as given.
        String creationDate = entity.creationDate;
        int __id10 = creationDate != null ? __ID_creationDate : 0;
        String updatedBy = entity.updatedBy;
        int __id11 = updatedBy != null ? __ID_updatedBy : 0;
        String updatedDate = entity.updatedDate;
        int __id12 = updatedDate != null ? __ID_updatedDate : 0;

        collect400000(cursor, 0, 0, __id9, createdBy, __id10, creationDate, __id11, updatedBy, __id12, updatedDate);

        Set<String> modules = entity.modules;
        int __id13 = modules != null ? __ID_modules : 0;

        // Completes the put: modules goes in the first string slot, every other slot has id 0, and
        // the id the store returns is written back into the entity. That id is a new one when
        // entity.id is 0. A null modules set is skipped without calling the converter.
        entity.id = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE, __id13, __id13 != 0 ? modulesConverter.convertToDatabaseValue(modules) : null, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0);
        return entity.id;
    }

    /**
     * Internal Creator class to create an instance of the #DatasetCursor
     * */

    static final class Factory implements CursorFactory<Dataset> {
        @Override
        public Cursor<Dataset> createCursor(Transaction tx, long cursor, BoxStore boxStore) {

            // A new cursor is built for each transaction, so the converter is never shared between
            // cursors.
            return new DatasetCursor(tx, cursor, boxStore);
        }
    }
}
