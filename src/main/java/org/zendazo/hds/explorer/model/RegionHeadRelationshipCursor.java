/*
 * Writes RegionHeadRelationship entities to the ObjectBox store. Before handing values to native
 * collect calls, it converts the start and end enum types to strings and the dates to millisecond
 * numbers. The property ids come from RegionHeadRelationship_, whose cursor factory creates this
 * class through the nested Factory. put sends four strings first, then the remaining strings
 * together with the long and int values, and closes with the end date and the entity id, keeping
 * the id the store returns.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.RegionHeadEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.RegionHeadStartTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadEndType;
import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadStartType;

public final class RegionHeadRelationshipCursor extends Cursor<RegionHeadRelationship> {
    private static final RegionHeadRelationship_.RegionHeadRelationshipIdGetter ID_GETTER = RegionHeadRelationship_.__ID_GETTER;

    /**
     * Both converters are held per cursor and reused on every put.
     */
    private final RegionHeadStartTypeConverter startTypeConverter = new RegionHeadStartTypeConverter();

    private final RegionHeadEndTypeConverter endTypeConverter = new RegionHeadEndTypeConverter();

    private static final int __ID_regionCode = RegionHeadRelationship_.regionCode.id;
    private static final int __ID_headCode = RegionHeadRelationship_.headCode.id;
    private static final int __ID_oldHeadId = RegionHeadRelationship_.oldHeadId.id;
    private static final int __ID_oldHeadRelationshipId = RegionHeadRelationship_.oldHeadRelationshipId.id;
    private static final int __ID_startType = RegionHeadRelationship_.startType.id;
    private static final int __ID_startDate = RegionHeadRelationship_.startDate.id;
    private static final int __ID_endType = RegionHeadRelationship_.endType.id;
    private static final int __ID_endDate = RegionHeadRelationship_.endDate.id;
    private static final int __ID_collectedId = RegionHeadRelationship_.collectedId.id;
    private static final int __ID_recentlyCreated = RegionHeadRelationship_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = RegionHeadRelationship_.recentlyCreatedUri.id;

    public RegionHeadRelationshipCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RegionHeadRelationship_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(RegionHeadRelationship entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(RegionHeadRelationship entity) {
        RegionHeadStartTypeConverter startTypeConverter = this.startTypeConverter;
        RegionHeadEndTypeConverter endTypeConverter = this.endTypeConverter;

        // Slot id 0 for a null value means that property is not written.
        int __id1 = entity.regionCode != null ? __ID_regionCode : 0;
        int __id2 = entity.headCode != null ? __ID_headCode : 0;
        RegionHeadStartType startType = entity.startType;
        int __id3 = startType != null ? __ID_startType : 0;
        RegionHeadEndType endType = entity.endType;
        int __id4 = endType != null ? __ID_endType : 0;

        // Converters run only for non-null enums, so they never receive null; a null startType
        // leaves startTypeData null under id 0.
        String startTypeData = __id3 != 0 ? startTypeConverter.convertToDatabaseValue(startType) : null;
        String endTypeData = __id4 != 0 ? endTypeConverter.convertToDatabaseValue(endType) : null;

        collect400000(this.cursor, 0, PUT_FLAG_FIRST,
                __id1, entity.regionCode, __id2, entity.headCode, __id3, startTypeData, __id4, endTypeData);

        int __id5 = entity.collectedId != null ? __ID_collectedId : 0;
        int __id6 = entity.recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Date startDate = entity.startDate;
        int __id7 = startDate != null ? __ID_startDate : 0;

        // Dates are stored as milliseconds since the epoch. A missing date sends 0 under id 0, so
        // no value is kept.
        long startDateValue = __id7 != 0 ? startDate.getTime() : 0;

        // This call mixes types. The two slots after recentlyCreatedUri pass id 0 with null and
        // stay unused. oldHeadId and oldHeadRelationshipId are primitive longs and are always
        // written. startDate fills the third long slot, and recentlyCreated is sent as 1 or 0. The
        // trailing zeros fill slots this entity does not use.
        collect313311(this.cursor, 0, 0, __id5, entity.collectedId, __id6, entity.recentlyCreatedUri,0, null,  0, null,
                __ID_oldHeadId, entity.oldHeadId, __ID_oldHeadRelationshipId, entity.oldHeadRelationshipId,  __id7, startDateValue, __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0,
                0, 0, 0, 0, 0, 0, 0, 0);

        Date endDate = entity.endDate;
        int __id8 = endDate != null ? __ID_endDate : 0;

        // The last call holds only endDate, the entity id and PUT_FLAG_COMPLETE, which ends the
        // record; its result is the id the store gave, whether new or existing.
        long __id = collect004000(this.cursor, entity.id, PUT_FLAG_COMPLETE, __id8, __id8 != 0 ? endDate.getTime() : 0, 0, 0, 0, 0, 0, 0);
        // Copied back so the entity carries its stored id after put.
        entity.id = __id;

        return __id;
    }

    @Internal
    static final class Factory implements CursorFactory<RegionHeadRelationship> {
        @Override
        public Cursor<RegionHeadRelationship> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RegionHeadRelationshipCursor(tx, cursor, boxStore);
        }
    }
}
