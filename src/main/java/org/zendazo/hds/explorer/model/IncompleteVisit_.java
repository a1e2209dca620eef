/*
 * Describes the IncompleteVisit entity to the ObjectBox store. One shared instance exposes its
 * names, entity id 25, eight Property constants, the id getter and the factory for
 * IncompleteVisitCursor. The cursor reads each Property's model id from here when writing, so
 * changing those ids changes which stored column a field lands in.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import org.zendazo.hds.explorer.model.converters.IncompleteVisitReasonConverter;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;

public final class IncompleteVisit_ implements EntityInfo<IncompleteVisit> {

    public static final String __DB_NAME = "IncompleteVisit";

    /**
     * getEntityId returns the literal 25 instead of this constant, so both must change together.
     */
    public static final int __ENTITY_ID = 25;

    public static final String __ENTITY_NAME = "IncompleteVisit";

    public static final Class<IncompleteVisit> __ENTITY_CLASS = IncompleteVisit.class;

    public static final CursorFactory<IncompleteVisit> __CURSOR_FACTORY = new IncompleteVisitCursor.Factory();

    /**
     * Package-private so that IncompleteVisitCursor can take this same instance as its ID_GETTER.
     */
    static final IncompleteVisitIdGetter __ID_GETTER = new IncompleteVisitIdGetter();

    /**
     * Must stay above the Property fields, which pass __INSTANCE to their constructors during
     * static initialization; if declared later, they would receive null.
     */
    public final static IncompleteVisit_ __INSTANCE = new IncompleteVisit_();

    public static final io.objectbox.Property<IncompleteVisit> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1 but model id 9. The cursor writes with the id, while the ordinal must equal the
     * index in __ALL_PROPERTIES.
     */
    public static final io.objectbox.Property<IncompleteVisit> visitCode = new io.objectbox.Property<>(__INSTANCE, 1, 9, String.class, "visitCode");

    public static final io.objectbox.Property<IncompleteVisit> memberCode = new io.objectbox.Property<>(__INSTANCE, 2, 10, String.class, "memberCode");

    /**
     * Stored as a String; IncompleteVisitReasonConverter maps IncompleteVisitReason values to and
     * from it, matching the reasonConverter the cursor applies in put.
     */
    public static final io.objectbox.Property<IncompleteVisit> reason = new io.objectbox.Property<>(__INSTANCE, 3, 2, String.class, "reason", false, "reason", IncompleteVisitReasonConverter.class, IncompleteVisitReason.class);

    public static final io.objectbox.Property<IncompleteVisit> reasonOther = new io.objectbox.Property<>(__INSTANCE, 4, 3, String.class, "reasonOther");

    public static final io.objectbox.Property<IncompleteVisit> collectedId = new io.objectbox.Property<>(__INSTANCE, 5, 8, String.class, "collectedId");

    public static final io.objectbox.Property<IncompleteVisit> recentlyCreated = new io.objectbox.Property<>(__INSTANCE, 6, 4, boolean.class, "recentlyCreated");

    public static final io.objectbox.Property<IncompleteVisit> recentlyCreatedUri = new io.objectbox.Property<>(__INSTANCE, 7, 5, String.class, "recentlyCreatedUri");

    /**
     * Order must follow the ordinals, from id at 0 through recentlyCreatedUri at 7. The raw array
     * creation is why unchecked warnings are suppressed.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<IncompleteVisit>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            visitCode,
            memberCode,
            reason,
            reasonOther,
            collectedId,
            recentlyCreated,
            recentlyCreatedUri
    };

    public static final io.objectbox.Property<IncompleteVisit> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<IncompleteVisit> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Property<IncompleteVisit>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<IncompleteVisit> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<IncompleteVisit> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<IncompleteVisit> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 25;
    }

    /**
     * Reads the field directly, so IncompleteVisit.id must be visible in this package; the
     * cursor's getId goes through this method.
     */
    static final class IncompleteVisitIdGetter implements IdGetter<IncompleteVisit> {
        @Override
        public long getId(IncompleteVisit object) {
            return object.id;
        }
    }
}
