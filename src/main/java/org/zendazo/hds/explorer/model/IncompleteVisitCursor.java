/*
 * Writes IncompleteVisit objects into the ObjectBox store within a transaction. put splits the
 * fields across two native collect calls that must run in order. The first call uses id 0 and flag
 * 1 and carries the four string fields, including the converted reason. The second uses flag 2 and
 * the entity's own id, carries the rest, and returns the stored id, which put copies back onto the
 * entity.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import org.zendazo.hds.explorer.model.converters.IncompleteVisitReasonConverter;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;

public final class IncompleteVisitCursor extends Cursor<IncompleteVisit> {
    /**
     * Reuses the getter instance held by IncompleteVisit_ instead of building a second one.
     */
    private static final IncompleteVisit_.IncompleteVisitIdGetter ID_GETTER = IncompleteVisit_.__ID_GETTER;


    /**
     * Model ids are cached from IncompleteVisit_ when the class loads; for example, visitCode
     * resolves to 9 and reason to 2.
     */
    private static final int __ID_visitCode = IncompleteVisit_.visitCode.id;
    private static final int __ID_memberCode = IncompleteVisit_.memberCode.id;
    private static final int __ID_reason = IncompleteVisit_.reason.id;
    private static final int __ID_reasonOther = IncompleteVisit_.reasonOther.id;
    private static final int __ID_collectedId = IncompleteVisit_.collectedId.id;
    private static final int __ID_recentlyCreated = IncompleteVisit_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = IncompleteVisit_.recentlyCreatedUri.id;

    private final IncompleteVisitReasonConverter reasonConverter = new IncompleteVisitReasonConverter();

    public IncompleteVisitCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, IncompleteVisit_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(IncompleteVisit entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(IncompleteVisit entity) {
        String visitCode = entity.visitCode;
        // A null field sends property id 0, which makes the store skip that slot, so nulls are not
        // written.
        int __id1 = visitCode != null ? __ID_visitCode : 0;
        String memberCode = entity.memberCode;
        int __id2 = memberCode != null ? __ID_memberCode : 0;
        IncompleteVisitReason reason = entity.reason;
        int __id3 = reason != null ? __ID_reason : 0;
        String reasonOther = entity.reasonOther;
        int __id5 = reasonOther != null ? __ID_reasonOther : 0;

        // The converter runs only when reason is non-null, so it never receives null; the enum is
        // written as its database string.
        collect400000(this.cursor, 0L, 1, __id1, visitCode, __id2, memberCode, __id3, __id3 != 0 ? reasonConverter.convertToDatabaseValue(reason) : null, __id5, reasonOther);

        String collectedId = entity.collectedId;
        int __id7 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id8 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;

        // recentlyCreated is always written, as 1 or 0 in a long slot. The unused string,
        // byte-array, int, float and double slots pass id 0.
        long __assignedId = collect313311(this.cursor, entity.id, 2, __id7, collectedId, __id8, recentlyCreatedUri, 0, null, 0, null, __ID_recentlyCreated, entity.recentlyCreated ? 1L : 0L, 0, 0L, 0,
                0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);

        entity.id = __assignedId;
        return __assignedId;
    }
    static final class Factory implements CursorFactory<IncompleteVisit> {
        public Cursor<IncompleteVisit> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new IncompleteVisitCursor(tx, cursor, boxStore);
        }
    }
}
