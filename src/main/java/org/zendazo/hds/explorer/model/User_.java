/*
 * Describes the User entity to ObjectBox: names, entity id, the id and value properties with their
 * stored types, the id getter and the factory for UserCursor. Three properties are stored as
 * String but are held as a Set on the entity. For them the Property constants name
 * StringCollectionConverter, which UserCursor applies in put. Everything is static and built once,
 * in declaration order, when the class loads.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * Properties for entity "User". Can be used for QueryBuilder and for referencing DB names.
 */
public final class User_ implements EntityInfo<User> {

    public static final String __DB_NAME = "User";

    /**
     * getEntityId returns the literal 6 rather than this constant, so the two must change
     * together.
     */
    public static final int __ENTITY_ID = 6;

    public static final String __ENTITY_NAME = "User";

    public static final Class<User> __ENTITY_CLASS = User.class;

    /**
     * The single factory and id getter instances returned by getCursorFactory and getIdGetter.
     */
    public static final CursorFactory<User> __CURSOR_FACTORY = new UserCursor.Factory();
    static final UserIdGetter __ID_GETTER = new UserIdGetter();

    /**
     * Must be declared before the Property fields, since statics initialise in textual order and
     * every Property receives this instance.
     */
    public static final User_ __INSTANCE = new User_();

    /**
     * Marked as the id property by the extra true argument, at index 0 with property id 1.
     */
    public static final Property<User> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * The second number is the position in __ALL_PROPERTIES and the third is the id put sends;
     * code is at position 1 with id 2.
     */
    public static final Property<User> code = new Property<>(__INSTANCE, 1, 2, String.class, "code");
    public static final Property<User> firstName = new Property<>(__INSTANCE, 2, 3, String.class, "firstName");
    public static final Property<User> lastName = new Property<>(__INSTANCE, 3, 4, String.class, "lastName");
    public static final Property<User> fullName = new Property<>(__INSTANCE, 4, 5, String.class, "fullName");
    public static final Property<User> username = new Property<>(__INSTANCE, 5, 6, String.class, "username");
    public static final Property<User> password = new Property<>(__INSTANCE, 6, 7, String.class, "password");
    public static final Property<User> email = new Property<>(__INSTANCE, 7, 8, String.class, "email");
    /**
     * Stored as String while the entity field is a Set; the trailing arguments name
     * StringCollectionConverter and Set.class, matching the conversion UserCursor performs in put.
     */
    public static final Property<User> modules = new Property<>(__INSTANCE, 8, 9, String.class, "modules", false, "modules", StringCollectionConverter.class, Set.class);
    public static final Property<User> selectedModules = new Property<>(__INSTANCE, 9, 10, String.class, "selectedModules", false, "selectedModules", StringCollectionConverter.class, Set.class);
    public static final Property<User> selectedModulesText = new Property<>(__INSTANCE, 10, 11, String.class, "selectedModulesText");
    /**
     * Same converter setup as modules and selectedModules.
     */
    public static final Property<User> assignedAreas = new Property<>(__INSTANCE, 11, 12, String.class, "assignedAreas", false, "assignedAreas", StringCollectionConverter.class, Set.class);
    /**
     * A primitive boolean, which UserCursor stores as 1 or 0 and never omits.
     */
    public static final Property<User> canSyncDownloads = new Property<>(__INSTANCE, 12, 13, boolean.class, "canSyncDownloads");

    /**
     * Follows the ordinals above, so a new property needs both a constant and an entry here.
     */
    @SuppressWarnings("unchecked")
    public static final Property<User>[] __ALL_PROPERTIES = new Property[]{
            id,
            code,
            firstName,
            lastName,
            fullName,
            username,
            password,
            email,
            modules,
            selectedModules,
            selectedModulesText,
            assignedAreas,
            canSyncDownloads
    };

    public static final Property<User> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        // Literal equal to __ENTITY_NAME and __DB_NAME; keep all three the same.
        return "User";
    }

    @Override
    public Class<User> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<User>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<User> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<User> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<User> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // Literal copy of __ENTITY_ID.
        return 6;
    }

    /**
     * Reads the public id field directly; UserCursor.getId delegates to it.
     */
    static final class UserIdGetter implements IdGetter<User> {
        @Override
        public long getId(User object) {
            return object.id;
        }
    }
}
