/*
 * Writes Region entities into an ObjectBox store. It splits each entity into several native
 * collect calls and returns the id the store assigns. The store creates this cursor inside a
 * transaction through the nested Factory. The static ids, read from Region_, tag each value with
 * the property it belongs to. Only put carries logic: it sends the string fields in groups of
 * four, converts the modules set to a string, and finishes with the numeric and boolean fields.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

public final class RegionCursor extends Cursor<Region> {
    /**
     * Shared id reader taken from Region_ and used by getId.
     */
    private static final Region_.RegionIdGetter ID_GETTER = Region_.__ID_GETTER;

    /**
     * One converter per cursor, reused on every put made through it.
     */
    private final StringCollectionConverter modulesConverter = new StringCollectionConverter();

    /**
     * Property ids are cached once so that put does not read them from Region_ on each call.
     */
    private static final int __ID_code = Region_.code.id;
    private static final int __ID_name = Region_.name.id;
    private static final int __ID_level = Region_.level.id;
    private static final int __ID_parent = Region_.parent.id;
    private static final int __ID_headCode = Region_.headCode.id;
    private static final int __ID_headName = Region_.headName.id;
    private static final int __ID_highestLocationNumber = Region_.highestLocationNumber.id;
    private static final int __ID_reservedLocationNumbers = Region_.reservedLocationNumbers.id;
    private static final int __ID_workerLocationNumbers = Region_.workerLocationNumbers.id;
    private static final int __ID_deletedLocationsUnsent = Region_.deletedLocationsUnsent.id;
    private static final int __ID_collectedId = Region_.collectedId.id;
    private static final int __ID_recentlyCreated = Region_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = Region_.recentlyCreatedUri.id;
    private static final int __ID_shareable = Region_.shareable.id;
    private static final int __ID_preRegistration = Region_.preRegistration.id;
    private static final int __ID_modules = Region_.modules.id;

    public RegionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Region_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Region entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Region entity) {
        StringCollectionConverter modulesConverter = this.modulesConverter;

        // A null field gets slot id 0, which makes collect skip that slot, so nulls are left out
        // rather than stored.
        int __id1 = entity.code != null ? __ID_code : 0;
        int __id2 = entity.name != null ? __ID_name : 0;
        int __id3 = entity.level != null ? __ID_level : 0;
        int __id4 = entity.parent != null ? __ID_parent : 0;

        // PUT_FLAG_FIRST opens the record, later calls pass 0 to add to it, and only the last
        // call, with PUT_FLAG_COMPLETE, writes it; this order must hold.
        collect400000(this.cursor, 0, PUT_FLAG_FIRST,
                __id1, entity.code,  __id2, entity.name, __id3, entity.level, __id4, entity.parent);

        int __id5 = entity.headCode != null ? __ID_headCode : 0;
        int __id6 = entity.headName != null ? __ID_headName : 0;
        int __id7 = entity.reservedLocationNumbers != null ? __ID_reservedLocationNumbers : 0;
        int __id8 = entity.workerLocationNumbers != null ? __ID_workerLocationNumbers : 0;

        collect400000(this.cursor, 0, 0, __id5, entity.headCode, __id6, entity.headName, __id7, entity.reservedLocationNumbers, __id8, entity.workerLocationNumbers);

        int __id9 = entity.deletedLocationsUnsent != null ? __ID_deletedLocationsUnsent : 0;
        int __id10 = entity.collectedId != null ? __ID_collectedId : 0;
        int __id11 = entity.recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        // modules is converted only when it is non-null. A null set sends id 0 with null data, so
        // the converter never sees null.
        Set<String> modules = entity.modules;
        int __id12 = modules != null ? __ID_modules : 0;
        String modulesData = __id12 != 0 ? modulesConverter.convertToDatabaseValue(modules) : null;

        collect400000(this.cursor, 0, 0, __id9, entity.deletedLocationsUnsent, __id10, entity.collectedId, __id11, entity.recentlyCreatedUri, __id12, modulesData);

        // highestLocationNumber is a nullable Long. When it is null, its slot id is 0 and the 0
        // value is ignored, so a missing number is not stored as zero.
        Long highestLocationNumber = entity.highestLocationNumber;
        int __id13 = highestLocationNumber != null ? __ID_highestLocationNumber : 0;
        // The final call carries entity.id and sends the booleans as 1 or 0, then returns the
        // stored id. For example, a new Region whose id is 0 gets a fresh id back.
        long __id = collect004000(this.cursor, entity.id, PUT_FLAG_COMPLETE, __id13, __id13 != 0 ? highestLocationNumber.longValue() : 0, __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0, __ID_shareable, entity.shareable ? 1 : 0, __ID_preRegistration, entity.preRegistration ? 1 : 0);
        // Writes the id back so the caller's object now refers to the stored record.
        entity.id = __id;

        return __id;
    }

    @Internal
    static final class Factory implements CursorFactory<Region> {
        @Override
        public Cursor<Region> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RegionCursor(tx, cursor, boxStore);
        }
    }
}
