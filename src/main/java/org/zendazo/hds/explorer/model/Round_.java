/*
 * Describes the Round entity to ObjectBox: its names, its entity id and five properties with their
 * ordinals, property ids and types. It also provides the id getter and cursor factory used to read
 * ids and create RoundCursor instances. RoundCursor takes its property ids from here.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class Round_ implements EntityInfo<Round> {

    public static final String __DB_NAME = "Round";

    public static final int __ENTITY_ID = 24;

    public static final String __ENTITY_NAME = "Round";

    public static final Class<Round> __ENTITY_CLASS = Round.class;

    /**
     * Created before the properties, so each Property constructor receives a non-null instance,
     * since static fields initialize in textual order.
     */
    public static final Round_ __INSTANCE = new Round_();

    /**
     * id is the only property flagged as the id.
     */
    public static final Property<Round> id =
            new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Round> roundNumber =
            new Property<>(__INSTANCE, 1, 2, int.class, "roundNumber");

    public static final Property<Round> startDate =
            new Property<>(__INSTANCE, 2, 3, Date.class, "startDate");

    public static final Property<Round> endDate =
            new Property<>(__INSTANCE, 3, 4, Date.class, "endDate");

    public static final Property<Round> description =
            new Property<>(__INSTANCE, 4, 5, String.class, "description");

    /**
     * Ordinals 0 to 4 in order. RoundCursor.put must give a slot to each entry here.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Round>[] __ALL_PROPERTIES = new Property[]{
            id,
            roundNumber,
            startDate,
            endDate,
            description
    };

    public static final Property<Round> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return "Round";
    }

    @Override
    public Class<Round> getEntityClass() {
        return Round.class;
    }

    @Override
    public String getDbName() {
        return "Round";
    }

    /**
     * Same value as __ENTITY_ID, and the two must agree.
     */
    @Override
    public int getEntityId() {
        return 24;
    }

    @Override
    public Property<Round>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Round> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Round> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Round> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the public id field directly, where 0 means the round has not been stored yet.
     */
    @Internal
    static final class RoundIdGetter implements IdGetter<Round> {
        @Override
        public long getId(Round object) {
            return object.id;
        }
    }

    /**
     * Set during class initialization, before code outside the class can call the getters that
     * return it.
     */
    @Internal
    public static final CursorFactory<Round> __CURSOR_FACTORY = new RoundCursor.Factory();

    @Internal
    static final RoundIdGetter __ID_GETTER = new RoundIdGetter();

}
