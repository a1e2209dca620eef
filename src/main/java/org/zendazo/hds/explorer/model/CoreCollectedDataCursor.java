/*
 * Writes CoreCollectedData objects into the store. put first saves a pending extension target,
 * then sends the fields in several batched native calls, the last of which carries
 * PUT_FLAG_COMPLETE and returns the id. Enum and list fields go through converter instances held
 * by this cursor, and dates are sent as epoch milliseconds. Null reference fields get id 0 and are
 * skipped. After the put, the object holds its id and a reference to the store.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.converters.CoreFormEntityConverter;
import org.zendazo.hds.explorer.model.converters.CoreFormRecordTypeConverter;
import org.zendazo.hds.explorer.model.converters.StringListConverter;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.CoreFormRecordType;

public final class CoreCollectedDataCursor extends Cursor<CoreCollectedData> {
  private final static CoreCollectedData_.CoreCollectedDataIdGetter ID_GETTER = CoreCollectedData_.__ID_GETTER;

  /**
   * Property ids are copied once from CoreCollectedData_ into static constants. put passes them to
   * each collect call to name the slot a value goes to.
   */
  private final static int __ID_formEntity = CoreCollectedData_.formEntity.id;
  private final static int __ID_recordType = CoreCollectedData_.recordType.id;
  private final static int __ID_visitId = CoreCollectedData_.visitId.id;
  private final static int __ID_formEntityId = CoreCollectedData_.formEntityId.id;
  private final static int __ID_formEntityCode = CoreCollectedData_.formEntityCode.id;
  private final static int __ID_formEntityCodes = CoreCollectedData_.formEntityCodes.id;
  private final static int __ID_formEntityName = CoreCollectedData_.formEntityName.id;
  private final static int __ID_formUuid = CoreCollectedData_.formUuid.id;
  private final static int __ID_formFilename = CoreCollectedData_.formFilename.id;
  private final static int __ID_pendingFormFile = CoreCollectedData_.pendingFormFile.id;
  private final static int __ID_formVersion = CoreCollectedData_.formVersion.id;
  private final static int __ID_createdDate = CoreCollectedData_.createdDate.id;
  private final static int __ID_updatedDate = CoreCollectedData_.updatedDate.id;
  private final static int __ID_uploaded = CoreCollectedData_.uploaded.id;
  private final static int __ID_uploadedDate = CoreCollectedData_.uploadedDate.id;
  private final static int __ID_uploadedWithError = CoreCollectedData_.uploadedWithError.id;
  private final static int __ID_uploadedError = CoreCollectedData_.uploadedError.id;
  private final static int __ID_uploadedErrorClass = CoreCollectedData_.uploadedErrorClass.id;
  private final static int __ID_uploadedErrorMessages = CoreCollectedData_.uploadedErrorMessages.id;
  private final static int __ID_uploadFinal = CoreCollectedData_.uploadFinal.id;
  private final static int __ID_uploadExcluded = CoreCollectedData_.uploadExcluded.id;
  private final static int __ID_uploadReturned = CoreCollectedData_.uploadReturned.id;
  private final static int __ID_uploadReturnNote = CoreCollectedData_.uploadReturnNote.id;
  /**
   * uploadReturnedAt is read as a String, unlike the Date fields, so it travels in a string batch
   * rather than with the dates in collect004000.
   */
  private final static int __ID_uploadReturnedAt = CoreCollectedData_.uploadReturnedAt.id;
  private final static int __ID_collectedId = CoreCollectedData_.collectedId.id;
  private final static int __ID_collectedBy = CoreCollectedData_.collectedBy.id;
  private final static int __ID_startedBy = CoreCollectedData_.startedBy.id;
  private final static int __ID_coreMediaFiles = CoreCollectedData_.coreMediaFiles.id;
  private final static int __ID_extensionMediaFiles = CoreCollectedData_.extensionMediaFiles.id;
  private final static int __ID_extensionCollected = CoreCollectedData_.extensionCollected.id;
  private final static int __ID_extensionCollectedUri = CoreCollectedData_.extensionCollectedUri.id;
  private final static int __ID_extensionCollectedDate = CoreCollectedData_.extensionCollectedDate.id;
  private final static int __ID_extensionCollectedFilepath = CoreCollectedData_.extensionCollectedFilepath.id;
  private final static int __ID_extensionId = CoreCollectedData_.extensionId.id;

  /**
   * Each cursor instance has its own converters. Two StringListConverter objects are kept, one per
   * list field, and each turns a List<String> into the stored value.
   */
  private final CoreFormEntityConverter formEntityConverter = new CoreFormEntityConverter();
  private final CoreFormRecordTypeConverter recordTypeConverter = new CoreFormRecordTypeConverter();
  private final StringListConverter coreMediaFilesConverter = new StringListConverter();
  private final StringListConverter extensionMediaFilesConverter = new StringListConverter();

  public CoreCollectedDataCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, CoreCollectedData_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(CoreCollectedData entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(CoreCollectedData entity) {
    ToOne<CoreFormExtension> extension = entity.extension;
    // The related CoreFormExtension is saved first when the relation requires it. That way a new
    // target already has an id by the time getTargetId is read further down for __ID_extensionId.
    if (extension != null && extension.internalRequiresPutTarget()) {
      Cursor<CoreFormExtension> targetCursor = getRelationTargetCursor(CoreFormExtension.class);
      try {
        extension.internalPutTarget(targetCursor);
      } finally {
        targetCursor.close();
      }
    }

    // Each value is paired with its property id, or with 0 when the field is null, and an id of 0
    // makes the native side skip that slot. For example, a null recordType gives __id2 = 0, the
    // converter is not called, and null is sent.
    CoreFormEntity formEntity = entity.formEntity;
    int __id1 = formEntity != null ? __ID_formEntity : 0;
    CoreFormRecordType recordType = entity.recordType;
    int __id2 = recordType != null ? __ID_recordType : 0;
    String formEntityCode = entity.formEntityCode;
    int __id3 = formEntityCode != null ? __ID_formEntityCode : 0;
    String formEntityCodes = entity.formEntityCodes;
    int __id4 = formEntityCodes != null ? __ID_formEntityCodes : 0;
    // Only the first call sets PUT_FLAG_FIRST, which starts a new record; the later calls
    // with flag 0 add to it.
    collect400000(cursor, 0, PUT_FLAG_FIRST,
        __id1, __id1 != 0 ? formEntityConverter.convertToDatabaseValue(formEntity) : null, __id2, __id2 != 0 ? recordTypeConverter.convertToDatabaseValue(recordType) : null, __id3, formEntityCode, __id4, formEntityCodes);
    String formEntityName = entity.formEntityName;
    int __id5 = formEntityName != null ? __ID_formEntityName : 0;
    String formUuid = entity.formUuid;
    int __id6 = formUuid != null ? __ID_formUuid : 0;
    String formFilename = entity.formFilename;
    int __id7 = formFilename != null ? __ID_formFilename : 0;
    String pendingFormFile = entity.pendingFormFile;
    int __id8 = pendingFormFile != null ? __ID_pendingFormFile : 0;
    // The id argument stays 0 on these intermediate batches; only the final collect004000 passes
    // entity.id.
    collect400000(cursor, 0, 0,
        __id5, __id5 != 0 ? formEntityName : null, __id6, __id6 != 0 ? formUuid : null, __id7, __id7 != 0 ? formFilename : null, __id8, __id8 != 0 ? pendingFormFile : null);
    String formVersion = entity.formVersion;
    int __id9 = formVersion != null ? __ID_formVersion : 0;
    String uploadedError = entity.uploadedError;
    int __id10 = uploadedError != null ? __ID_uploadedError : 0;
    String uploadedErrorClass = entity.uploadedErrorClass;
    int __id11 = uploadedErrorClass != null ? __ID_uploadedErrorClass : 0;
    String uploadedErrorMessages = entity.uploadedErrorMessages;
    int __id12 = uploadedErrorMessages != null ? __ID_uploadedErrorMessages : 0;
    // uploadedError, uploadedErrorClass and uploadedErrorMessages are each written only when
    // non-null, independently of one another.
    collect400000(cursor, 0, 0,
        __id9, __id9 != 0 ? formVersion : null, __id10, __id10 != 0 ? uploadedError : null, __id11, __id11 != 0 ? uploadedErrorClass : null, __id12, __id12 != 0 ? uploadedErrorMessages : null);
    String uploadReturnNote = entity.uploadReturnNote;
    int __id13 = uploadReturnNote != null ? __ID_uploadReturnNote : 0;
    String uploadReturnedAt = entity.uploadReturnedAt;
    int __id14 = uploadReturnedAt != null ? __ID_uploadReturnedAt : 0;
    String collectedId = entity.collectedId;
    int __id15 = collectedId != null ? __ID_collectedId : 0;
    String collectedBy = entity.collectedBy;
    int __id16 = collectedBy != null ? __ID_collectedBy : 0;
    collect400000(cursor, 0, 0,
        __id13, __id13 != 0 ? uploadReturnNote : null, __id14, __id14 != 0 ? uploadReturnedAt : null, __id15, __id15 != 0 ? collectedId : null, __id16, __id16 != 0 ? collectedBy : null);
    String startedBy = entity.startedBy;
    int __id17 = startedBy != null ? __ID_startedBy : 0;
    List<String> coreMediaFiles = entity.coreMediaFiles;
    int __id18 = coreMediaFiles != null ? __ID_coreMediaFiles : 0;
    List<String> extensionMediaFiles = entity.extensionMediaFiles;
    int __id19 = extensionMediaFiles != null ? __ID_extensionMediaFiles : 0;
    String extensionCollectedUri = entity.extensionCollectedUri;
    int __id20 = extensionCollectedUri != null ? __ID_extensionCollectedUri : 0;
    // Each list is converted only when present. A null coreMediaFiles yields id 0 and no converter
    // call.
    collect400000(cursor, 0, 0,
        __id17, __id17 != 0 ? startedBy : null, __id18, __id18 != 0 ? coreMediaFilesConverter.convertToDatabaseValue(coreMediaFiles) : null, __id19, __id19 != 0 ? extensionMediaFilesConverter.convertToDatabaseValue(extensionMediaFiles) : null, __id20, __id20 != 0 ? extensionCollectedUri : null);
    String extensionCollectedFilepath = entity.extensionCollectedFilepath;
    int __id21 = extensionCollectedFilepath != null ? __ID_extensionCollectedFilepath : 0;

    // This mixed batch holds one string slot followed by long-valued slots. visitId, formEntityId,
    // the extension target id and the three booleans are sent with their real ids on every put,
    // with no null check, and the booleans become 1 or 0.
    collect313311(cursor, 0, 0,
        __id21, extensionCollectedFilepath, 0, null, 0, null, 0, null,
        __ID_visitId, entity.visitId, __ID_formEntityId, entity.formEntityId, __ID_extensionId, entity.extension.getTargetId(), __ID_uploaded, entity.uploaded ? 1 : 0, __ID_uploadedWithError, entity.uploadedWithError ? 1 : 0, __ID_uploadFinal, entity.uploadFinal ? 1 : 0,
        0, 0.0F, 0, 0.0);

    Date createdDate = entity.createdDate;
    int __id22 = createdDate != null ? __ID_createdDate : 0;
    Date updatedDate = entity.updatedDate;
    int __id23 = updatedDate != null ? __ID_updatedDate : 0;
    Date uploadedDate = entity.uploadedDate;
    int __id24 = uploadedDate != null ? __ID_uploadedDate : 0;
    Date extensionCollectedDate = entity.extensionCollectedDate;
    int __id25 = extensionCollectedDate != null ? __ID_extensionCollectedDate : 0;
    // Dates are stored as Date.getTime() milliseconds. A null createdDate sends id 0 with value 0,
    // so nothing is written for it rather than the epoch.
    collect004000(cursor, 0, 0,
        __id22, __id22 != 0 ? createdDate.getTime() : 0, __id23, __id23 != 0 ? updatedDate.getTime() : 0, __id24, __id24 != 0 ? uploadedDate.getTime() : 0, __id25, __id25 != 0 ? extensionCollectedDate.getTime() : 0);
    // The closing batch carries the entity's current id and PUT_FLAG_COMPLETE. The id the store
    // returns is assigned to entity.id and returned, so a new object that entered with id 0 leaves
    // with its assigned id.
    long __assignedId = entity.id = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE,
        __ID_uploadExcluded, entity.uploadExcluded ? 1 : 0, __ID_uploadReturned, entity.uploadReturned ? 1 : 0, __ID_extensionCollected, entity.extensionCollected ? 1 : 0, 0, 0);
    // Runs after the id is assigned and gives the object a reference to boxStoreForEntities.
    attachEntity(entity);
    return __assignedId;
  }

  private void attachEntity(CoreCollectedData entity) {
    entity.__boxStore = boxStoreForEntities;
  }

  /**
   * Used by the store to build this cursor from a transaction, a native cursor handle and the
   * BoxStore.
   */
  static final class Factory implements CursorFactory<CoreCollectedData> {
    @Override
    public Cursor<CoreCollectedData> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new CoreCollectedDataCursor(tx, cursor, boxStore);
    }
  }
}
