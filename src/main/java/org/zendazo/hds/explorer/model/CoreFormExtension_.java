/*
 * Describes CoreFormExtension to ObjectBox: names, entity id, nine Property fields, the id getter
 * and the cursor factory. Two fields are stored as a String rather than their Java type:
 * formEntity, a CoreFormEntity converted by CoreFormEntityConverter, and columnsMapping, a Map
 * converted by MapStringConverter. Every getter returns one of the static fields, so all instances
 * report the same data.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Map;

import org.zendazo.hds.explorer.model.converters.CoreFormEntityConverter;
import org.zendazo.hds.explorer.model.converters.MapStringConverter;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/**
 * Metadata the store uses for CoreFormExtension: names, properties, id access and the cursor
 * factory. Ids and uids must match those of CoreFormExtension in MyObjectBox.getModel().
 */
public final class CoreFormExtension_ implements EntityInfo<CoreFormExtension> {

    public static final String __DB_NAME = "CoreFormExtension";
    public static final int __ENTITY_ID = 26;
    public static final String __ENTITY_NAME = "CoreFormExtension";
    public static final Class<CoreFormExtension> __ENTITY_CLASS = CoreFormExtension.class;
    public static final CursorFactory<CoreFormExtension> __CURSOR_FACTORY = new CoreFormExtensionCursor.Factory();
    static final CoreFormExtensionIdGetter __ID_GETTER = new CoreFormExtensionIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final CoreFormExtension_ __INSTANCE = new CoreFormExtension_();

    /**
     * Arguments are the owning info, the ordinal, the model property id, the Java type and the
     * field name; true marks the id property.
     */
    public static final Property<CoreFormExtension> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<CoreFormExtension> formName = new Property<>(__INSTANCE, 1, 2, String.class, "formName");

    public static final Property<CoreFormExtension> formId = new Property<>(__INSTANCE, 2, 3, String.class, "formId");

    /**
     * The longer constructor adds isId false, the database name, the converter class and the
     * entity-side type: String.class is the stored type, CoreFormEntity.class the type of the
     * field.
     */
    public static final Property<CoreFormExtension> formEntity = new Property<>(__INSTANCE, 3, 4, String.class, "formEntity", false, "formEntity", CoreFormEntityConverter.class, CoreFormEntity.class);

    public static final Property<CoreFormExtension> extFormId = new Property<>(__INSTANCE, 4, 5, String.class, "extFormId");

    /**
     * Ordinal 5 but property id 9, the highest id in this entity; ids follow the model, not field
     * order, so required keeps id 6 though it comes after.
     */
    public static final Property<CoreFormExtension> extFormFilePath = new Property<>(__INSTANCE, 5, 9, String.class, "extFormFilePath");

    /**
     * required and enabled are primitive booleans, so they cannot be null and are false on a new
     * entity unless set.
     */
    public static final Property<CoreFormExtension> required = new Property<>(__INSTANCE, 6, 6, boolean.class, "required");

    public static final Property<CoreFormExtension> enabled = new Property<>(__INSTANCE, 7, 7, boolean.class, "enabled");

    /**
     * The raw Map.class is given because a class literal carries no type arguments; the whole map
     * is kept as one String through MapStringConverter.
     */
    public static final Property<CoreFormExtension> columnsMapping = new Property<>(__INSTANCE, 8, 8, String.class, "columnsMapping", false, "columnsMapping", MapStringConverter.class, Map.class);

    @SuppressWarnings("unchecked")
    public static final Property<CoreFormExtension>[] __ALL_PROPERTIES = new Property[]{
        id,
        formName,
        formId,
        formEntity,
        extFormId,
        extFormFilePath,
        required,
        enabled,
        columnsMapping
    };

    public static final Property<CoreFormExtension> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<CoreFormExtension> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<CoreFormExtension>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<CoreFormExtension> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<CoreFormExtension> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<CoreFormExtension> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; CoreFormExtensionCursor gets an entity's id through it. */
    static final class CoreFormExtensionIdGetter implements IdGetter<CoreFormExtension> {
        @Override
        public long getId(CoreFormExtension object) {
            // Reads the field directly; 0 means the entity has not been stored yet.
            return object.id;
        }
    }
}
