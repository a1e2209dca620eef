/*
 * Writes a MemberIdChange into an ObjectBox store in three ordered native calls on one cursor
 * handle. The first two send string batches. The final call sends changedDate as epoch
 * milliseconds, filesPending as 1 or 0, the entity id and the completion flag, and returns the
 * assigned id. Null fields are sent with property id 0, so they are not written.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class MemberIdChangeCursor extends Cursor<MemberIdChange> {
    /**
     * Reads the entity's id field for getId.
     */
    private static final MemberIdChange_.MemberIdChangeIdGetter ID_GETTER = MemberIdChange_.__ID_GETTER;

    private static final int __ID_oldCode = MemberIdChange_. oldCode.id;

    private static final int __ID_newCode = MemberIdChange_. newCode.id;

    private static final int __ID_memberName = MemberIdChange_. memberName.id;

    private static final int __ID_takenBy = MemberIdChange_. takenBy.id;

    private static final int __ID_collectedId = MemberIdChange_. collectedId.id;

    private static final int __ID_changedDate = MemberIdChange_. changedDate.id;

    private static final int __ID_replacements = MemberIdChange_. replacements.id;

    private static final int __ID_files = MemberIdChange_. files.id;

    private static final int __ID_filesPending = MemberIdChange_. filesPending.id;

    private static final int __ID_acceptedUnderOldCode = MemberIdChange_. acceptedUnderOldCode.id;

    public MemberIdChangeCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MemberIdChange_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(MemberIdChange entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Stores all fields and sets entity.id to the returned key; an id of 0 makes the store assign
     * a new one.
     */
    @Override
    public long put(MemberIdChange entity) {
        String oldCode = entity.oldCode;
        int __id1 = oldCode != null ? __ID_oldCode : 0;
        String newCode = entity.newCode;
        int __id2 = newCode != null ? __ID_newCode : 0;
        String memberName = entity.memberName;
        int __id3 = memberName != null ? __ID_memberName : 0;
        String takenBy = entity.takenBy;
        int __id4 = takenBy != null ? __ID_takenBy : 0;

        // Flag 1 starts the sequence; the second batch passes flags 0 and adds to the same pending
        // object.
        collect400000(cursor, 0, 1,
                __id1, oldCode,
                __id2, newCode,
                __id3, memberName,
                __id4, takenBy);

        String collectedId = entity.collectedId;
        int __id5 = collectedId != null ? __ID_collectedId : 0;
        String replacements = entity.replacements;
        int __id7 = replacements != null ? __ID_replacements : 0;
        String files = entity.files;
        int __id8 = files != null ? __ID_files : 0;
        String acceptedUnderOldCode = entity.acceptedUnderOldCode;
        int __id9 = acceptedUnderOldCode != null ? __ID_acceptedUnderOldCode : 0;

        collect400000(cursor, 0, 0,
                __id5, collectedId,
                __id7, replacements,
                __id8, files,
                __id9, acceptedUnderOldCode);

        Date changedDate = entity.changedDate;
        int __id6 = changedDate != null ? __ID_changedDate : 0;

        // filesPending is always written, true as 1 and false as 0. A null changedDate has id 0,
        // so its 0 value is skipped, and the last two long slots are unused.
        long __assignedId = collect004000(cursor, entity.id, 2,
                __id6, __id6 != 0 ? changedDate.getTime() : 0,
                __ID_filesPending, entity.filesPending ? 1 : 0,
                0, 0,
                0, 0);

        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Builds this cursor for a transaction and native handle through the CursorFactory interface.
     */
    static final class Factory implements CursorFactory<MemberIdChange> {
        @Override
        public Cursor<MemberIdChange> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MemberIdChangeCursor(tx, cursor, boxStore);
        }
    }
}
