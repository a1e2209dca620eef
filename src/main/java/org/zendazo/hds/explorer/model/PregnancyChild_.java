/*
 * Describes the PregnancyChild entity to ObjectBox: its database name, entity ID, each stored
 * property with its ordinal and property ID, its ID getter, its cursor factory and its two to-one
 * relations. PregnancyChildCursor reads its property IDs and ID getter from here, and queries name
 * columns through the Property fields. The EntityInfo methods at the end return these static
 * values to the library. The two enum properties are stored as strings through their converters.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import org.zendazo.hds.explorer.model.converters.HeadRelationshipTypeConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyOutcomeTypeConverter;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;

/**
 * Properties for entity "PregnancyChild". Can be used for QueryBuilder and for referencing DB names.
 */
public final class PregnancyChild_ implements EntityInfo<PregnancyChild> {

    /** Internal DB name "PregnancyChild" used in queries. */
    public static final String __DB_NAME = "PregnancyChild";

    /** Currently 15. */
    public static final int __ENTITY_ID = 15;

    /** Internal DB name "PregnancyChild" used in queries. */
    public static final String __ENTITY_NAME = "PregnancyChild";

    public static final Class<PregnancyChild> __ENTITY_CLASS = PregnancyChild.class;

    /** Creates cursors for this entity. */
    public static final CursorFactory<PregnancyChild> __CURSOR_FACTORY = new PregnancyChildCursor.Factory();
    
    /**
     * Shared with PregnancyChildCursor, which reads object IDs through it in getId.
     */
    static final PregnancyChildIdGetter __ID_GETTER = new PregnancyChildIdGetter();

    /**
     * Must stay above the Property and RelationInfo fields. Static fields initialize in textual
     * order and those fields take __INSTANCE, so if it were declared below them they would receive
     * null.
     */
    public final static PregnancyChild_ __INSTANCE = new PregnancyChild_();

    /** ID property */
    public final static Property<PregnancyChild> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * In each Property the second argument is the ordinal, which matches the position in
     * __ALL_PROPERTIES. The third is the property ID that the cursor writes with, and the two need
     * not agree. For example, childHeadRelationshipType has ordinal 5 but ID 11, and changing an
     * ID changes which stored property the cursor fills.
     */
    public final static Property<PregnancyChild> outcomeCode = new Property<>(__INSTANCE, 1, 2, String.class, "outcomeCode");

    /**
     * Declared as String with a converter and an enum class. The stored value is the string
     * PregnancyOutcomeTypeConverter produces, while the object's field holds a
     * PregnancyOutcomeType.
     */
    public final static Property<PregnancyChild> outcomeType = new Property<>(__INSTANCE, 2, 3, String.class, "outcomeType", false, "outcomeType", PregnancyOutcomeTypeConverter.class, PregnancyOutcomeType.class);

    public final static Property<PregnancyChild> childCode = new Property<>(__INSTANCE, 3, 4, String.class, "childCode");

    public final static Property<PregnancyChild> childOrdinalPosition = new Property<>(__INSTANCE, 4, 5, Integer.class, "childOrdinalPosition");

    public final static Property<PregnancyChild> childHeadRelationshipType = new Property<>(__INSTANCE, 5, 11, String.class, "childHeadRelationshipType", false, "childHeadRelationshipType", HeadRelationshipTypeConverter.class, HeadRelationshipType.class);

    public final static Property<PregnancyChild> collectedId = new Property<>(__INSTANCE, 6, 12, String.class, "collectedId");

    public final static Property<PregnancyChild> recentlyCreated = new Property<>(__INSTANCE, 7, 9, boolean.class, "recentlyCreated");

    public final static Property<PregnancyChild> recentlyCreatedUri = new Property<>(__INSTANCE, 8, 10, String.class, "recentlyCreatedUri");

    /**
     * Holds the ID of the linked PregnancyOutcome. The outcome relation below and
     * PregnancyOutcome_.childs both rely on this property.
     */
    public final static Property<PregnancyChild> outcomeId = new Property<>(__INSTANCE, 9, 6, long.class, "outcomeId", true);

    public final static Property<PregnancyChild> childHeadRelationshipId = new Property<>(__INSTANCE, 10, 8, long.class, "childHeadRelationshipId", true);

    /**
     * The order must follow the ordinals above: position 0 is id, position 9 is outcomeId, and so
     * on up to 10.
     */
    @SuppressWarnings("unchecked")
    public final static Property<PregnancyChild>[] __ALL_PROPERTIES = new Property[]{
        id,
        outcomeCode,
        outcomeType,
        childCode,
        childOrdinalPosition,
        childHeadRelationshipType,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri,
        outcomeId,
        childHeadRelationshipId
    };
    
    public final static Property<PregnancyChild> __ID_PROPERTY = id;

    /**
     * Links the outcome ToOne to PregnancyOutcome through the outcomeId property; the getter gives
     * the library access to an object's ToOne field.
     */
    public final static RelationInfo<PregnancyChild, PregnancyOutcome> outcome =
            new RelationInfo<>(__INSTANCE, PregnancyOutcome_.__INSTANCE, outcomeId,
                    new ToOneGetter<PregnancyChild, PregnancyOutcome>() {
                        @Override
                        public ToOne<PregnancyOutcome> getToOne(PregnancyChild entity) {
                            return entity.outcome;
                        }
                    });

    /**
     * Links the childHeadRelationship ToOne to HeadRelationship in the same way, through
     * childHeadRelationshipId.
     */
    public final static RelationInfo<PregnancyChild, HeadRelationship> childHeadRelationship =
            new RelationInfo<>(__INSTANCE, HeadRelationship_.__INSTANCE, childHeadRelationshipId,
                    new ToOneGetter<PregnancyChild, HeadRelationship>() {
                        @Override
                        public ToOne<HeadRelationship> getToOne(PregnancyChild entity) {
                            return entity.childHeadRelationship;
                        }
                    });

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<PregnancyChild> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<PregnancyChild>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<PregnancyChild> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<PregnancyChild> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<PregnancyChild> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Returns the id field, which PregnancyChildCursor.put overwrites with the ID it is assigned.
     */
    static final class PregnancyChildIdGetter implements IdGetter<PregnancyChild> {
        @Override
        public long getId(PregnancyChild object) {
            return object.id;
        }
    }

}
