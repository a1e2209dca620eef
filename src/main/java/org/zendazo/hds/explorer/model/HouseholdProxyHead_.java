/*
 * Describes HouseholdProxyHead to the ObjectBox store: its names, entity id, one Property per
 * field, the id getter and the cursor factory. Each EntityInfo getter returns one of these static
 * fields unchanged, and queries build their conditions from the Property fields. Each Property
 * records the field's ordinal, its property id, its type and names. Enum fields also record their
 * converter and enum class. Here every property id is the ordinal plus one, from id (0, 1) to
 * recentlyCreatedUri (13, 14).
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ProxyHeadChangeReasonConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadRoleConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadTypeConverter;
import org.zendazo.hds.explorer.model.enums.ProxyHeadChangeReason;
import org.zendazo.hds.explorer.model.enums.ProxyHeadRole;
import org.zendazo.hds.explorer.model.enums.ProxyHeadType;

/**
 * Metadata the store uses for HouseholdProxyHead: names, properties, id access and the cursor
 * factory. Ids and uids must match those of HouseholdProxyHead in MyObjectBox.getModel().
 */
public final class HouseholdProxyHead_ implements EntityInfo<HouseholdProxyHead> {

    public static final String __DB_NAME = "HouseholdProxyHead";
    public static final int __ENTITY_ID = 36;
    public static final String __ENTITY_NAME = "HouseholdProxyHead";
    public static final Class<HouseholdProxyHead> __ENTITY_CLASS = HouseholdProxyHead.class;
    /**
     * The store creates a HouseholdProxyHeadCursor through this factory each time it needs to
     * write or read these records.
     */
    public static final CursorFactory<HouseholdProxyHead> __CURSOR_FACTORY = new HouseholdProxyHeadCursor.Factory();
    static final HouseholdProxyHeadIdGetter __ID_GETTER = new HouseholdProxyHeadIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final HouseholdProxyHead_ __INSTANCE = new HouseholdProxyHead_();

    /**
     * Arguments in order: ordinal 0, property id 1, Java type, field name, true to mark it as the
     * id property, and the stored name.
     */
    public static final Property<HouseholdProxyHead> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<HouseholdProxyHead> visitCode = new Property<>(__INSTANCE, 1, 2, String.class, "visitCode");

    public static final Property<HouseholdProxyHead> householdCode = new Property<>(__INSTANCE, 2, 3, String.class, "householdCode");

    /**
     * Declared as String because the store holds the converter's output. The last two arguments
     * name the converter and the enum it maps, so query values can be converted the same way.
     */
    public static final Property<HouseholdProxyHead> proxyHeadType = new Property<>(__INSTANCE, 3, 4, String.class, "proxyHeadType", false, "proxyHeadType", ProxyHeadTypeConverter.class, ProxyHeadType.class);

    public static final Property<HouseholdProxyHead> proxyHeadCode = new Property<>(__INSTANCE, 4, 5, String.class, "proxyHeadCode");

    public static final Property<HouseholdProxyHead> proxyHeadName = new Property<>(__INSTANCE, 5, 6, String.class, "proxyHeadName");

    public static final Property<HouseholdProxyHead> proxyHeadRole = new Property<>(__INSTANCE, 6, 7, String.class, "proxyHeadRole", false, "proxyHeadRole", ProxyHeadRoleConverter.class, ProxyHeadRole.class);

    /**
     * The two Date properties back the indexed startDate and endDate fields of HouseholdProxyHead.
     */
    public static final Property<HouseholdProxyHead> startDate = new Property<>(__INSTANCE, 7, 8, Date.class, "startDate");

    public static final Property<HouseholdProxyHead> endDate = new Property<>(__INSTANCE, 8, 9, Date.class, "endDate");

    public static final Property<HouseholdProxyHead> reason = new Property<>(__INSTANCE, 9, 10, String.class, "reason", false, "reason", ProxyHeadChangeReasonConverter.class, ProxyHeadChangeReason.class);

    public static final Property<HouseholdProxyHead> reasonOther = new Property<>(__INSTANCE, 10, 11, String.class, "reasonOther");

    public static final Property<HouseholdProxyHead> collectedId = new Property<>(__INSTANCE, 11, 12, String.class, "collectedId");

    public static final Property<HouseholdProxyHead> recentlyCreated = new Property<>(__INSTANCE, 12, 13, boolean.class, "recentlyCreated");

    public static final Property<HouseholdProxyHead> recentlyCreatedUri = new Property<>(__INSTANCE, 13, 14, String.class, "recentlyCreatedUri");

    /**
     * Java cannot create an array of a generic type, so a raw Property array is built and the
     * unchecked warning is suppressed. Each element sits at the index equal to its ordinal, 0
     * through 13.
     */
    @SuppressWarnings("unchecked")
    public static final Property<HouseholdProxyHead>[] __ALL_PROPERTIES = new Property[]{
        id,
        visitCode,
        householdCode,
        proxyHeadType,
        proxyHeadCode,
        proxyHeadName,
        proxyHeadRole,
        startDate,
        endDate,
        reason,
        reasonOther,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri
    };

    /**
     * The same object as id, so getIdProperty and __ALL_PROPERTIES[0] refer to one instance.
     */
    public static final Property<HouseholdProxyHead> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<HouseholdProxyHead> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<HouseholdProxyHead>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<HouseholdProxyHead> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<HouseholdProxyHead> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<HouseholdProxyHead> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // Returns 36, the value that identifies this entity among the types in the model.
        return __ENTITY_ID;
    }

    /** Reads the public id field; HouseholdProxyHeadCursor gets an entity's id through it. */
    static final class HouseholdProxyHeadIdGetter implements IdGetter<HouseholdProxyHead> {
        /**
         * Returns whatever the object holds, which is 0 for an object never put and not otherwise
         * given an id.
         */
        @Override
        public long getId(HouseholdProxyHead object) {
            return object.id;
        }
    }
}
