/*
 * Writes TestCollectedData objects into an ObjectBox store. put sends the entity's thirteen non-id
 * properties to the native cursor in three collect calls that must run in order. The
 * PUT_FLAG_FIRST call opens a record and the middle call adds more strings. The PUT_FLAG_COMPLETE
 * call adds the rest, writes the record under entity.id and returns the id it was stored under.
 * The property ids are cached once from TestCollectedData_, and Factory lets the store wrap each
 * native cursor handle inside a transaction in this class.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor class for {@link TestCollectedData}. Implements active entity methods such as put.
 *
 * <p>Note that this class is only available to internal implementations.
 */
public final class TestCollectedDataCursor extends Cursor<TestCollectedData> {
    /**
     * Shared getter from TestCollectedData_ that reads the entity's public id field; getId
     * delegates to it.
     */
    private final static TestCollectedData_.TestCollectedDataIdGetter ID_GETTER =
            TestCollectedData_.__ID_GETTER;

    /**
     * These ids come from the Property constants in TestCollectedData_ and are what put sends
     * beside each value; for example __ID_uuid is 2 because uuid is declared there with id 2.
     */
    private final static int __ID_uuid = TestCollectedData_.uuid.id;
    private final static int __ID_username = TestCollectedData_.username.id;
    private final static int __ID_formId = TestCollectedData_.formId.id;
    private final static int __ID_formVersion = TestCollectedData_.formVersion.id;
    private final static int __ID_formName = TestCollectedData_.formName.id;
    private final static int __ID_memberCode = TestCollectedData_.memberCode.id;
    private final static int __ID_householdCode = TestCollectedData_.householdCode.id;
    private final static int __ID_status = TestCollectedData_.status.id;
    private final static int __ID_formFilename = TestCollectedData_.formFilename.id;
    private final static int __ID_createdDate = TestCollectedData_.createdDate.id;
    private final static int __ID_completedDate = TestCollectedData_.completedDate.id;
    private final static int __ID_sentDate = TestCollectedData_.sentDate.id;
    private final static int __ID_sendError = TestCollectedData_.sendError.id;

    /**
     * Passes the shared TestCollectedData_ instance so the base cursor knows the entity's
     * properties.
     */
    public TestCollectedDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TestCollectedData_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(TestCollectedData entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(TestCollectedData entity) {
        String uuid = entity.uuid;
        // A null field is sent with property id 0 instead of its real id, which makes the store
        // leave that property out of the record; the value paired with it is then ignored.
        int __id1 = uuid != null ? __ID_uuid : 0;
        String username = entity.username;
        int __id2 = username != null ? __ID_username : 0;
        String formId = entity.formId;
        int __id3 = formId != null ? __ID_formId : 0;
        String formVersion = entity.formVersion;
        int __id4 = formVersion != null ? __ID_formVersion : 0;

        // PUT_FLAG_FIRST starts a new record; the object id is passed as 0 here because only the
        // completing call needs it.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, uuid, __id2, username, __id3, formId, __id4, formVersion);

        String formName = entity.formName;
        int __id5 = formName != null ? __ID_formName : 0;
        String memberCode = entity.memberCode;
        int __id6 = memberCode != null ? __ID_memberCode : 0;
        String householdCode = entity.householdCode;
        int __id7 = householdCode != null ? __ID_householdCode : 0;
        String status = entity.status;
        int __id8 = status != null ? __ID_status : 0;

        // Flag 0 marks a middle chunk that adds four more strings to the record opened above, so
        // it has to come between the first and the completing call.
        collect400000(cursor, 0, 0,
                __id5, formName, __id6, memberCode, __id7, householdCode, __id8, status);

        String formFilename = entity.formFilename;
        int __id9 = formFilename != null ? __ID_formFilename : 0;
        String sendError = entity.sendError;
        // sendError is gathered before the dates because it shares the completing call's string
        // slots with formFilename; the variable name __id13 follows its ordinal 13 in
        // TestCollectedData_.
        int __id13 = sendError != null ? __ID_sendError : 0;
        Date createdDate = entity.createdDate;
        int __id10 = createdDate != null ? __ID_createdDate : 0;
        Date completedDate = entity.completedDate;
        int __id11 = completedDate != null ? __ID_completedDate : 0;
        Date sentDate = entity.sentDate;
        int __id12 = sentDate != null ? __ID_sentDate : 0;

        // Carries the two remaining strings, an unused slot passed as id 0 with null, the three
        // dates as epoch milliseconds from Date.getTime, and id 0 with value 0 for every numeric
        // slot left over. getTime runs only when the matching id is non-zero, so a null sentDate
        // gives __id12 = 0 and value 0 and is omitted instead of throwing. An entity.id of 0 lets
        // the store assign a new id, which the call returns.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id9, formFilename, __id13, sendError, 0, null, 0, null, __id10, __id10 != 0 ? createdDate.getTime() : 0, __id11, __id11 != 0 ? completedDate.getTime() : 0, __id12, __id12 != 0 ? sentDate.getTime() : 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the returned id back makes a later put of the same object update this record
        // instead of adding another.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Exposed through TestCollectedData_.__CURSOR_FACTORY, so the store can build this cursor from
     * a transaction and native handle.
     */
    static final class Factory implements CursorFactory<TestCollectedData> {
        @Override
        public Cursor<TestCollectedData> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new TestCollectedDataCursor(tx, cursor, boxStore);
        }
    }
}
