/*
 * Turns a CoreFormDraft into one stored record through four collect calls on the native cursor.
 * The first three carry the nine String fields, at most four per call, and the last carries
 * visitId, both dates, page and the entity id. Only the first call passes PUT_FLAG_FIRST and only
 * the last PUT_FLAG_COMPLETE, so the calls must stay in this order and none may be dropped.
 * Property ids are read once from CoreFormDraft_ into static fields.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Writes a CoreFormDraft into the store, its fields spread over collect calls that together make up
 * one record.
 */
public final class CoreFormDraftCursor extends Cursor<CoreFormDraft> {
    private static final CoreFormDraft_.CoreFormDraftIdGetter ID_GETTER = CoreFormDraft_.__ID_GETTER;

    /**
     * Copied from the CoreFormDraft_ Property objects when the class loads; visitId and page are
     * primitives, so put writes them under these ids on every call without a null check.
     */
    private static final int __ID_visitId = CoreFormDraft_.visitId.id;
    private static final int __ID_visitCode = CoreFormDraft_.visitCode.id;
    private static final int __ID_householdCode = CoreFormDraft_.householdCode.id;
    private static final int __ID_formId = CoreFormDraft_.formId.id;
    private static final int __ID_subjectCode = CoreFormDraft_.subjectCode.id;
    private static final int __ID_subjectName = CoreFormDraft_.subjectName.id;
    private static final int __ID_formFilename = CoreFormDraft_.formFilename.id;
    private static final int __ID_formVersion = CoreFormDraft_.formVersion.id;
    private static final int __ID_state = CoreFormDraft_.state.id;
    private static final int __ID_page = CoreFormDraft_.page.id;
    private static final int __ID_startedBy = CoreFormDraft_.startedBy.id;
    private static final int __ID_createdDate = CoreFormDraft_.createdDate.id;
    private static final int __ID_updatedDate = CoreFormDraft_.updatedDate.id;

    public CoreFormDraftCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CoreFormDraft_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(CoreFormDraft entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(CoreFormDraft entity) {
        String visitCode = entity.visitCode;
        int __id1 = visitCode != null ? __ID_visitCode : 0;
        String householdCode = entity.householdCode;
        int __id2 = householdCode != null ? __ID_householdCode : 0;
        String formId = entity.formId;
        int __id3 = formId != null ? __ID_formId : 0;
        String subjectCode = entity.subjectCode;
        int __id4 = subjectCode != null ? __ID_subjectCode : 0;
        // A null field gets property id 0, so collect leaves it out of the record instead of
        // writing a value. The first call opens the record.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, visitCode,
                __id2, householdCode,
                __id3, formId,
                __id4, subjectCode);

        String subjectName = entity.subjectName;
        int __id5 = subjectName != null ? __ID_subjectName : 0;
        String formFilename = entity.formFilename;
        int __id6 = formFilename != null ? __ID_formFilename : 0;
        String formVersion = entity.formVersion;
        int __id7 = formVersion != null ? __ID_formVersion : 0;
        String state = entity.state;
        int __id8 = state != null ? __ID_state : 0;
        // Flags and id are 0 here, so this call only adds its four strings to the record the first
        // call opened.
        collect400000(cursor, 0, 0,
                __id5, subjectName,
                __id6, formFilename,
                __id7, formVersion,
                __id8, state);

        String startedBy = entity.startedBy;
        int __id9 = startedBy != null ? __ID_startedBy : 0;
        // startedBy is the last String, so the remaining three slots get id 0 pairs that add
        // nothing.
        collect400000(cursor, 0, 0,
                __id9, startedBy,
                0, null,
                0, null,
                0, null);

        // Dates go in as epoch milliseconds from getTime(); a null date gets id 0 and value 0, and
        // the ternary keeps getTime() from being called on null. For example, a createdDate 5000
        // ms after the epoch is stored as 5000.
        Date createdDate = entity.createdDate;
        int __id10 = createdDate != null ? __ID_createdDate : 0;
        Date updatedDate = entity.updatedDate;
        int __id11 = updatedDate != null ? __ID_updatedDate : 0;
        // Only the last call passes entity.id; an id of 0 makes the store assign a new one.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null,
                0, null,
                0, null,
                0, null,
                __ID_visitId, entity.visitId,
                __id10, __id10 != 0 ? createdDate.getTime() : 0,
                __id11, __id11 != 0 ? updatedDate.getTime() : 0,
                __ID_page, entity.page,
                0, 0,
                0, 0,
                0, 0,
                0, 0);

        // The id is written back so a later put updates this record instead of adding one.
        entity.id = __assignedId;
        // The id the store assigned, or entity.id itself when it was already nonzero and the
        // record was updated.
        return __assignedId;
    }

    /** Supplied to the store through CoreFormDraft_.__CURSOR_FACTORY. */
    static final class Factory implements CursorFactory<CoreFormDraft> {
        @Override
        public Cursor<CoreFormDraft> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            // Each call builds a new cursor over the given transaction and native handle; this
            // class keeps no instance fields of its own.
            return new CoreFormDraftCursor(tx, cursor, boxStore);
        }
    }
}
