/*
 * Describes SavedEntityState to ObjectBox: its names, entity id, each stored property, and how to
 * read an object's id and open a cursor for it. The static fields are built in declaration order,
 * so __INSTANCE exists before the Property fields that take it. The EntityInfo methods then hand
 * out the property list, the id getter and the cursor factory. SavedEntityStateCursor reads the
 * property ids from these fields when it writes an object.
 */
package org.zendazo.hds.explorer.model.oldstate;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import org.zendazo.hds.explorer.model.converters.CoreFormEntityConverter;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

public final class SavedEntityState_ implements EntityInfo<SavedEntityState> {

    // Leave INSTANCE at the top.
    // This also makes sure Java initializes INSTANCE before anything else.
    // Otherwise you'd get an NPE.
    public static final SavedEntityState_ __INSTANCE = new SavedEntityState_();

    /** The entity class. */
    public static final Class<SavedEntityState> __ENTITY_CLASS = SavedEntityState.class;

    /** The entity name (simple/short class name). */
    public static final String __ENTITY_NAME = "SavedEntityState";

    /** The DB name. */
    public static final String __DB_NAME = "SavedEntityState";

    /** The entity ID. The basis for BoxStore#getEntityTypeId(Class). */
    public static final int __ENTITY_ID = 27;

    /**
     * Lets the store create a SavedEntityStateCursor for a transaction; getCursorFactory returns
     * this same instance.
     */
    public static final CursorFactory<SavedEntityState> __CURSOR_FACTORY = new SavedEntityStateCursor.Factory();

    /** Property "id". */
    public static final Property<SavedEntityState> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * The store holds this field as a String, and the converter class maps it to and from
     * CoreFormEntity, matching the conversion the cursor does in put. The third argument is the
     * property id that the cursor reads as formEntity.id.
     */
    public static final Property<SavedEntityState> formEntity =
            new Property<>(__INSTANCE, 1, 6, String.class, "formEntity", false, "formEntity", CoreFormEntityConverter.class, CoreFormEntity.class);


    /** Property "collectedId". */
    public static final Property<SavedEntityState> collectedId = new Property<>(__INSTANCE, 2, 3, long.class, "collectedId");

    /** Property "objectKey". */
    public static final Property<SavedEntityState> objectKey = new Property<>(__INSTANCE, 3, 4, String.class, "objectKey");

    /** Property "objectGsonValue". */
    public static final Property<SavedEntityState> objectGsonValue = new Property<>(__INSTANCE, 4, 5, String.class, "objectGsonValue");


    /**
     * Lists every property once, with id first; ObjectBox receives this array from
     * getAllProperties.
     */
    @SuppressWarnings("unchecked")
    public static final Property<SavedEntityState>[] __ALL_PROPERTIES = new Property[]{
            id,
            formEntity,
            collectedId,
            objectKey,
            objectGsonValue
    };

    public static final Property<SavedEntityState> __ID_PROPERTY = id;

    /**
     * getIdGetter and SavedEntityStateCursor.getId share this getter, so both read the id the same
     * way.
     */
    static final SavedEntityStateIdGetter __ID_GETTER = new SavedEntityStateIdGetter();

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<SavedEntityState> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<SavedEntityState> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Property<SavedEntityState>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<SavedEntityState> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<SavedEntityState> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the public id field directly, the same field that the cursor's put overwrites with the
     * assigned id.
     */
    static final class SavedEntityStateIdGetter implements IdGetter<SavedEntityState> {
        public long getId(SavedEntityState object) {
            return object.id;
        }
    }
}
