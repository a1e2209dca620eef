/*
 * Describes the TestCollectedData entity to ObjectBox: its database and entity names, entity id,
 * the id and value properties with their types, the id getter and the factory that builds
 * TestCollectedDataCursor. The Property constants serve as query handles and as the source of the
 * property ids that TestCollectedDataCursor caches in its own static fields. All state is static
 * and is created once, in declaration order, when the class loads.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "TestCollectedData". Can be used for QueryBuilder and for referencing DB names.
 */
public final class TestCollectedData_ implements EntityInfo<TestCollectedData> {

    public static final String __DB_NAME = "TestCollectedData";

    /**
     * getEntityId returns the literal 46 rather than this constant, so the two must be changed
     * together.
     */
    public static final int __ENTITY_ID = 46;

    public static final String __ENTITY_NAME = "TestCollectedData";

    public static final Class<TestCollectedData> __ENTITY_CLASS = TestCollectedData.class;

    /**
     * Single factory and id getter instances, shared by every cursor and by getCursorFactory and
     * getIdGetter.
     */
    public static final CursorFactory<TestCollectedData> __CURSOR_FACTORY = new TestCollectedDataCursor.Factory();
    static final TestCollectedDataIdGetter __ID_GETTER = new TestCollectedDataIdGetter();

    /**
     * Must stay above the Property fields, because static fields initialise in textual order and
     * each Property below receives this instance; declared after them, it would still be null when
     * they are built.
     */
    public static final TestCollectedData_ __INSTANCE = new TestCollectedData_();

    /**
     * The extra true argument marks this as the id property; its second argument 0 is its index in
     * __ALL_PROPERTIES, and its third, 1, is its property id.
     */
    public static final Property<TestCollectedData> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * In each property the second number is its position in __ALL_PROPERTIES and the third is the
     * id that put sends to the store; uuid sits at position 1 with id 2.
     */
    public static final Property<TestCollectedData> uuid = new Property<>(__INSTANCE, 1, 2, String.class, "uuid");
    public static final Property<TestCollectedData> username = new Property<>(__INSTANCE, 2, 3, String.class, "username");
    public static final Property<TestCollectedData> formId = new Property<>(__INSTANCE, 3, 4, String.class, "formId");
    public static final Property<TestCollectedData> formVersion = new Property<>(__INSTANCE, 4, 5, String.class, "formVersion");
    public static final Property<TestCollectedData> formName = new Property<>(__INSTANCE, 5, 6, String.class, "formName");
    public static final Property<TestCollectedData> memberCode = new Property<>(__INSTANCE, 6, 7, String.class, "memberCode");
    public static final Property<TestCollectedData> householdCode = new Property<>(__INSTANCE, 7, 8, String.class, "householdCode");
    public static final Property<TestCollectedData> status = new Property<>(__INSTANCE, 8, 9, String.class, "status");
    public static final Property<TestCollectedData> formFilename = new Property<>(__INSTANCE, 9, 10, String.class, "formFilename");
    /**
     * Date properties hold java.util.Date on the entity, and TestCollectedDataCursor stores them
     * as epoch milliseconds.
     */
    public static final Property<TestCollectedData> createdDate = new Property<>(__INSTANCE, 10, 11, Date.class, "createdDate");
    public static final Property<TestCollectedData> completedDate = new Property<>(__INSTANCE, 11, 12, Date.class, "completedDate");
    public static final Property<TestCollectedData> sentDate = new Property<>(__INSTANCE, 12, 13, Date.class, "sentDate");
    public static final Property<TestCollectedData> sendError = new Property<>(__INSTANCE, 13, 14, String.class, "sendError");

    /**
     * Lists the properties in ordinal order, so a new property needs both its own constant and an
     * entry here.
     */
    @SuppressWarnings("unchecked")
    public static final Property<TestCollectedData>[] __ALL_PROPERTIES = new Property[]{
            id,
            uuid,
            username,
            formId,
            formVersion,
            formName,
            memberCode,
            householdCode,
            status,
            formFilename,
            createdDate,
            completedDate,
            sentDate,
            sendError
    };

    /**
     * Alias of id that getIdProperty returns.
     */
    public static final Property<TestCollectedData> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        // Returns a literal equal to __ENTITY_NAME and __DB_NAME, so all three must be kept the
        // same.
        return "TestCollectedData";
    }

    @Override
    public Class<TestCollectedData> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<TestCollectedData>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<TestCollectedData> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<TestCollectedData> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<TestCollectedData> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 46;
    }

    /**
     * Reads the public id field directly; TestCollectedDataCursor.getId goes through this getter.
     */
    static final class TestCollectedDataIdGetter implements IdGetter<TestCollectedData> {
        @Override
        public long getId(TestCollectedData object) {
            return object.id;
        }
    }
}
