/*
 * Describes the TestFormDefinition entity to ObjectBox: names, entity id, the id and value
 * properties with their types, the id getter and the factory for TestFormDefinitionCursor.
 * TestFormDefinitionCursor reads its cached property ids from these Property constants, which can
 * also be used in queries. Everything is static and created once, in declaration order, when the
 * class loads.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "TestFormDefinition". Can be used for QueryBuilder and for referencing DB names.
 */
public final class TestFormDefinition_ implements EntityInfo<TestFormDefinition> {

    public static final String __DB_NAME = "TestFormDefinition";

    /**
     * getEntityId returns the literal 47 rather than this constant, so the two must be changed
     * together.
     */
    public static final int __ENTITY_ID = 47;

    public static final String __ENTITY_NAME = "TestFormDefinition";

    public static final Class<TestFormDefinition> __ENTITY_CLASS = TestFormDefinition.class;

    /**
     * The same factory and getter instances are handed out by getCursorFactory and getIdGetter.
     */
    public static final CursorFactory<TestFormDefinition> __CURSOR_FACTORY = new TestFormDefinitionCursor.Factory();
    static final TestFormDefinitionIdGetter __ID_GETTER = new TestFormDefinitionIdGetter();

    /**
     * Has to be declared before the Property fields: statics initialise top to bottom, and each
     * Property is given this instance.
     */
    public static final TestFormDefinition_ __INSTANCE = new TestFormDefinition_();

    /**
     * Flagged as the id property by the extra true argument, with index 0 and property id 1.
     */
    public static final Property<TestFormDefinition> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * The second number is the position in __ALL_PROPERTIES and the third is the id put sends;
     * username is at position 1 with id 2.
     */
    public static final Property<TestFormDefinition> username = new Property<>(__INSTANCE, 1, 2, String.class, "username");
    public static final Property<TestFormDefinition> formId = new Property<>(__INSTANCE, 2, 3, String.class, "formId");
    public static final Property<TestFormDefinition> formVersion = new Property<>(__INSTANCE, 3, 4, String.class, "formVersion");
    public static final Property<TestFormDefinition> formName = new Property<>(__INSTANCE, 4, 5, String.class, "formName");
    public static final Property<TestFormDefinition> checksum = new Property<>(__INSTANCE, 5, 6, String.class, "checksum");
    public static final Property<TestFormDefinition> formMap = new Property<>(__INSTANCE, 6, 7, String.class, "formMap");
    public static final Property<TestFormDefinition> filePath = new Property<>(__INSTANCE, 7, 8, String.class, "filePath");
    public static final Property<TestFormDefinition> fileChecksum = new Property<>(__INSTANCE, 8, 9, String.class, "fileChecksum");
    /**
     * Held on the entity as a Date and stored by the cursor as epoch milliseconds.
     */
    public static final Property<TestFormDefinition> downloadedDate = new Property<>(__INSTANCE, 9, 10, Date.class, "downloadedDate");

    /**
     * Follows the ordinals above, so each new property needs both a constant and an entry here.
     */
    @SuppressWarnings("unchecked")
    public static final Property<TestFormDefinition>[] __ALL_PROPERTIES = new Property[]{
            id,
            username,
            formId,
            formVersion,
            formName,
            checksum,
            formMap,
            filePath,
            fileChecksum,
            downloadedDate
    };

    public static final Property<TestFormDefinition> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        // Literal equal to __ENTITY_NAME and __DB_NAME; keep all three the same.
        return "TestFormDefinition";
    }

    @Override
    public Class<TestFormDefinition> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<TestFormDefinition>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<TestFormDefinition> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<TestFormDefinition> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<TestFormDefinition> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // Literal copy of __ENTITY_ID.
        return 47;
    }

    /**
     * Reads the public id field; TestFormDefinitionCursor.getId relies on it.
     */
    static final class TestFormDefinitionIdGetter implements IdGetter<TestFormDefinition> {
        @Override
        public long getId(TestFormDefinition object) {
            return object.id;
        }
    }
}
