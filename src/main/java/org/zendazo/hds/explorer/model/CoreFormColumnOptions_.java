/*
 * Describes CoreFormColumnOptions to ObjectBox: its names and entity id, one Property per stored
 * field, the id getter and the cursor factory. CoreFormColumnOptionsCursor copies each Property's
 * id into static fields when it loads, so the third constructor argument of a Property decides
 * which stored property a field's value goes to. Every getter returns one of these static fields,
 * so each instance reports the same data.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata the store uses for CoreFormColumnOptions: names, properties, id access and the cursor
 * factory. Ids and uids must match those of CoreFormColumnOptions in MyObjectBox.getModel().
 */
public final class CoreFormColumnOptions_ implements EntityInfo<CoreFormColumnOptions> {

    public static final String __DB_NAME = "CoreFormColumnOptions";
    public static final int __ENTITY_ID = 31;
    public static final String __ENTITY_NAME = "CoreFormColumnOptions";
    public static final Class<CoreFormColumnOptions> __ENTITY_CLASS = CoreFormColumnOptions.class;
    public static final CursorFactory<CoreFormColumnOptions> __CURSOR_FACTORY = new CoreFormColumnOptionsCursor.Factory();
    /**
     * Holds no state, so one instance is shared; CoreFormColumnOptionsCursor keeps it as
     * ID_GETTER.
     */
    static final CoreFormColumnOptionsIdGetter __ID_GETTER = new CoreFormColumnOptionsIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final CoreFormColumnOptions_ __INSTANCE = new CoreFormColumnOptions_();

    /**
     * Arguments are the owning info, the ordinal, the model property id, the Java type and the
     * field name; true marks the id property, stored under the name "id".
     */
    public static final Property<CoreFormColumnOptions> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<CoreFormColumnOptions> formName = new Property<>(__INSTANCE, 1, 2, String.class, "formName");

    /**
     * Ordinal 2 but property id 7, while columnName at ordinal 3 has id 3: ids do not follow field
     * order, so they must not be renumbered to match it.
     */
    public static final Property<CoreFormColumnOptions> columnCode = new Property<>(__INSTANCE, 2, 7, String.class, "columnCode");

    public static final Property<CoreFormColumnOptions> columnName = new Property<>(__INSTANCE, 3, 3, String.class, "columnName");

    public static final Property<CoreFormColumnOptions> optionValue = new Property<>(__INSTANCE, 4, 4, String.class, "optionValue");

    public static final Property<CoreFormColumnOptions> optionLabel = new Property<>(__INSTANCE, 5, 5, String.class, "optionLabel");

    public static final Property<CoreFormColumnOptions> optionLabelCode = new Property<>(__INSTANCE, 6, 6, String.class, "optionLabelCode");

    /**
     * Entries are in ordinal order 0 to 6, so each sits at the index given as its Property's
     * second argument.
     */
    @SuppressWarnings("unchecked")
    public static final Property<CoreFormColumnOptions>[] __ALL_PROPERTIES = new Property[]{
        id,
        formName,
        columnCode,
        columnName,
        optionValue,
        optionLabel,
        optionLabelCode
    };

    public static final Property<CoreFormColumnOptions> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<CoreFormColumnOptions> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<CoreFormColumnOptions>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<CoreFormColumnOptions> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<CoreFormColumnOptions> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<CoreFormColumnOptions> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; CoreFormColumnOptionsCursor gets an entity's id through it. */
    static final class CoreFormColumnOptionsIdGetter implements IdGetter<CoreFormColumnOptions> {
        @Override
        public long getId(CoreFormColumnOptions object) {
            // An entity never stored reads 0 here, the same value put passes to have the store
            // assign a new id.
            return object.id;
        }
    }
}
