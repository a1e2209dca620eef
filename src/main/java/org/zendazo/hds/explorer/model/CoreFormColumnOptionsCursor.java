package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Writes a CoreFormColumnOptions into the store, its fields spread over collect calls that together
 * make up one record.
 */
public final class CoreFormColumnOptionsCursor extends Cursor<CoreFormColumnOptions> {
    private static final CoreFormColumnOptions_.CoreFormColumnOptionsIdGetter ID_GETTER = CoreFormColumnOptions_.__ID_GETTER;

    /**
     * Read once from the metadata class. They match the model property ids, not the field order.
     */
    private static final int __ID_formName = CoreFormColumnOptions_.formName.id;
    private static final int __ID_columnCode = CoreFormColumnOptions_.columnCode.id;
    private static final int __ID_columnName = CoreFormColumnOptions_.columnName.id;
    private static final int __ID_optionValue = CoreFormColumnOptions_.optionValue.id;
    private static final int __ID_optionLabel = CoreFormColumnOptions_.optionLabel.id;
    private static final int __ID_optionLabelCode = CoreFormColumnOptions_.optionLabelCode.id;

    /**
     * Made only through Factory, inside the transaction it is given.
     */
    public CoreFormColumnOptionsCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CoreFormColumnOptions_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(CoreFormColumnOptions entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(CoreFormColumnOptions entity) {
        // Each collect call takes four string slots, so the six strings need two calls.
        String formName = entity.formName;
        int __id1 = formName != null ? __ID_formName : 0;
        String columnCode = entity.columnCode;
        int __id2 = columnCode != null ? __ID_columnCode : 0;
        String columnName = entity.columnName;
        int __id3 = columnName != null ? __ID_columnName : 0;
        String optionValue = entity.optionValue;
        int __id4 = optionValue != null ? __ID_optionValue : 0;
        // A null field gets property id 0, so collect leaves it out of the record instead of
        // writing a value. The first call opens the record.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, formName,
                __id2, columnCode,
                __id3, columnName,
                __id4, optionValue);

        String optionLabel = entity.optionLabel;
        int __id5 = optionLabel != null ? __ID_optionLabel : 0;
        String optionLabelCode = entity.optionLabelCode;
        int __id6 = optionLabelCode != null ? __ID_optionLabelCode : 0;
        // Only the last call passes entity.id; an id of 0 makes the store assign a new one.
        long __assignedId = collect400000(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id5, optionLabel,
                __id6, optionLabelCode,
                0, null,
                0, null);

        // The id is written back so a later put updates this record instead of adding one.
        entity.id = __assignedId;
        return __assignedId;
    }

    /** Supplied to the store through CoreFormColumnOptions_.__CURSOR_FACTORY. */
    static final class Factory implements CursorFactory<CoreFormColumnOptions> {
        @Override
        public Cursor<CoreFormColumnOptions> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new CoreFormColumnOptionsCursor(tx, cursor, boxStore);
        }
    }
}
