/*
 * Describes the SyncReport entity to ObjectBox: its names, its entity id and five properties with
 * their ordinals, ids, types and converters. It also provides the id getter and the cursor factory
 * the store uses to read ids and create SyncReportCursor instances. The cursor reads its property
 * ids and id getter from here.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.SyncEntityConverter;
import org.zendazo.hds.explorer.model.converters.SyncStatusConverter;
import org.zendazo.hds.explorer.model.enums.SyncEntity;
import org.zendazo.hds.explorer.model.enums.SyncStatus;

public final class SyncReport_ implements EntityInfo<SyncReport> {

    public static final String __DB_NAME = "SyncReport";

    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "SyncReport";

    public static final Class<SyncReport> __ENTITY_CLASS = SyncReport.class;

    /**
     * Must come before the property fields, which take it as their first argument, because static
     * initialization runs in textual order.
     */
    public static final SyncReport_ __INSTANCE = new SyncReport_();

    public static final Property<SyncReport> id =
            new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Stored as an int: SyncEntityConverter maps the SyncEntity enum to an int, which
     * SyncReportCursor writes. The last argument is the Java-side type.
     */
    public static final Property<SyncReport> reportId =
            new Property<>(__INSTANCE, 1, 2, int.class, "reportId", false,
                    "reportId", SyncEntityConverter.class, SyncEntity.class);

    public static final Property<SyncReport> date =
            new Property<>(__INSTANCE, 2, 3, Date.class, "date");

    /**
     * Same pattern as reportId, with SyncStatusConverter and the SyncStatus enum.
     */
    public static final Property<SyncReport> status =
            new Property<>(__INSTANCE, 3, 4, int.class, "status", false,
                    "status", SyncStatusConverter.class, SyncStatus.class);

    public static final Property<SyncReport> description =
            new Property<>(__INSTANCE, 4, 5, String.class, "description");

    /**
     * Ordinals 0 to 4 in order. A new property needs an entry here and a slot in
     * SyncReportCursor.put.
     */
    @SuppressWarnings("unchecked")
    public static final Property<SyncReport>[] __ALL_PROPERTIES = new Property[]{
            id,
            reportId,
            date,
            status,
            description
    };

    public static final Property<SyncReport> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return "SyncReport";
    }

    @Override
    public Class<SyncReport> getEntityClass() {
        return SyncReport.class;
    }

    @Override
    public String getDbName() {
        return "SyncReport";
    }

    /**
     * Matches __ENTITY_ID, and the two must be kept equal.
     */
    @Override
    public int getEntityId() {
        return 2;
    }

    @Override
    public Property<SyncReport>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<SyncReport> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<SyncReport> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<SyncReport> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class SyncReportIdGetter implements IdGetter<SyncReport> {
        @Override
        public long getId(SyncReport object) {
            return object.id;
        }
    }

    /**
     * Assigned during class initialization, before the getters can be reached from outside.
     */
    @Internal
    public static final CursorFactory<SyncReport> __CURSOR_FACTORY = new SyncReportCursor.Factory();

    @Internal
    static final SyncReportIdGetter __ID_GETTER = new SyncReportIdGetter();

}
