/*
 * Describes CoreCollectedData to the store: each field becomes a Property carrying its ordinal,
 * its id in the model, its stored type and, where it has one, a converter. __ALL_PROPERTIES lists
 * them in ordinal order, the extension RelationInfo ties the CoreFormExtension target to the
 * extensionId property, and the getters at the end hand all these constants to the store. The
 * entity's own ToOne is built from CoreCollectedData_.extension, so it depends on this class being
 * loaded.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.converters.CoreFormEntityConverter;
import org.zendazo.hds.explorer.model.converters.CoreFormRecordTypeConverter;
import org.zendazo.hds.explorer.model.converters.StringListConverter;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.CoreFormRecordType;

/**
 * Metadata the store uses for CoreCollectedData: names, properties, id access and the cursor
 * factory. Ids and uids must match those of CoreCollectedData in MyObjectBox.getModel().
 */
public final class CoreCollectedData_ implements EntityInfo<CoreCollectedData> {

    /**
     * The table name and the entity name are the same text, so the store and the code call it by
     * one name.
     */
    public static final String __DB_NAME = "CoreCollectedData";
    /**
     * Entity id 23 in the model; getEntityId returns it.
     */
    public static final int __ENTITY_ID = 23;
    public static final String __ENTITY_NAME = "CoreCollectedData";
    public static final Class<CoreCollectedData> __ENTITY_CLASS = CoreCollectedData.class;
    /**
     * Creates the CoreCollectedDataCursor that reads and writes the entity's rows.
     */
    public static final CursorFactory<CoreCollectedData> __CURSOR_FACTORY = new CoreCollectedDataCursor.Factory();
    /**
     * Shared by getIdGetter; one instance serves every call, since it holds no state.
     */
    static final CoreCollectedDataIdGetter __ID_GETTER = new CoreCollectedDataIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final CoreCollectedData_ __INSTANCE = new CoreCollectedData_();

    /**
     * Ordinal 0 with model id 1; the true flag marks it as the id property, and the last argument
     * is its name in the store.
     */
    public static final Property<CoreCollectedData> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Stored as a String and turned into a CoreFormEntity by CoreFormEntityConverter. Ordinal 1 is
     * its place in __ALL_PROPERTIES, while 14 is its id in the model; the two need not agree.
     */
    public static final Property<CoreCollectedData> formEntity = new Property<>(__INSTANCE, 1, 14, String.class, "formEntity", false, "formEntity", CoreFormEntityConverter.class, CoreFormEntity.class);

    public static final Property<CoreCollectedData> recordType = new Property<>(__INSTANCE, 2, 24, String.class, "recordType", false, "recordType", CoreFormRecordTypeConverter.class, CoreFormRecordType.class);

    public static final Property<CoreCollectedData> visitId = new Property<>(__INSTANCE, 3, 18, long.class, "visitId");

    public static final Property<CoreCollectedData> formEntityId = new Property<>(__INSTANCE, 4, 15, long.class, "formEntityId");

    public static final Property<CoreCollectedData> formEntityCode = new Property<>(__INSTANCE, 5, 16, String.class, "formEntityCode");

    public static final Property<CoreCollectedData> formEntityCodes = new Property<>(__INSTANCE, 6, 19, String.class, "formEntityCodes");

    public static final Property<CoreCollectedData> formEntityName = new Property<>(__INSTANCE, 7, 17, String.class, "formEntityName");

    /**
     * Ordinal 8 but model id 6: ordinals follow the field order of CoreCollectedData, ids follow
     * the model, so changing the field order must leave the ids as they are.
     */
    public static final Property<CoreCollectedData> formUuid = new Property<>(__INSTANCE, 8, 6, String.class, "formUuid");

    public static final Property<CoreCollectedData> formFilename = new Property<>(__INSTANCE, 9, 7, String.class, "formFilename");

    /**
     * Model id 32, near the top of the id range, while its ordinal is 10: the ids are not in field
     * order.
     */
    public static final Property<CoreCollectedData> pendingFormFile = new Property<>(__INSTANCE, 10, 32, String.class, "pendingFormFile");

    public static final Property<CoreCollectedData> formVersion = new Property<>(__INSTANCE, 11, 29, String.class, "formVersion");

    public static final Property<CoreCollectedData> createdDate = new Property<>(__INSTANCE, 12, 8, Date.class, "createdDate");

    public static final Property<CoreCollectedData> updatedDate = new Property<>(__INSTANCE, 13, 9, Date.class, "updatedDate");

    public static final Property<CoreCollectedData> uploaded = new Property<>(__INSTANCE, 14, 10, boolean.class, "uploaded");

    public static final Property<CoreCollectedData> uploadedDate = new Property<>(__INSTANCE, 15, 11, Date.class, "uploadedDate");

    public static final Property<CoreCollectedData> uploadedWithError = new Property<>(__INSTANCE, 16, 12, boolean.class, "uploadedWithError");

    public static final Property<CoreCollectedData> uploadedError = new Property<>(__INSTANCE, 17, 13, String.class, "uploadedError");

    public static final Property<CoreCollectedData> uploadedErrorClass = new Property<>(__INSTANCE, 18, 30, String.class, "uploadedErrorClass");

    public static final Property<CoreCollectedData> uploadedErrorMessages = new Property<>(__INSTANCE, 19, 31, String.class, "uploadedErrorMessages");

    public static final Property<CoreCollectedData> uploadFinal = new Property<>(__INSTANCE, 20, 35, boolean.class, "uploadFinal");

    public static final Property<CoreCollectedData> uploadExcluded = new Property<>(__INSTANCE, 21, 36, boolean.class, "uploadExcluded");

    public static final Property<CoreCollectedData> uploadReturned = new Property<>(__INSTANCE, 22, 37, boolean.class, "uploadReturned");

    public static final Property<CoreCollectedData> uploadReturnNote = new Property<>(__INSTANCE, 23, 38, String.class, "uploadReturnNote");

    public static final Property<CoreCollectedData> uploadReturnedAt = new Property<>(__INSTANCE, 24, 39, String.class, "uploadReturnedAt");

    public static final Property<CoreCollectedData> collectedId = new Property<>(__INSTANCE, 25, 23, String.class, "collectedId");

    public static final Property<CoreCollectedData> collectedBy = new Property<>(__INSTANCE, 26, 33, String.class, "collectedBy");

    public static final Property<CoreCollectedData> startedBy = new Property<>(__INSTANCE, 27, 34, String.class, "startedBy");

    /**
     * Each media list is stored as one String through StringListConverter and read back as a List.
     */
    public static final Property<CoreCollectedData> coreMediaFiles = new Property<>(__INSTANCE, 28, 26, String.class, "coreMediaFiles", false, "coreMediaFiles", StringListConverter.class, List.class);

    public static final Property<CoreCollectedData> extensionMediaFiles = new Property<>(__INSTANCE, 29, 27, String.class, "extensionMediaFiles", false, "extensionMediaFiles", StringListConverter.class, List.class);

    public static final Property<CoreCollectedData> extensionCollected = new Property<>(__INSTANCE, 30, 20, boolean.class, "extensionCollected");

    public static final Property<CoreCollectedData> extensionCollectedUri = new Property<>(__INSTANCE, 31, 21, String.class, "extensionCollectedUri");

    public static final Property<CoreCollectedData> extensionCollectedDate = new Property<>(__INSTANCE, 32, 28, Date.class, "extensionCollectedDate");

    public static final Property<CoreCollectedData> extensionCollectedFilepath = new Property<>(__INSTANCE, 33, 25, String.class, "extensionCollectedFilepath");

    /**
     * The id of the CoreFormExtension target; the true flag marks a property with no field of its
     * own in CoreCollectedData, which only holds the ToOne.
     */
    public static final Property<CoreCollectedData> extensionId = new Property<>(__INSTANCE, 34, 22, long.class, "extensionId", true);

    /**
     * Entry n is the property with ordinal n, from id at 0 to extensionId at 34, 35 entries in
     * all; adding a property means adding it here at its ordinal.
     */
    @SuppressWarnings("unchecked")
    public static final Property<CoreCollectedData>[] __ALL_PROPERTIES = new Property[]{
        id,
        formEntity,
        recordType,
        visitId,
        formEntityId,
        formEntityCode,
        formEntityCodes,
        formEntityName,
        formUuid,
        formFilename,
        pendingFormFile,
        formVersion,
        createdDate,
        updatedDate,
        uploaded,
        uploadedDate,
        uploadedWithError,
        uploadedError,
        uploadedErrorClass,
        uploadedErrorMessages,
        uploadFinal,
        uploadExcluded,
        uploadReturned,
        uploadReturnNote,
        uploadReturnedAt,
        collectedId,
        collectedBy,
        startedBy,
        coreMediaFiles,
        extensionMediaFiles,
        extensionCollected,
        extensionCollectedUri,
        extensionCollectedDate,
        extensionCollectedFilepath,
        extensionId
    };

    /**
     * The same Property object as id, not a copy, so the store's id property and id are one.
     */
    public static final Property<CoreCollectedData> __ID_PROPERTY = id;

    /** The extension relation; its target id is kept in extensionId. */
    public static final RelationInfo<CoreCollectedData, CoreFormExtension> extension = new RelationInfo<>(__INSTANCE, CoreFormExtension_.__INSTANCE, extensionId,
            new ToOneGetter<CoreCollectedData, CoreFormExtension>() {
                @Override
                public ToOne<CoreFormExtension> getToOne(CoreCollectedData entity) {
                    // Gives the entity's own ToOne, so the store loads and sets the target through
                    // the field the entity built with CoreCollectedData_.extension.
                    return entity.extension;
                }
            });

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<CoreCollectedData> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<CoreCollectedData>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<CoreCollectedData> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<CoreCollectedData> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<CoreCollectedData> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Gives 23, the value of __ENTITY_ID.
     */
    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; CoreCollectedDataCursor gets an entity's id through it. */
    static final class CoreCollectedDataIdGetter implements IdGetter<CoreCollectedData> {
        @Override
        public long getId(CoreCollectedData object) {
            // An entity never put still holds the long default 0 here, which the store reads as a
            // new object to insert.
            return object.id;
        }
    }
}
