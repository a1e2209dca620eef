/*
 * Writes TestFormDefinition objects into an ObjectBox store. put sends the nine non-id properties
 * in three ordered collect calls. A PUT_FLAG_FIRST call carries four strings, a middle call
 * carries four more, and a PUT_FLAG_COMPLETE call carries downloadedDate, writes the record under
 * entity.id and returns the stored id. Property ids are cached once from TestFormDefinition_, and
 * Factory builds a cursor for each native handle.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor class for {@link TestFormDefinition}. Implements active entity methods such as put.
 *
 * <p>Note that this class is only available to internal implementations.
 */
public final class TestFormDefinitionCursor extends Cursor<TestFormDefinition> {
    /**
     * Shared getter from TestFormDefinition_ that reads the public id field for getId.
     */
    private final static TestFormDefinition_.TestFormDefinitionIdGetter ID_GETTER =
            TestFormDefinition_.__ID_GETTER;

    /**
     * Ids taken from TestFormDefinition_ and sent beside each value in put; for example
     * __ID_username is 2 and __ID_downloadedDate is 10.
     */
    private final static int __ID_username = TestFormDefinition_.username.id;
    private final static int __ID_formId = TestFormDefinition_.formId.id;
    private final static int __ID_formVersion = TestFormDefinition_.formVersion.id;
    private final static int __ID_formName = TestFormDefinition_.formName.id;
    private final static int __ID_checksum = TestFormDefinition_.checksum.id;
    private final static int __ID_formMap = TestFormDefinition_.formMap.id;
    private final static int __ID_filePath = TestFormDefinition_.filePath.id;
    private final static int __ID_fileChecksum = TestFormDefinition_.fileChecksum.id;
    private final static int __ID_downloadedDate = TestFormDefinition_.downloadedDate.id;

    public TestFormDefinitionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TestFormDefinition_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(TestFormDefinition entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(TestFormDefinition entity) {
        String username = entity.username;
        // Property id 0 marks a null field, so the store leaves that property out of the record.
        int __id1 = username != null ? __ID_username : 0;
        String formId = entity.formId;
        int __id2 = formId != null ? __ID_formId : 0;
        String formVersion = entity.formVersion;
        int __id3 = formVersion != null ? __ID_formVersion : 0;
        String formName = entity.formName;
        int __id4 = formName != null ? __ID_formName : 0;

        // Opens the record; the object id is passed as 0 because only the completing call uses it.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, username, __id2, formId, __id3, formVersion, __id4, formName);

        String checksum = entity.checksum;
        int __id5 = checksum != null ? __ID_checksum : 0;
        String formMap = entity.formMap;
        int __id6 = formMap != null ? __ID_formMap : 0;
        String filePath = entity.filePath;
        int __id7 = filePath != null ? __ID_filePath : 0;
        String fileChecksum = entity.fileChecksum;
        int __id8 = fileChecksum != null ? __ID_fileChecksum : 0;

        // Flag 0 adds a middle chunk of four strings to the open record, so it belongs between the
        // opening and the completing call.
        collect400000(cursor, 0, 0,
                __id5, checksum, __id6, formMap, __id7, filePath, __id8, fileChecksum);

        Date downloadedDate = entity.downloadedDate;
        int __id9 = downloadedDate != null ? __ID_downloadedDate : 0;

        // downloadedDate goes in the first long slot as epoch milliseconds, and the other three
        // long slots are passed as id 0 with value 0. getTime runs only when __id9 is non-zero, so
        // a null date is omitted instead of throwing. An entity.id of 0 lets the store assign a
        // new id, which is returned.
        long __assignedId = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id9, __id9 != 0 ? downloadedDate.getTime() : 0, 0, 0, 0, 0, 0, 0);
        // Storing the id back means a later put of this object updates the same record.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Reached through TestFormDefinition_.__CURSOR_FACTORY when the store needs a cursor for this
     * entity.
     */
    static final class Factory implements CursorFactory<TestFormDefinition> {
        @Override
        public Cursor<TestFormDefinition> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new TestFormDefinitionCursor(tx, cursor, boxStore);
        }
    }
}
