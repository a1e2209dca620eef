/*
 * Describes Death to ObjectBox: names, entity id, sixteen Property fields including id, their
 * array, id access through DeathIdGetter and DeathCursor.Factory for writes. DeathCursor copies
 * each Property's id when it loads, so the model id given here decides under which property a
 * value is stored. Every getter returns a static field, so all instances report the same data.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Metadata the store uses for Death: names, properties, id access and the cursor factory.
 * Ids and uids must match those of Death in MyObjectBox.getModel().
 */
public final class Death_ implements EntityInfo<Death> {

    public static final String __DB_NAME = "Death";
    public static final int __ENTITY_ID = 18;
    public static final String __ENTITY_NAME = "Death";
    public static final Class<Death> __ENTITY_CLASS = Death.class;
    public static final CursorFactory<Death> __CURSOR_FACTORY = new DeathCursor.Factory();
    static final DeathIdGetter __ID_GETTER = new DeathIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final Death_ __INSTANCE = new Death_();

    /**
     * Arguments are the owning info, the ordinal, the model property id, the Java type and the
     * field name; true marks the id property and "id" is its database name.
     */
    public static final Property<Death> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Death> memberCode = new Property<>(__INSTANCE, 1, 2, String.class, "memberCode");

    /**
     * Declared as Date; DeathCursor stores it as the long from getTime().
     */
    public static final Property<Death> deathDate = new Property<>(__INSTANCE, 2, 3, Date.class, "deathDate");

    /**
     * Integer rather than int, so an age can be absent rather than 0; the next property has id 11
     * between neighbours with ids 4 and 5, since ids follow the model and not field order.
     */
    public static final Property<Death> ageAtDeath = new Property<>(__INSTANCE, 3, 4, Integer.class, "ageAtDeath");

    public static final Property<Death> ageDaysAtDeath = new Property<>(__INSTANCE, 4, 11, Integer.class, "ageDaysAtDeath");

    public static final Property<Death> deathCause = new Property<>(__INSTANCE, 5, 5, String.class, "deathCause");

    public static final Property<Death> deathCauseOther = new Property<>(__INSTANCE, 6, 13, String.class, "deathCauseOther");

    public static final Property<Death> deathPlace = new Property<>(__INSTANCE, 7, 6, String.class, "deathPlace");

    public static final Property<Death> deathPlaceOther = new Property<>(__INSTANCE, 8, 14, String.class, "deathPlaceOther");

    /**
     * A Boolean wrapper, so DeathCursor can tell null from false and writes 1 or 0 only when it is
     * set.
     */
    public static final Property<Death> isPregOutcomeDeath = new Property<>(__INSTANCE, 9, 12, Boolean.class, "isPregOutcomeDeath");

    /**
     * vaInterviewed and vaNoInformant carry ids 15 and 16, the highest here, though they sit at
     * ordinals 10 and 11.
     */
    public static final Property<Death> vaInterviewed = new Property<>(__INSTANCE, 10, 15, boolean.class, "vaInterviewed");

    public static final Property<Death> vaNoInformant = new Property<>(__INSTANCE, 11, 16, boolean.class, "vaNoInformant");

    public static final Property<Death> visitCode = new Property<>(__INSTANCE, 12, 7, String.class, "visitCode");

    public static final Property<Death> collectedId = new Property<>(__INSTANCE, 13, 10, String.class, "collectedId");

    public static final Property<Death> recentlyCreated = new Property<>(__INSTANCE, 14, 8, boolean.class, "recentlyCreated");

    public static final Property<Death> recentlyCreatedUri = new Property<>(__INSTANCE, 15, 9, String.class, "recentlyCreatedUri");

    /**
     * Listed by ordinal 0 to 15, so each entry's index equals its second constructor argument.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Death>[] __ALL_PROPERTIES = new Property[]{
        id,
        memberCode,
        deathDate,
        ageAtDeath,
        ageDaysAtDeath,
        deathCause,
        deathCauseOther,
        deathPlace,
        deathPlaceOther,
        isPregOutcomeDeath,
        vaInterviewed,
        vaNoInformant,
        visitCode,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri
    };

    public static final Property<Death> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Death> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Death>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Death> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Death> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Death> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; DeathCursor gets an entity's id through it. */
    static final class DeathIdGetter implements IdGetter<Death> {
        @Override
        public long getId(Death object) {
            // 0 for a Death never stored, the value DeathCursor.put passes to get a new id
            // assigned.
            return object.id;
        }
    }
}
