/*
 * Describes the Household entity to the ObjectBox store. One shared instance exposes the entity's
 * names, its numeric id, one Property per persisted field, the id getter and the factory that
 * opens a HouseholdCursor. The Property constants serve the store's field mapping and queries
 * against Household fields. __ALL_PROPERTIES lists them in ordinal order, and each EntityInfo
 * getter returns a static constant. Enum and set fields are declared as String columns, each
 * paired with a converter class.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;
import java.util.Set;

import org.zendazo.hds.explorer.model.converters.HouseholdInstitutionTypeConverter;
import org.zendazo.hds.explorer.model.converters.HouseholdStatusConverter;
import org.zendazo.hds.explorer.model.converters.HouseholdTypeConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadRoleConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadTypeConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;
import org.zendazo.hds.explorer.model.enums.HouseholdInstitutionType;
import org.zendazo.hds.explorer.model.enums.HouseholdStatus;
import org.zendazo.hds.explorer.model.enums.HouseholdType;
import org.zendazo.hds.explorer.model.enums.ProxyHeadRole;
import org.zendazo.hds.explorer.model.enums.ProxyHeadType;

public final class Household_ implements EntityInfo<Household> {

    /**
     * Name of the entity as stored in the database. getDbName returns it, and here it equals
     * __ENTITY_NAME.
     */
    public static final String __DB_NAME = "Household";

    /**
     * Model id of the entity. getEntityId returns the literal 11 rather than this constant, so any
     * change here must also be made there.
     */
    public static final int __ENTITY_ID = 11;

    public static final String __ENTITY_NAME = "Household";

    public static final Class<Household> __ENTITY_CLASS = Household.class;

    /**
     * The store calls this factory to open a HouseholdCursor for a transaction; that cursor does
     * the field-by-field writes.
     */
    public static final CursorFactory<Household> __CURSOR_FACTORY = new HouseholdCursor.Factory();

    /**
     * Package-private, so other code in this package, such as the cursor, can share this single
     * getter.
     */
    static final HouseholdIdGetter __ID_GETTER = new HouseholdIdGetter();

    /**
     * Must stay above the Property fields. Each Property receives __INSTANCE in its constructor,
     * and static initializers run top to bottom, so moving this line below them would give every
     * Property a null entity.
     */
    public final static Household_ __INSTANCE = new Household_();

    /**
     * In each Property the second argument is its ordinal, which matches its index in
     * __ALL_PROPERTIES (id is 0, modules is 34). The third is the model property id that cursors
     * write with, and it need not follow that order: prefixCode is ordinal 1 but id 33. The true
     * flag marks id as the entity's id property.
     */
    public static final io.objectbox.Property<Household> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<Household> prefixCode = new io.objectbox.Property<>(__INSTANCE, 1, 33, String.class, "prefixCode");

    public static final io.objectbox.Property<Household> code = new io.objectbox.Property<>(__INSTANCE, 2, 2, String.class, "code");

    public static final io.objectbox.Property<Household> region = new io.objectbox.Property<>(__INSTANCE, 3, 3, String.class, "region");

    public static final io.objectbox.Property<Household> location = new io.objectbox.Property<>(__INSTANCE, 4, 42, String.class, "location");

    /**
     * Stored as a String column; HouseholdTypeConverter translates between HouseholdType values
     * and that string on read and write. institutionType, proxyHeadType, proxyHeadRole and status
     * follow the same pattern with their own converters.
     */
    public static final io.objectbox.Property<Household> type = new io.objectbox.Property<>(__INSTANCE, 5, 34, String.class, "type", false, "type", HouseholdTypeConverter.class, HouseholdType.class);

    public static final io.objectbox.Property<Household> institutionType = new io.objectbox.Property<>(__INSTANCE, 6, 35, String.class, "institutionType", false, "institutionType", HouseholdInstitutionTypeConverter.class, HouseholdInstitutionType.class);

    public static final io.objectbox.Property<Household> institutionTypeOther = new io.objectbox.Property<>(__INSTANCE, 7, 36, String.class, "institutionTypeOther");

    public static final io.objectbox.Property<Household> name = new io.objectbox.Property<>(__INSTANCE, 8, 4, String.class, "name");

    public static final io.objectbox.Property<Household> headCode = new io.objectbox.Property<>(__INSTANCE, 9, 5, String.class, "headCode");

    public static final io.objectbox.Property<Household> headName = new io.objectbox.Property<>(__INSTANCE, 10, 6, String.class, "headName");

    public static final io.objectbox.Property<Household> proxyHeadType = new io.objectbox.Property<>(__INSTANCE, 11, 40, String.class, "proxyHeadType", false, "proxyHeadType", ProxyHeadTypeConverter.class, ProxyHeadType.class);

    public static final io.objectbox.Property<Household> proxyHeadCode = new io.objectbox.Property<>(__INSTANCE, 12, 37, String.class, "proxyHeadCode");

    public static final io.objectbox.Property<Household> proxyHeadName = new io.objectbox.Property<>(__INSTANCE, 13, 38, String.class, "proxyHeadName");

    public static final io.objectbox.Property<Household> proxyHeadRole = new io.objectbox.Property<>(__INSTANCE, 14, 39, String.class, "proxyHeadRole", false, "proxyHeadRole", ProxyHeadRoleConverter.class, ProxyHeadRole.class);

    /**
     * The eight hierarchy fields are plain string columns with consecutive model ids 8 to 15 and
     * ordinals 15 to 22.
     */
    public static final io.objectbox.Property<Household> hierarchy1 = new io.objectbox.Property<>(__INSTANCE, 15, 8, String.class, "hierarchy1");

    public static final io.objectbox.Property<Household> hierarchy2 = new io.objectbox.Property<>(__INSTANCE, 16, 9, String.class, "hierarchy2");

    public static final io.objectbox.Property<Household> hierarchy3 = new io.objectbox.Property<>(__INSTANCE, 17, 10, String.class, "hierarchy3");

    public static final io.objectbox.Property<Household> hierarchy4 = new io.objectbox.Property<>(__INSTANCE, 18, 11, String.class, "hierarchy4");

    public static final io.objectbox.Property<Household> hierarchy5 = new io.objectbox.Property<>(__INSTANCE, 19, 12, String.class, "hierarchy5");

    public static final io.objectbox.Property<Household> hierarchy6 = new io.objectbox.Property<>(__INSTANCE, 20, 13, String.class, "hierarchy6");

    public static final io.objectbox.Property<Household> hierarchy7 = new io.objectbox.Property<>(__INSTANCE, 21, 14, String.class, "hierarchy7");

    public static final io.objectbox.Property<Household> hierarchy8 = new io.objectbox.Property<>(__INSTANCE, 22, 15, String.class, "hierarchy8");

    public static final io.objectbox.Property<Household> residence = new io.objectbox.Property<>(__INSTANCE, 23, 41, String.class, "residence");

    public static final io.objectbox.Property<Household> cbhi = new io.objectbox.Property<>(__INSTANCE, 24, 43, String.class, "cbhi");

    public static final io.objectbox.Property<Household> status = new io.objectbox.Property<>(__INSTANCE, 25, 32, String.class, "status", false, "status", HouseholdStatusConverter.class, HouseholdStatus.class);

    /**
     * Declared with the Date type, so it is kept as a timestamp rather than a string, the way
     * InmigrationCursor writes its own Date field through getTime().
     */
    public static final io.objectbox.Property<Household> endDate = new io.objectbox.Property<>(__INSTANCE, 26, 44, Date.class, "endDate");

    /**
     * Boxed Integer, so this field can be null, whereas the boolean properties below are
     * primitives and always hold a value.
     */
    public static final io.objectbox.Property<Household> firstVisitRound = new io.objectbox.Property<>(__INSTANCE, 27, 45, Integer.class, "firstVisitRound");

    public static final io.objectbox.Property<Household> collectedId = new io.objectbox.Property<>(__INSTANCE, 28, 28, String.class, "collectedId");

    /**
     * Primitive boolean; the cursors in this package write such flags as a long 1 or 0.
     */
    public static final io.objectbox.Property<Household> recentlyCreated = new io.objectbox.Property<>(__INSTANCE, 29, 25, boolean.class, "recentlyCreated");

    public static final io.objectbox.Property<Household> recentlyCreatedUri = new io.objectbox.Property<>(__INSTANCE, 30, 26, String.class, "recentlyCreatedUri");

    public static final io.objectbox.Property<Household> shareable = new io.objectbox.Property<>(__INSTANCE, 31, 29, boolean.class, "shareable");

    public static final io.objectbox.Property<Household> preRegistered = new io.objectbox.Property<>(__INSTANCE, 32, 31, boolean.class, "preRegistered");

    public static final io.objectbox.Property<Household> preRegistrationSent = new io.objectbox.Property<>(__INSTANCE, 33, 46, boolean.class, "preRegistrationSent");

    /**
     * The Set field is flattened into a single String column by StringCollectionConverter and
     * rebuilt from that column on read.
     */
    public static final io.objectbox.Property<Household> modules = new io.objectbox.Property<>(__INSTANCE, 34, 27, String.class, "modules", false, "modules", StringCollectionConverter.class, Set.class);

    /**
     * A raw Property array is assigned to a generic array type, hence the unchecked suppression.
     * Entry order must match each Property's ordinal, from id at position 0 to modules at position
     * 34.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<Household>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            prefixCode,
            code,
            region,
            location,
            type,
            institutionType,
            institutionTypeOther,
            name,
            headCode,
            headName,
            proxyHeadType,
            proxyHeadCode,
            proxyHeadName,
            proxyHeadRole,
            hierarchy1,
            hierarchy2,
            hierarchy3,
            hierarchy4,
            hierarchy5,
            hierarchy6,
            hierarchy7,
            hierarchy8,
            residence,
            cbhi,
            status,
            endDate,
            firstVisitRound,
            collectedId,
            recentlyCreated,
            recentlyCreatedUri,
            shareable,
            preRegistered,
            preRegistrationSent,
            modules
    };

    public static final io.objectbox.Property<Household> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Household> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Property<Household>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Household> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Household> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Household> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 11;
    }

    /**
     * Reads the id field directly, so Household.id must stay visible within this package.
     */
    static final class HouseholdIdGetter implements IdGetter<Household> {
        @Override
        public long getId(Household object) {
            return object.id;
        }
    }
}
