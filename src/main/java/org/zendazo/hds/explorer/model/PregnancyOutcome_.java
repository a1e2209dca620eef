/*
 * Describes the PregnancyOutcome entity to ObjectBox: its names, entity ID, thirteen properties
 * with ordinals and property IDs, the ID getter, the cursor factory, and the to-many childs
 * relation. PregnancyOutcomeCursor takes its property IDs and ID getter from here, and the
 * EntityInfo methods hand the same static values to the library. childs has no column of its own
 * and is resolved through PregnancyChild's outcomeId property.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.List;

import org.zendazo.hds.explorer.model.converters.BirthPlaceConverter;
import org.zendazo.hds.explorer.model.enums.BirthPlace;

/**
 * Properties for entity "PregnancyOutcome". Can be used for QueryBuilder and for referencing DB names.
 */
public final class PregnancyOutcome_ implements EntityInfo<PregnancyOutcome> {

    /** Internal DB name "PregnancyOutcome" used in queries. */
    public static final String __DB_NAME = "PregnancyOutcome";

    /** Currently 13. */
    public static final int __ENTITY_ID = 13;

    /** Internal DB name "PregnancyOutcome" used in queries. */
    public static final String __ENTITY_NAME = "PregnancyOutcome";

    public static final Class<PregnancyOutcome> __ENTITY_CLASS = PregnancyOutcome.class;

    /** Creates cursors for this entity. */
    public static final CursorFactory<PregnancyOutcome> __CURSOR_FACTORY = new PregnancyOutcomeCursor.Factory();
    
    /**
     * Shared with PregnancyOutcomeCursor, which reads object IDs through it in getId.
     */
    static final PregnancyOutcomeIdGetter __ID_GETTER = new PregnancyOutcomeIdGetter();

    /**
     * Must stay above the Property and RelationInfo fields, since static fields initialize in
     * textual order and those fields take __INSTANCE.
     */
    public final static PregnancyOutcome_ __INSTANCE = new PregnancyOutcome_();

    /** ID property */
    public final static Property<PregnancyOutcome> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * The second argument is the ordinal and the third the property ID the cursor writes with.
     * Both run in step up to visitCode (9, 10), then diverge: collectedId is ordinal 10 with ID
     * 16, and recentlyCreated is ordinal 11 with ID 14.
     */
    public final static Property<PregnancyOutcome> code = new Property<>(__INSTANCE, 1, 2, String.class, "code");

    public final static Property<PregnancyOutcome> motherCode = new Property<>(__INSTANCE, 2, 3, String.class, "motherCode");

    public final static Property<PregnancyOutcome> fatherCode = new Property<>(__INSTANCE, 3, 4, String.class, "fatherCode");

    public final static Property<PregnancyOutcome> numberOfOutcomes = new Property<>(__INSTANCE, 4, 5, Integer.class, "numberOfOutcomes");

    public final static Property<PregnancyOutcome> numberOfLivebirths = new Property<>(__INSTANCE, 5, 6, Integer.class, "numberOfLivebirths");

    /**
     * A Date property, which PregnancyOutcomeCursor stores as epoch milliseconds in a long slot.
     */
    public final static Property<PregnancyOutcome> outcomeDate = new Property<>(__INSTANCE, 6, 7, java.util.Date.class, "outcomeDate");

    /**
     * Declared as String with a converter: the stored value is the string from
     * BirthPlaceConverter, while the object's field holds a BirthPlace.
     */
    public final static Property<PregnancyOutcome> birthPlace = new Property<>(__INSTANCE, 7, 8, String.class, "birthPlace", false, "birthPlace", BirthPlaceConverter.class, BirthPlace.class);

    public final static Property<PregnancyOutcome> birthPlaceOther = new Property<>(__INSTANCE, 8, 9, String.class, "birthPlaceOther");

    public final static Property<PregnancyOutcome> visitCode = new Property<>(__INSTANCE, 9, 10, String.class, "visitCode");

    public final static Property<PregnancyOutcome> collectedId = new Property<>(__INSTANCE, 10, 16, String.class, "collectedId");

    public final static Property<PregnancyOutcome> recentlyCreated = new Property<>(__INSTANCE, 11, 14, boolean.class, "recentlyCreated");

    public final static Property<PregnancyOutcome> recentlyCreatedUri = new Property<>(__INSTANCE, 12, 15, String.class, "recentlyCreatedUri");

    /**
     * The order must match the ordinals 0 to 12 given above.
     */
    @SuppressWarnings("unchecked")
    public final static Property<PregnancyOutcome>[] __ALL_PROPERTIES = new Property[]{
        id,
        code,
        motherCode,
        fatherCode,
        numberOfOutcomes,
        numberOfLivebirths,
        outcomeDate,
        birthPlace,
        birthPlaceOther,
        visitCode,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri
    };
    
    public final static Property<PregnancyOutcome> __ID_PROPERTY = id;

    /**
     * A to-many backlink: an outcome's children are the PregnancyChild objects whose outcomeId
     * equals this outcome's ID. The first getter reaches an outcome's childs list and the second
     * reaches each child's outcome ToOne, so the library can reach both sides of the link.
     * PregnancyOutcomeCursor.put writes list changes through checkApplyToManyToDb.
     */
    public final static RelationInfo<PregnancyOutcome, PregnancyChild> childs =
            new RelationInfo<>(__INSTANCE, PregnancyChild_.__INSTANCE,
                    new ToManyGetter<PregnancyOutcome, PregnancyChild>() {
                        @Override
                        public List<PregnancyChild> getToMany(PregnancyOutcome entity) {
                            return entity.childs;
                        }
                    }, PregnancyChild_.outcomeId,
                    new io.objectbox.internal.ToOneGetter<PregnancyChild, PregnancyOutcome>() {
                        @Override
                        public ToOne<PregnancyOutcome> getToOne(PregnancyChild entity) {
                            return entity.outcome;
                        }
                    });

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<PregnancyOutcome> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<PregnancyOutcome>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<PregnancyOutcome> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<PregnancyOutcome> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<PregnancyOutcome> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Returns the id field, which PregnancyOutcomeCursor.put overwrites with the ID it is
     * assigned.
     */
    static final class PregnancyOutcomeIdGetter implements IdGetter<PregnancyOutcome> {
        @Override
        public long getId(PregnancyOutcome object) {
            return object.id;
        }
    }

}
