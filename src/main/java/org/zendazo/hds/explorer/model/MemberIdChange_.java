/*
 * Describes the stored MemberIdChange entity to ObjectBox: its name, its numeric entity id, its
 * eleven Property descriptors with their ordinals and property ids, and the hooks the store uses
 * to read an object's id and to open cursors. Every member hangs off the single __INSTANCE, which
 * the store reaches through the EntityInfo getters. The static fields are also public, so queries
 * can name properties directly.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "MemberIdChange". Can be used for QueryBuilder and for referencing DB names.
 */
public final class MemberIdChange_ implements EntityInfo<MemberIdChange> {

    public static final String __DB_NAME = "MemberIdChange";
    /**
     * Entity id 41; getEntityId returns the same literal, so the two values must change together.
     */
    public static final int __ENTITY_ID = 41;
    public static final String __ENTITY_NAME = "MemberIdChange";

    /**
     * Must stay above the Property fields. Static initializers run top to bottom, so each Property
     * below receives this instance rather than null.
     */
    public static final MemberIdChange_ __INSTANCE = new MemberIdChange_();

    /**
     * Arguments are entity, ordinal, property id, type and name, plus an id flag and DB name for
     * id only. Every property here has a property id equal to its ordinal plus one, and only id
     * sets the id flag.
     */
    public static final Property<MemberIdChange> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<MemberIdChange> oldCode = new Property<>(__INSTANCE, 1, 2, String.class, "oldCode");
    public static final Property<MemberIdChange> newCode = new Property<>(__INSTANCE, 2, 3, String.class, "newCode");
    public static final Property<MemberIdChange> memberName = new Property<>(__INSTANCE, 3, 4, String.class, "memberName");
    public static final Property<MemberIdChange> takenBy = new Property<>(__INSTANCE, 4, 5, String.class, "takenBy");
    public static final Property<MemberIdChange> collectedId = new Property<>(__INSTANCE, 5, 6, String.class, "collectedId");
    /**
     * changedDate is held as a java.util.Date and filesPending as a primitive boolean; every other
     * non-id property is a String.
     */
    public static final Property<MemberIdChange> changedDate = new Property<>(__INSTANCE, 6, 7, Date.class, "changedDate");
    public static final Property<MemberIdChange> replacements = new Property<>(__INSTANCE, 7, 8, String.class, "replacements");
    public static final Property<MemberIdChange> files = new Property<>(__INSTANCE, 8, 9, String.class, "files");
    public static final Property<MemberIdChange> filesPending = new Property<>(__INSTANCE, 9, 10, boolean.class, "filesPending");
    public static final Property<MemberIdChange> acceptedUnderOldCode = new Property<>(__INSTANCE, 10, 11, String.class, "acceptedUnderOldCode");

    /**
     * Order must match the ordinals above, so index 0 is id and index 10 is acceptedUnderOldCode.
     */
    public static final Property<MemberIdChange>[] __ALL_PROPERTIES = new Property[]{
            id,
            oldCode,
            newCode,
            memberName,
            takenBy,
            collectedId,
            changedDate,
            replacements,
            files,
            filesPending,
            acceptedUnderOldCode
    };
    public static final Property<MemberIdChange> __ID_PROPERTY = id;
    public static final Class<MemberIdChange> __ENTITY_CLASS = MemberIdChange.class;
    public static final CursorFactory<MemberIdChange> __CURSOR_FACTORY = new MemberIdChangeCursor.Factory();
    static final MemberIdChangeIdGetter __ID_GETTER = new MemberIdChangeIdGetter();

    static final class MemberIdChangeIdGetter implements IdGetter<MemberIdChange> {
        @Override
        public long getId(MemberIdChange object) {
            return object.id;
        }
    }

    @Override
    public String getEntityName() {
        return "MemberIdChange";
    }

    @Override
    public Class<MemberIdChange> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return "MemberIdChange";
    }

    @Override
    public Property<MemberIdChange>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MemberIdChange> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MemberIdChange> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<MemberIdChange> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 41;
    }
}
