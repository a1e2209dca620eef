/*
 * Describes the Residency entity to ObjectBox: its names, its entity id and seven properties with
 * their ordinals, property ids, types and converters. It also provides the id getter and the
 * cursor factory the store uses to read ids and build ResidencyCursor instances. ResidencyCursor
 * reads its property ids and id getter from here, so the two must stay in step.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ResidencyEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.ResidencyStartTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;

public final class Residency_ implements EntityInfo<Residency> {

    public static final String __DB_NAME = "Residency";

    public static final int __ENTITY_ID = 17;

    public static final String __ENTITY_NAME = "Residency";

    public static final Class<Residency> __ENTITY_CLASS = Residency.class;

    /**
     * Must be created before the properties below, since each Property receives it. Static fields
     * initialize in textual order, so moving this lower would hand them null.
     */
    public static final Residency_ __INSTANCE = new Residency_();

    /**
     * The arguments are entity info, ordinal, property id, Java type, name, an id flag and the
     * database name. id is the only property flagged as the id.
     */
    public static final Property<Residency> id =
            new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Residency> householdCode =
            new Property<>(__INSTANCE, 1, 2, String.class, "householdCode");

    public static final Property<Residency> memberCode =
            new Property<>(__INSTANCE, 2, 3, String.class, "memberCode");

    /**
     * Declared with String type because ResidencyStartTypeConverter maps the enum to a string,
     * matching the dbType on the entity field. The last argument is the Java-side enum type.
     */
    public static final Property<Residency> startType =
            new Property<>(__INSTANCE, 3, 4, String.class, "startType", false,
                    "startType", ResidencyStartTypeConverter.class, ResidencyStartType.class);

    public static final Property<Residency> startDate =
            new Property<>(__INSTANCE, 4, 5, Date.class, "startDate");

    /**
     * Same pattern as startType, with ResidencyEndTypeConverter and the ResidencyEndType enum.
     */
    public static final Property<Residency> endType =
            new Property<>(__INSTANCE, 5, 6, String.class, "endType", false,
                    "endType", ResidencyEndTypeConverter.class, ResidencyEndType.class);

    public static final Property<Residency> endDate =
            new Property<>(__INSTANCE, 6, 7, Date.class, "endDate");

    /**
     * Order follows ordinals 0 to 6. A new property needs an entry here and a slot in
     * ResidencyCursor.put.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Residency>[] __ALL_PROPERTIES = new Property[]{
            id,
            householdCode,
            memberCode,
            startType,
            startDate,
            endType,
            endDate
    };

    public static final Property<Residency> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return "Residency";
    }

    @Override
    public Class<Residency> getEntityClass() {
        return Residency.class;
    }

    @Override
    public String getDbName() {
        return "Residency";
    }

    /**
     * Returns the same value as __ENTITY_ID, and the two must be kept equal.
     */
    @Override
    public int getEntityId() {
        return 17;
    }

    @Override
    public Property<Residency>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Residency> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Hands out the shared __ID_GETTER, which reads the public id field directly.
     */
    @Override
    public IdGetter<Residency> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Residency> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class ResidencyIdGetter implements IdGetter<Residency> {
        @Override
        public long getId(Residency object) {
            return object.id;
        }
    }

    @Internal
    public static final CursorFactory<Residency> __CURSOR_FACTORY = new ResidencyCursor.Factory();

    @Internal
    static final ResidencyIdGetter __ID_GETTER = new ResidencyIdGetter();

}
