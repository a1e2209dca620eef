/*
 * Writes Module entities into the ObjectBox store: the factory opens a ModuleCursor on a
 * transaction, and put packs the three String fields into one native collect call and stores the
 * returned id back on the entity.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for DB entity Module.
 */
public final class ModuleCursor extends Cursor<Module> {
    public ModuleCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Module_.__INSTANCE, boxStore);
    }


    private static final Module_.ModuleIdGetter ID_GETTER = Module_.__ID_GETTER;


    /**
     * Model property ids read from Module_; using them triggers Module_'s static initialisation.
     */
    private static final int __ID_code = Module_.code.id;
    private static final int __ID_name = Module_.name.id;
    private static final int __ID_description = Module_.description.id;

    @Override
    public long getId(Module entity) {
        return ID_GETTER.getId(entity);
    }


    @Override
    public long put(Module entity) {
        String code = entity.code;
        // A null field sends property id 0 in place of its real id, so that slot is skipped.
        int __id1 = code != null ? __ID_code : 0;
        String name = entity.name;
        int __id2 = name != null ? __ID_name : 0;
        String description = entity.description;
        int __id3 = description != null ? __ID_description : 0;

        // Flags 3 marks this lone call as both first and completing; the zeros and null fill the
        // unused byte array, long, int, float and double slots.
        long __id = collect313311(cursor, entity.id, 3, __id1, code, __id2, name, __id3, description, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.id = __id;
        return __id;
    }
    @Internal
    static final class Factory implements CursorFactory<Module> {
        @Override
        public Cursor<Module> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ModuleCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }



}
