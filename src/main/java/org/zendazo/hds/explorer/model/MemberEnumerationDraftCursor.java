/*
 * Writes a MemberEnumerationDraft into an ObjectBox store in two native calls on one cursor
 * handle. The first sends four strings with the start flag. The second sends startedBy, visitId
 * and both dates together with the entity id and the completion flag, and returns the id the store
 * assigned. Null strings and dates go in under property id 0, so they are left out, and dates
 * become epoch milliseconds.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class MemberEnumerationDraftCursor extends Cursor<MemberEnumerationDraft> {
        /**
         * Reads the draft's id field for getId.
         */
        private static final MemberEnumerationDraft_.MemberEnumerationDraftIdGetter ID_GETTER = MemberEnumerationDraft_.__ID_GETTER;

        /**
         * Property ids come from MemberEnumerationDraft_, where formVersion is 8 and createdDate
         * 6, so the ids do not follow field order.
         */
        private static final int __ID_visitId = MemberEnumerationDraft_.visitId.id;
        private static final int __ID_visitCode = MemberEnumerationDraft_.visitCode.id;
        private static final int __ID_householdCode = MemberEnumerationDraft_.householdCode.id;
        private static final int __ID_formFilename = MemberEnumerationDraft_.formFilename.id;
        private static final int __ID_formVersion = MemberEnumerationDraft_.formVersion.id;
        private static final int __ID_startedBy = MemberEnumerationDraft_.startedBy.id;
        private static final int __ID_createdDate = MemberEnumerationDraft_.createdDate.id;
        private static final int __ID_updatedDate = MemberEnumerationDraft_.updatedDate.id;

        public MemberEnumerationDraftCursor(Transaction tx, long cursor, BoxStore boxStore) {
                super(tx, cursor, MemberEnumerationDraft_.__INSTANCE, boxStore);
        }

        @Override
        public long getId(MemberEnumerationDraft entity) {
                return ID_GETTER.getId(entity);
        }

        @Override
        public long put(MemberEnumerationDraft entity) {
                String visitCode = entity.visitCode;
                int __id3 = visitCode != null ? __ID_visitCode : 0;
                String householdCode = entity.householdCode;
                int __id4 = householdCode != null ? __ID_householdCode : 0;
                String formFilename = entity.formFilename;
                int __id5 = formFilename != null ? __ID_formFilename : 0;
                String formVersion = entity.formVersion;
                int __id8 = formVersion != null ? __ID_formVersion : 0;

                // Flag 1 starts the put sequence; the key is 0 because the id goes only with the
                // final call.
                collect400000(cursor, 0, 1,
                        __id3, visitCode,
                        __id4, householdCode,
                        __id5, formFilename,
                        __id8, formVersion);

                String startedBy = entity.startedBy;
                int __id9 = startedBy != null ? __ID_startedBy : 0;
                Date createdDate = entity.createdDate;
                int __id6 = createdDate != null ? __ID_createdDate : 0;
                Date updatedDate = entity.updatedDate;
                int __id7 = updatedDate != null ? __ID_updatedDate : 0;

                // Last call: entity.id with flag 2 completes the write, and an id of 0 makes the
                // store assign a new key. startedBy takes the first string slot, and visitId is
                // always written, even when 0. The two dates fill the next long slots, and the
                // int, float and double slots are unused. For example an updatedDate 5,000 ms
                // after the epoch is stored as 5000.
                long __assignedId = collect313311(cursor,
                        entity.id,
                        2,
                        __id9,
                        startedBy,
                        0,
                        null,
                        0,
                        null,
                        0,
                        null,

                        __ID_visitId,
                        entity.visitId,
                        __id6,
                        __id6 != 0 ? createdDate.getTime() : 0,
                        __id7,
                        __id7 != 0 ? updatedDate.getTime() : 0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0.0f,
                        0,
                        0.0);

                        // Stored back so the caller's object carries the assigned key.
                        entity.id = __assignedId;
                        return __assignedId;
        }
        /**
         * Builds this cursor for a transaction; MemberEnumerationDraft_ exposes an instance as
         * __CURSOR_FACTORY.
         */
        static final class Factory implements CursorFactory<MemberEnumerationDraft> {
                @Override
                public Cursor<MemberEnumerationDraft> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
                        return new MemberEnumerationDraftCursor(tx, cursor, boxStore);
                }
        }
}
