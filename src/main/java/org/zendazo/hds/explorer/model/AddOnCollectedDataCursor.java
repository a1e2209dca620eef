/*
 * Writes AddOnCollectedData objects into an ObjectBox store by pushing their fields to the native
 * cursor in batches. Property ids are read once from AddOnCollectedData_, and each put sends
 * values in a fixed sequence of collect calls. The sequence starts with PUT_FLAG_FIRST and ends
 * with PUT_FLAG_COMPLETE, and the last call yields the stored id. A null field is sent with id 0,
 * so it is left out of the record. The nested Factory lets the store build this cursor for a
 * transaction.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.converters.StringListConverter;

public final class AddOnCollectedDataCursor extends Cursor<AddOnCollectedData> {
    /**
     * Shared with the entity info, so getId reads the same field the store uses as the object's
     * key.
     */
    private static final AddOnCollectedData_.AddOnCollectedDataIdGetter ID_GETTER = AddOnCollectedData_.__ID_GETTER;

    /**
     * Model property ids, looked up once when the class loads. Reading them initializes
     * AddOnCollectedData_, and each put passes these numbers, not ordinals, to the native side.
     */
    private static final int __ID_uuid = AddOnCollectedData_.uuid.id;
    private static final int __ID_formId = AddOnCollectedData_.formId.id;
    private static final int __ID_parentUuid = AddOnCollectedData_.parentUuid.id;
    private static final int __ID_followOnsDue = AddOnCollectedData_.followOnsDue.id;
    private static final int __ID_formVersion = AddOnCollectedData_.formVersion.id;
    private static final int __ID_visitCode = AddOnCollectedData_.visitCode.id;
    private static final int __ID_householdCode = AddOnCollectedData_.householdCode.id;
    private static final int __ID_memberCode = AddOnCollectedData_.memberCode.id;
    private static final int __ID_followUpEntry = AddOnCollectedData_.followUpEntry.id;
    private static final int __ID_status = AddOnCollectedData_.status.id;
    private static final int __ID_syncStatus = AddOnCollectedData_.syncStatus.id;
    private static final int __ID_syncError = AddOnCollectedData_.syncError.id;
    private static final int __ID_syncErrorClass = AddOnCollectedData_.syncErrorClass.id;
    private static final int __ID_returnNote = AddOnCollectedData_.returnNote.id;
    private static final int __ID_returnedAt = AddOnCollectedData_.returnedAt.id;
    private static final int __ID_returnedNotHere = AddOnCollectedData_.returnedNotHere.id;
    private static final int __ID_formFilename = AddOnCollectedData_.formFilename.id;
    private static final int __ID_createdDate = AddOnCollectedData_.createdDate.id;
    private static final int __ID_updatedDate = AddOnCollectedData_.updatedDate.id;
    private static final int __ID_completedDate = AddOnCollectedData_.completedDate.id;
    private static final int __ID_uploadedDate = AddOnCollectedData_.uploadedDate.id;
    private static final int __ID_collectedBy = AddOnCollectedData_.collectedBy.id;
    private static final int __ID_startedBy = AddOnCollectedData_.startedBy.id;
    private static final int __ID_deviceId = AddOnCollectedData_.deviceId.id;
    private static final int __ID_supervised = AddOnCollectedData_.supervised.id;
    private static final int __ID_supervisedBy = AddOnCollectedData_.supervisedBy.id;
    private static final int __ID_mediaFiles = AddOnCollectedData_.mediaFiles.id;
    private static final int __ID_mediaNotSent = AddOnCollectedData_.mediaNotSent.id;

    /**
     * Turns the mediaFiles list into the single string value the property is stored as. One
     * instance is kept per cursor, so put does not create a converter on each call.
     */
    private final StringListConverter mediaFilesConverter = new StringListConverter();

    /**
     * Wraps the native cursor handle for the given transaction; the entity info instance tells the
     * base class which entity this cursor serves.
     */
    public AddOnCollectedDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AddOnCollectedData_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(AddOnCollectedData entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Each collect call has a fixed number of value slots per type, so strings go four at a time,
     * then one mixed batch, then the last date. The order of calls matters: only the first carries
     * PUT_FLAG_FIRST and only the last carries PUT_FLAG_COMPLETE. A slot with id 0 is skipped,
     * which is how null strings, dates and lists stay absent rather than being stored as empty
     * values.
     */
    @Override
    public long put(AddOnCollectedData entity) {
        String uuid = entity.uuid;
        // Example: if uuid is null, __id1 is 0 and the uuid slot is ignored, so the record holds
        // no uuid value.
        int __id1 = uuid != null ? __ID_uuid : 0;
        String formId = entity.formId;
        int __id2 = formId != null ? __ID_formId : 0;
        String parentUuid = entity.parentUuid;
        int __id3 = parentUuid != null ? __ID_parentUuid : 0;
        String followOnsDue = entity.followOnsDue;
        int __id4 = followOnsDue != null ? __ID_followOnsDue : 0;

        // This first batch opens the put, and its key is 0 because the real key is only given on
        // the final call.
        collect400000(this.cursor, 0, PUT_FLAG_FIRST, __id1, uuid, __id2, formId, __id3, parentUuid, __id4, followOnsDue);

        String formVersion = entity.formVersion;
        int __id5 = formVersion != null ? __ID_formVersion : 0;
        String visitCode = entity.visitCode;
        int __id6 = visitCode != null ? __ID_visitCode : 0;
        String householdCode = entity.householdCode;
        int __id7 = householdCode != null ? __ID_householdCode : 0;
        String memberCode = entity.memberCode;
        int __id8 = memberCode != null ? __ID_memberCode : 0;

        // Later string batches pass flags 0, so they add to the put opened above.
        collect400000(this.cursor, 0, 0, __id5, formVersion, __id6, visitCode, __id7, householdCode, __id8, memberCode);

        String followUpEntry = entity.followUpEntry;
        int __id9 = followUpEntry != null ? __ID_followUpEntry : 0;
        String status = entity.status;
        int __id10 = status != null ? __ID_status : 0;
        String syncStatus = entity.syncStatus;
        int __id11 = syncStatus != null ? __ID_syncStatus : 0;
        String syncError = entity.syncError;
        int __id12 = syncError != null ? __ID_syncError : 0;

        collect400000(this.cursor, 0, 0, __id9, followUpEntry, __id10, status, __id11, syncStatus, __id12, syncError);

        String syncErrorClass = entity.syncErrorClass;
        // The digits in these local names do not match the property ids; the ids actually sent
        // come from the static constants.
        int __id20 = syncErrorClass != null ? __ID_syncErrorClass : 0;
        String returnNote = entity.returnNote;
        int __id27 = returnNote != null ? __ID_returnNote : 0;
        String returnedAt = entity.returnedAt;
        int __id28 = returnedAt != null ? __ID_returnedAt : 0;
        String formFilename = entity.formFilename;
        int __id11c = formFilename != null ? __ID_formFilename : 0;

        collect400000(this.cursor, 0, 0, __id20, syncErrorClass, __id27, returnNote, __id28, returnedAt, __id11c, formFilename);

        String collectedBy = entity.collectedBy;
        int __id13 = collectedBy != null ? __ID_collectedBy : 0;
        String startedBy = entity.startedBy;
        int __id24 = startedBy != null ? __ID_startedBy : 0;
        String deviceId = entity.deviceId;
        int __id14 = deviceId != null ? __ID_deviceId : 0;
        String supervisedBy = entity.supervisedBy;
        int __id15 = supervisedBy != null ? __ID_supervisedBy : 0;

        collect400000(this.cursor, 0, 0, __id13, collectedBy, __id24, startedBy, __id14, deviceId, __id15, supervisedBy);

        List<String> mediaFiles = entity.mediaFiles;
        int __id16 = mediaFiles != null ? __ID_mediaFiles : 0;
        String mediaNotSent = entity.mediaNotSent;
        int __id29 = mediaNotSent != null ? __ID_mediaNotSent : 0;
        Date createdDate = entity.createdDate;
        int __id17 = createdDate != null ? __ID_createdDate : 0;
        Date updatedDate = entity.updatedDate;
        int __id18 = updatedDate != null ? __ID_updatedDate : 0;
        Date completedDate = entity.completedDate;
        int __id19 = completedDate != null ? __ID_completedDate : 0;

        // This mixed batch has slots for three strings, one byte array, three longs, three ints, a
        // float and a double, and unused slots get id 0. Dates go into the long slots as epoch
        // milliseconds from getTime. The two booleans go into int slots as 1 or 0 and are always
        // written, because primitives cannot be null. The converter runs only when mediaFiles is
        // non-null.
        collect313311(this.cursor, 0, 0,
                __id16, __id16 != 0 ? mediaFilesConverter.convertToDatabaseValue(mediaFiles) : null,
                __id29, mediaNotSent,
                0, null,
                0, null,
                __id17, __id17 != 0 ? createdDate.getTime() : 0,
                __id18, __id18 != 0 ? updatedDate.getTime() : 0,
                __id19, __id19 != 0 ? completedDate.getTime() : 0,
                __ID_returnedNotHere, entity.returnedNotHere ? 1 : 0,
                __ID_supervised, entity.supervised ? 1 : 0,
                0, 0,
                0, 0.0F, 0, 0.0);

        Date uploadedDate = entity.uploadedDate;
        int __id21 = uploadedDate != null ? __ID_uploadedDate : 0;

        // Closes the put with the remaining date. A non-zero entity.id as key updates that record,
        // while 0 makes the store assign a new id, which is written back so the caller's object
        // carries it.
        entity.id = collect004000(this.cursor, entity.id, PUT_FLAG_COMPLETE,
                __id21, __id21 != 0 ? uploadedDate.getTime() : 0,
                0, 0, 0, 0, 0, 0);

        return entity.id;
    }

    /**
     * Lets the store open a cursor of this type inside a transaction; it is reached through
     * AddOnCollectedData_.__CURSOR_FACTORY.
     */
    @Internal
    static final class Factory implements CursorFactory<AddOnCollectedData> {
        @Override
        public Cursor<AddOnCollectedData> createCursor(Transaction tx,
                                                     long cursor,
                                                     BoxStore boxStore) {
            return new AddOnCollectedDataCursor(tx, cursor, boxStore);
        }
    }
}
