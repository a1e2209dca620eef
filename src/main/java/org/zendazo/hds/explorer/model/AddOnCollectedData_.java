/*
 * Describes the AddOnCollectedData entity to ObjectBox: its names, its entity id, its id getter,
 * its cursor factory and one Property per stored field. Each Property records this info instance,
 * its position in __ALL_PROPERTIES, its model property id, its Java type and its name. Queries use
 * these constants, and AddOnCollectedDataCursor reads their ids to label values on put. Both the
 * properties and the cursor refer to the single __INSTANCE.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.converters.StringListConverter;

public final class AddOnCollectedData_ implements EntityInfo<AddOnCollectedData> {

    public static final Property<AddOnCollectedData>[] __ALL_PROPERTIES;
    public static final Property<AddOnCollectedData> __ID_PROPERTY;
    /**
     * The database name and entity name are the same string. getEntityName and getDbName return
     * literals, which must stay equal to these constants.
     */
    public static final String __DB_NAME = "AddOnCollectedData";
    /**
     * Model id of the entity. getEntityId returns the same literal 38, so a change here must also
     * be made there.
     */
    public static final int __ENTITY_ID = 38;
    public static final String __ENTITY_NAME = "AddOnCollectedData";
    /**
     * Must be created before the properties, because each Property constructor takes this
     * instance. Static fields initialize in text order, so moving this line below them would hand
     * them null.
     */
    public static final AddOnCollectedData_ __INSTANCE = new AddOnCollectedData_();
    /**
     * The two extra arguments mark id as the id property and give its database name.
     */
    public static final Property<AddOnCollectedData> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<AddOnCollectedData> uuid = new Property<>(__INSTANCE, 1, 2, String.class, "uuid");
    public static final Property<AddOnCollectedData> formId = new Property<>(__INSTANCE, 2, 3, String.class, "formId");
    /**
     * Ordinal and model id can differ. parentUuid is at ordinal 3 in __ALL_PROPERTIES but has
     * property id 21, and the cursor sends 21 when it writes this field.
     */
    public static final Property<AddOnCollectedData> parentUuid = new Property<>(__INSTANCE, 3, 21, String.class, "parentUuid");
    public static final Property<AddOnCollectedData> followOnsDue = new Property<>(__INSTANCE, 4, 22, String.class, "followOnsDue");
    public static final Property<AddOnCollectedData> formVersion = new Property<>(__INSTANCE, 5, 4, String.class, "formVersion");
    public static final Property<AddOnCollectedData> visitCode = new Property<>(__INSTANCE, 6, 5, String.class, "visitCode");
    public static final Property<AddOnCollectedData> householdCode = new Property<>(__INSTANCE, 7, 6, String.class, "householdCode");
    public static final Property<AddOnCollectedData> memberCode = new Property<>(__INSTANCE, 8, 7, String.class, "memberCode");
    public static final Property<AddOnCollectedData> followUpEntry = new Property<>(__INSTANCE, 9, 23, String.class, "followUpEntry");
    public static final Property<AddOnCollectedData> status = new Property<>(__INSTANCE, 10, 8, String.class, "status");
    public static final Property<AddOnCollectedData> syncStatus = new Property<>(__INSTANCE, 11, 9, String.class, "syncStatus");
    public static final Property<AddOnCollectedData> syncError = new Property<>(__INSTANCE, 12, 10, String.class, "syncError");
    public static final Property<AddOnCollectedData> syncErrorClass = new Property<>(__INSTANCE, 13, 20, String.class, "syncErrorClass");
    public static final Property<AddOnCollectedData> returnNote = new Property<>(__INSTANCE, 14, 27, String.class, "returnNote");
    public static final Property<AddOnCollectedData> returnedAt = new Property<>(__INSTANCE, 15, 28, String.class, "returnedAt");
    /**
     * Declared as boolean.class; the cursor writes the value as int 1 or 0.
     */
    public static final Property<AddOnCollectedData> returnedNotHere = new Property<>(__INSTANCE, 16, 29, boolean.class, "returnedNotHere");
    public static final Property<AddOnCollectedData> formFilename = new Property<>(__INSTANCE, 17, 11, String.class, "formFilename");
    /**
     * Date properties, which the cursor stores as epoch milliseconds.
     */
    public static final Property<AddOnCollectedData> createdDate = new Property<>(__INSTANCE, 18, 12, Date.class, "createdDate");
    public static final Property<AddOnCollectedData> updatedDate = new Property<>(__INSTANCE, 19, 13, Date.class, "updatedDate");
    public static final Property<AddOnCollectedData> completedDate = new Property<>(__INSTANCE, 20, 14, Date.class, "completedDate");
    public static final Property<AddOnCollectedData> uploadedDate = new Property<>(__INSTANCE, 21, 15, Date.class, "uploadedDate");
    public static final Property<AddOnCollectedData> collectedBy = new Property<>(__INSTANCE, 22, 16, String.class, "collectedBy");
    public static final Property<AddOnCollectedData> startedBy = new Property<>(__INSTANCE, 23, 24, String.class, "startedBy");
    public static final Property<AddOnCollectedData> deviceId = new Property<>(__INSTANCE, 24, 17, String.class, "deviceId");
    public static final Property<AddOnCollectedData> supervised = new Property<>(__INSTANCE, 25, 18, boolean.class, "supervised");
    public static final Property<AddOnCollectedData> supervisedBy = new Property<>(__INSTANCE, 26, 19, String.class, "supervisedBy");
    /**
     * The field is a List in Java but is stored as a String. StringListConverter translates
     * between the two, and List.class names the Java-side type.
     */
    public static final Property<AddOnCollectedData> mediaFiles = new Property<>(__INSTANCE, 27, 25, String.class, "mediaFiles", false, "mediaFiles", StringListConverter.class, List.class);
    public static final Property<AddOnCollectedData> mediaNotSent = new Property<>(__INSTANCE, 28, 26, String.class, "mediaNotSent");
    public static final Class<AddOnCollectedData> __ENTITY_CLASS = AddOnCollectedData.class;
    public static final CursorFactory<AddOnCollectedData> __CURSOR_FACTORY = new AddOnCollectedDataCursor.Factory();
    /**
     * Package-level so AddOnCollectedDataCursor can share the same getter.
     */
    @Internal
    static final AddOnCollectedDataIdGetter __ID_GETTER = new AddOnCollectedDataIdGetter();

    static {
        // Filled after all field initializers have run. The array order must match each Property's
        // ordinal, from id at 0 to mediaNotSent at 28, 29 entries in all.
        __ALL_PROPERTIES = new Property[]{
                id,
                uuid,
                formId,
                parentUuid,
                followOnsDue,
                formVersion,
                visitCode,
                householdCode,
                memberCode,
                followUpEntry,
                status,
                syncStatus,
                syncError,
                syncErrorClass,
                returnNote,
                returnedAt,
                returnedNotHere,
                formFilename,
                createdDate,
                updatedDate,
                completedDate,
                uploadedDate,
                collectedBy,
                startedBy,
                deviceId,
                supervised,
                supervisedBy,
                mediaFiles,
                mediaNotSent
        };
        // Points to id, the only property declared with the id flag.
        __ID_PROPERTY = id;
    }

    @Override
    public String getEntityName() {
        return "AddOnCollectedData";
    }

    @Override
    public Class<AddOnCollectedData> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return "AddOnCollectedData";
    }

    @Override
    public Property<AddOnCollectedData>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<AddOnCollectedData> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<AddOnCollectedData> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<AddOnCollectedData> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Returns the literal rather than __ENTITY_ID, so the two must be kept the same.
     */
    @Override
    public int getEntityId() {
        return 38;
    }

    /**
     * Reads the public id field directly; an id of 0 marks an object that has not been stored yet.
     */
    @Internal
    static final class AddOnCollectedDataIdGetter implements IdGetter<AddOnCollectedData> {
        @Override
        public long getId(AddOnCollectedData object) {
            return object.id;
        }
    }
}
