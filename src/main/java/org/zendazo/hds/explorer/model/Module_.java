/*
 * Describes the Module entity to the ObjectBox store with four properties, the id and three
 * Strings. The EntityInfo getters return static constants, and ModuleCursor reads the property ids
 * and the id getter from here when it writes entities.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Module_ implements EntityInfo<Module> {

    public static final String __DB_NAME = "Module";

    public static final int __ENTITY_ID = 3;

    public static final String __ENTITY_NAME = "Module";

    public static final Class<Module> __ENTITY_CLASS = Module.class;

    public static final CursorFactory<Module> __CURSOR_FACTORY = new ModuleCursor.Factory();

    @Internal
    static final ModuleIdGetter __ID_GETTER = new ModuleIdGetter();

    /**
     * Created before the Property constants because each passes it as its owner, and static fields
     * initialise in textual order.
     */
    public static final Module_ __INSTANCE = new Module_();

    /**
     * Position 0 and model id 1, flagged as the id property with database name "id".
     */
    public static final Property<Module> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Here position and model id differ by one for each property: code is position 1, id 2;
     * description is position 3, id 4.
     */
    public static final Property<Module> code = new Property<>(__INSTANCE, 1, 2, String.class, "code");

    public static final Property<Module> name = new Property<>(__INSTANCE, 2, 3, String.class, "name");

    public static final Property<Module> description = new Property<>(__INSTANCE, 3, 4, String.class, "description");

    @SuppressWarnings("unchecked")
    public static final Property<Module>[] __ALL_PROPERTIES = new Property[] {
        id,
        code,
        name,
        description
    };

    public static final Property<Module> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Module> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Module>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Module> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Module> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Module> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Internal
    static final class ModuleIdGetter implements IdGetter<Module> {
        @Override
        public long getId(Module object) {
            return object.id;
        }
    }

}
