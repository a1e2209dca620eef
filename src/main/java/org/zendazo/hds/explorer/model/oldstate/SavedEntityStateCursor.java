/*
 * Writes SavedEntityState objects into ObjectBox for one transaction. put turns the enum into its
 * string form through CoreFormEntityConverter, passes the strings and collectedId to the store in
 * one call, and stores the returned id back on the object. The nested Factory is how the store
 * obtains this cursor.
 */
package org.zendazo.hds.explorer.model.oldstate;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import org.zendazo.hds.explorer.model.converters.CoreFormEntityConverter;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

public final class SavedEntityStateCursor extends Cursor<SavedEntityState> {

    /**
     * Each cursor has its own converter, and only put uses it.
     */
    private final CoreFormEntityConverter formEntityConverter = new CoreFormEntityConverter();

    private static final SavedEntityState_.SavedEntityStateIdGetter ID_GETTER = SavedEntityState_.__ID_GETTER;

    @SuppressWarnings("unused")
    private final static int __ID_formEntity = SavedEntityState_.formEntity.id;
    private final static int __ID_objectKey = SavedEntityState_.objectKey.id;
    private final static int __ID_objectGsonValue = SavedEntityState_.objectGsonValue.id;
    @SuppressWarnings("unused")
    private final static int __ID_collectedId = SavedEntityState_.collectedId.id;

    public SavedEntityStateCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SavedEntityState_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(SavedEntityState entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(SavedEntityState entity) {
        String objectKey = entity.objectKey;
        // A null field gets property id 0, the same value passed for the unused slots in the call
        // below, so nothing is written for it.
        int __id2 = objectKey != null ? __ID_objectKey : 0;
        String objectGsonValue = entity.objectGsonValue;
        int __id3 = objectGsonValue != null ? __ID_objectGsonValue : 0;

        CoreFormEntity formEntity = entity.formEntity;
        int __id4 = formEntity != null ? __ID_formEntity : 0;

        // The field is converted here because the store holds it as a String; a null enum stays
        // null.
        String formEntityString = formEntity == null? null : formEntityConverter.convertToDatabaseValue(formEntity);

        long __assignedId = collect313311(this.cursor, entity.id, 3, __id4, formEntityString, __id2, objectKey, __id3, objectGsonValue, 0, null, __ID_collectedId, entity.collectedId, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);

        // The id is written back so that the same object, when put again, carries the id the store
        // gave it.
        entity.id = __assignedId;

        return __assignedId;
    }

    static final class Factory implements CursorFactory<SavedEntityState> {
        @Override
        public Cursor<SavedEntityState> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SavedEntityStateCursor(tx, cursor, boxStore);
        }
    }
}
