/*
 * Describes the MemberEnumerationDraft entity to ObjectBox: its name, entity id 39, a Property for
 * each field, which one is the key, how to read the id and how to create a cursor. The interface
 * methods simply return these static constants. MemberEnumerationDraftCursor reads its property
 * ids and id getter from here.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.annotation.apihint.Internal;

import java.util.Date;

public final class MemberEnumerationDraft_ implements EntityInfo<MemberEnumerationDraft> {

public static final String __DB_NAME = "MemberEnumerationDraft";

public static final int __ENTITY_ID = 39;

public static final String __ENTITY_NAME = "MemberEnumerationDraft";

public static final Class<MemberEnumerationDraft> __ENTITY_CLASS = MemberEnumerationDraft.class;

public static final io.objectbox.internal.CursorFactory<MemberEnumerationDraft> __CURSOR_FACTORY = new MemberEnumerationDraftCursor.Factory();
@Internal
static final MemberEnumerationDraftIdGetter __ID_GETTER = new MemberEnumerationDraftIdGetter();

/**
 * Declared before the Property constants because each of them is built with __INSTANCE; Java runs
 * static initializers in order, so moving this below them would hand them null.
 */
public final static MemberEnumerationDraft_ __INSTANCE = new MemberEnumerationDraft_();

/**
 * Arguments are entity, ordinal, property id, type and name; true marks this long as the id
 * property, with "id" as its database name.
 */
public final static io.objectbox.Property<MemberEnumerationDraft> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

public final static io.objectbox.Property<MemberEnumerationDraft> visitId = new io.objectbox.Property<>(__INSTANCE, 1, 2, long.class, "visitId");

public final static io.objectbox.Property<MemberEnumerationDraft> visitCode = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "visitCode");

public final static io.objectbox.Property<MemberEnumerationDraft> householdCode = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "householdCode");

public final static io.objectbox.Property<MemberEnumerationDraft> formFilename = new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "formFilename");

/**
 * Ordinal and id differ here: formVersion has ordinal 5 but property id 8, and createdDate and
 * updatedDate have ids 6 and 7. The cursor writes by id, while the array below follows ordinal.
 */
public final static io.objectbox.Property<MemberEnumerationDraft> formVersion = new io.objectbox.Property<>(__INSTANCE, 5, 8, String.class, "formVersion");

public final static io.objectbox.Property<MemberEnumerationDraft> startedBy = new io.objectbox.Property<>(__INSTANCE, 6, 9, String.class, "startedBy");

public final static io.objectbox.Property<MemberEnumerationDraft> createdDate = new io.objectbox.Property<>(__INSTANCE, 7, 6, Date.class, "createdDate");

public final static io.objectbox.Property<MemberEnumerationDraft> updatedDate = new io.objectbox.Property<>(__INSTANCE, 8, 7, Date.class, "updatedDate");

/**
 * Lists every property in ordinal order, 0 through 8.
 */
@SuppressWarnings("unchecked")
public final static io.objectbox.Property<MemberEnumerationDraft>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
    id,
    visitId,
    visitCode,
    householdCode,
    formFilename,
    formVersion,
    startedBy,
    createdDate,
    updatedDate
};

public final static io.objectbox.Property<MemberEnumerationDraft> __ID_PROPERTY = id;

@Override
public String getEntityName() { return __ENTITY_NAME; }

@Override
public Class<MemberEnumerationDraft> getEntityClass() { return __ENTITY_CLASS; }

@Override
public String getDbName() { return __DB_NAME; }

@Override
public io.objectbox.Property<MemberEnumerationDraft>[] getAllProperties() { return __ALL_PROPERTIES; }

@Override
public io.objectbox.Property<MemberEnumerationDraft> getIdProperty() { return __ID_PROPERTY; }

@Override
public io.objectbox.internal.IdGetter<MemberEnumerationDraft> getIdGetter() { return __ID_GETTER; }

@Override
public io.objectbox.internal.CursorFactory<MemberEnumerationDraft> getCursorFactory() { return __CURSOR_FACTORY; }

@Override
public int getEntityId() { return __ENTITY_ID; }

/**
 * Reads the key directly from the public id field.
 */
@Internal
static final class MemberEnumerationDraftIdGetter implements io.objectbox.internal.IdGetter<MemberEnumerationDraft> {

    @Override
    public long getId(MemberEnumerationDraft object) {
        return object.id;
    }
}

}
