/*
 * Writes CoreFormExtension objects into ObjectBox within a transaction. put reads the fields and
 * turns formEntity and columnsMapping into storable values with their converters. It then sends
 * everything to the native store in two collect calls that must run in order: the first is flagged
 * as the start, and the second completes the put and returns the id. Property ids are read once
 * from CoreFormExtension_, and the nested Factory builds one cursor per transaction.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Map;

import org.zendazo.hds.explorer.model.converters.CoreFormEntityConverter;
import org.zendazo.hds.explorer.model.converters.MapStringConverter;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/**
 * Cursor for ObjectBox {@link CoreFormExtension} entities.
 * <p>
 * This class is an internal class of ObjectBox: it is used in generated code and is not meant to be used directly by apps.
 */
public final class CoreFormExtensionCursor extends Cursor<CoreFormExtension> {
    private static final CoreFormExtension_.CoreFormExtensionIdGetter ID_GETTER = CoreFormExtension_.__ID_GETTER;

    /**
     * These are schema property ids, not ordinals, cached as static ints so each put skips reading
     * the Property objects.
     */
    private final static int __ID_formName = CoreFormExtension_.formName.id;
    private final static int __ID_formId = CoreFormExtension_.formId.id;
    private final static int __ID_formEntity = CoreFormExtension_.formEntity.id;
    private final static int __ID_extFormId = CoreFormExtension_.extFormId.id;
    private final static int __ID_extFormFilePath = CoreFormExtension_.extFormFilePath.id;
    private final static int __ID_required = CoreFormExtension_.required.id;
    private final static int __ID_enabled = CoreFormExtension_.enabled.id;
    private final static int __ID_columnsMapping = CoreFormExtension_.columnsMapping.id;

    /**
     * The converters belong to each cursor instance, so every cursor the factory creates gets its
     * own pair.
     */
    private final CoreFormEntityConverter formEntityConverter = new CoreFormEntityConverter();
    private final MapStringConverter columnsMappingConverter = new MapStringConverter();

    public CoreFormExtensionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CoreFormExtension_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(CoreFormExtension entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of this object within its box.
     */
    @Override
    public long put(CoreFormExtension entity) {
        String formName = entity.formName;
        // A null value maps to id 0, which makes the collect call skip that slot, so null fields
        // are left unwritten rather than stored as empty.
        int __id1 = formName != null ? __ID_formName : 0;
        String formId = entity.formId;
        int __id2 = formId != null ? __ID_formId : 0;
        CoreFormEntity formEntity = entity.formEntity;
        int __id3 = formEntity != null ? __ID_formEntity : 0;
        String extFormId = entity.extFormId;
        int __id4 = extFormId != null ? __ID_extFormId : 0;

        // First of two native calls: PUT_FLAG_FIRST opens the put, and key 0 is passed because
        // only the completing call settles the id. The converter runs only when formEntity is
        // non-null, so it is never handed null.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, formName, __id2, formId, __id3, __id3 != 0 ? formEntityConverter.convertToDatabaseValue(formEntity) : null, __id4, extFormId);

        String extFormFilePath = entity.extFormFilePath;
        int __id5 = extFormFilePath != null ? __ID_extFormFilePath : 0;
        Map<String, String> columnsMapping = entity.columnsMapping;
        int __id6 = columnsMapping != null ? __ID_columnsMapping : 0;

        // Completing call: it passes the current id, which is 0 for a new object so the store
        // assigns one, and writes the result back into the entity. The booleans go into numeric
        // slots as 1 or 0 and are always written, even when false. Every unused slot has id 0 and
        // is ignored.
        entity.id = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE, __id5, extFormFilePath, __id6, __id6 != 0 ? columnsMappingConverter.convertToDatabaseValue(columnsMapping) : null, 0, null, 0, null, __ID_required, entity.required ? 1 : 0, __ID_enabled, entity.enabled ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0);
        return entity.id;
    }

    /**
     * Internal Creator class to create an instance of the #CoreFormExtensionCursor
     * */

    static final class Factory implements CursorFactory<CoreFormExtension> {
        /**
         * The store calls this with a native cursor handle for the given transaction, and each
         * call returns a fresh cursor with its own converters.
         */
        @Override
        public Cursor<CoreFormExtension> createCursor(Transaction tx, long cursor, BoxStore boxStore) {

            return new CoreFormExtensionCursor(tx, cursor, boxStore);
        }
    }
}
