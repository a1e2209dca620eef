/*
 * Describes how CoreFormDraft objects map to ObjectBox storage. Each static Property pairs a Java
 * field with two numbers: its ordinal, which is its index in __ALL_PROPERTIES, and its schema
 * property id. The EntityInfo methods hand these out, together with entity id 40, a shared cursor
 * factory and an id getter. Query code builds conditions from these Property constants, while
 * cursors made by __CURSOR_FACTORY do the reads and writes.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "CoreFormDraft". Can be used for QueryBuilder and for referencing DB names.
 */
public final class CoreFormDraft_ implements EntityInfo<CoreFormDraft> {

    // Leave INSTANCE first to prevent NPE
    public static final CoreFormDraft_ __INSTANCE = new CoreFormDraft_();

    /**
     * The second argument is the ordinal, which must match this property's index in
     * __ALL_PROPERTIES, and the third is the schema property id. The trailing true marks this as
     * the id property, and "id" is its database name.
     */
    public static final Property<CoreFormDraft> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<CoreFormDraft> visitId = new Property<>(__INSTANCE, 1, 2, long.class, "visitId");

    public static final Property<CoreFormDraft> visitCode = new Property<>(__INSTANCE, 2, 3, String.class, "visitCode");

    public static final Property<CoreFormDraft> householdCode = new Property<>(__INSTANCE, 3, 4, String.class, "householdCode");

    public static final Property<CoreFormDraft> formId = new Property<>(__INSTANCE, 4, 5, String.class, "formId");

    public static final Property<CoreFormDraft> subjectCode = new Property<>(__INSTANCE, 5, 6, String.class, "subjectCode");

    public static final Property<CoreFormDraft> subjectName = new Property<>(__INSTANCE, 6, 7, String.class, "subjectName");

    public static final Property<CoreFormDraft> formFilename = new Property<>(__INSTANCE, 7, 8, String.class, "formFilename");

    public static final Property<CoreFormDraft> formVersion = new Property<>(__INSTANCE, 8, 9, String.class, "formVersion");

    public static final Property<CoreFormDraft> state = new Property<>(__INSTANCE, 9, 10, String.class, "state");

    public static final Property<CoreFormDraft> page = new Property<>(__INSTANCE, 10, 11, int.class, "page");

    /**
     * Ordinal and id differ here: startedBy sits at ordinal 11 but has property id 14, while
     * createdDate and updatedDate keep ids 12 and 13. Code that writes fields must therefore use
     * .id, not the position.
     */
    public static final Property<CoreFormDraft> startedBy = new Property<>(__INSTANCE, 11, 14, String.class, "startedBy");

    public static final Property<CoreFormDraft> createdDate = new Property<>(__INSTANCE, 12, 12, Date.class, "createdDate");

    public static final Property<CoreFormDraft> updatedDate = new Property<>(__INSTANCE, 13, 13, Date.class, "updatedDate");

    /**
     * Entry i must be the property whose ordinal is i, running from id at 0 to updatedDate at 13.
     */
    @SuppressWarnings("unchecked")
    public static final Property<CoreFormDraft>[] __ALL_PROPERTIES = new Property[]{
            id,
            visitId,
            visitCode,
            householdCode,
            formId,
            subjectCode,
            subjectName,
            formFilename,
            formVersion,
            state,
            page,
            startedBy,
            createdDate,
            updatedDate
    };

    public static final Property<CoreFormDraft> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return "CoreFormDraft";
    }

    @Override
    public Class<CoreFormDraft> getEntityClass() {
        // __ENTITY_CLASS is declared further down, which does not matter because it is read at
        // call time, after class initialization.
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        // Must stay equal to __ENTITY_ID below, since both report this entity's model id.
        return 40;
    }

    @Override
    public String getDbName() {
        return "CoreFormDraft";
    }
    
    @Override
    public Property<CoreFormDraft>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<CoreFormDraft> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<CoreFormDraft> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<CoreFormDraft> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    public static final Class<CoreFormDraft> __ENTITY_CLASS = CoreFormDraft.class;

    public static final String __DB_NAME = "CoreFormDraft";

    public static final int __ENTITY_ID = 40;

    public static final String __ENTITY_NAME = "CoreFormDraft";

    public static final CursorFactory<CoreFormDraft> __CURSOR_FACTORY = new CoreFormDraftCursor.Factory();

    /**
     * Package-private rather than public; cursors in this package reuse the getter through this
     * field, as CoreFormExtensionCursor and DatasetCursor do for their own entities.
     */
    static final CoreFormDraftIdGetter __ID_GETTER = new CoreFormDraftIdGetter();

    static final class CoreFormDraftIdGetter implements IdGetter<CoreFormDraft> {
        @Override
        public long getId(CoreFormDraft object) {
            // Reads the public field directly, so an object never stored reports 0, which
            // ObjectBox treats as "not yet assigned".
            return object.id;
        }
    }
}
