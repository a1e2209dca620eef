/*
 * Describes the PregnancyVisitChild entity to ObjectBox. It records the entity's name and numeric
 * ID, each persisted property with its ordinal and column ID, the ID property, and the to-one
 * relation to PregnancyVisit. It also says how to read IDs and create cursors. The static Property
 * objects serve query building and also feed PregnancyVisitChildCursor, which copies their id
 * values for its put calls. The EntityInfo getters return these static fields or matching
 * literals.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.relation.RelationInfo;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.BreastFeedingStatusConverter;
import org.zendazo.hds.explorer.model.converters.IllnessSymptomsCollectionConverter;
import org.zendazo.hds.explorer.model.converters.ImmunizationStatusConverter;
import org.zendazo.hds.explorer.model.converters.NewBornStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyOutcomeTypeConverter;
import org.zendazo.hds.explorer.model.enums.BreastFeedingStatus;
import org.zendazo.hds.explorer.model.enums.ImmunizationStatus;
import org.zendazo.hds.explorer.model.enums.NewBornStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;

/**
 * Properties for entity "PregnancyVisitChild". Can be used for QueryBuilder and for referencing DB names.
 */
public final class PregnancyVisitChild_ implements EntityInfo<PregnancyVisitChild> {

    // Leave INSTANCE at the top.
    // This also ensures that the properties below are initialized after INSTANCE.
    public static final PregnancyVisitChild_ __INSTANCE = new PregnancyVisitChild_();

    /**
     * getDbName and getEntityName return their own copies of this literal rather than these
     * fields, so editing a field here does not change what they return.
     */
    public static final String __DB_NAME = "PregnancyVisitChild";

    /**
     * getEntityId returns its own literal 35 rather than this field.
     */
    public static final int __ENTITY_ID = 35;

    public static final String __ENTITY_NAME = "PregnancyVisitChild";

    public static final Class<PregnancyVisitChild> __ENTITY_CLASS = PregnancyVisitChild.class;

    /**
     * In each Property the first number is the ordinal, matching its position in __ALL_PROPERTIES,
     * and the second is the column ID the cursor passes to the store. Here id is ordinal 0 and
     * column 1, and each later property steps both by one, up to visitId at 13 and 14.
     */
    public static final Property<PregnancyVisitChild> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<PregnancyVisitChild> pregnancyCode = new Property<>(__INSTANCE, 1, 2, String.class, "pregnancyCode");

    /**
     * Enum columns are declared as String together with a converter class and the Java type.
     * Queries and the cursor therefore work on the converted string, while the entity holds a
     * PregnancyOutcomeType.
     */
    public static final Property<PregnancyVisitChild> outcomeType = new Property<>(__INSTANCE, 2, 3, String.class, "outcomeType", false, "outcomeType", PregnancyOutcomeTypeConverter.class, PregnancyOutcomeType.class);

    public static final Property<PregnancyVisitChild> childCode = new Property<>(__INSTANCE, 3, 4, String.class, "childCode");

    public static final Property<PregnancyVisitChild> childStatus = new Property<>(__INSTANCE, 4, 5, String.class, "childStatus", false, "childStatus", NewBornStatusConverter.class, NewBornStatus.class);

    /**
     * Declared as the boxed Double, so it can be null; the cursor then passes column ID 0 and no
     * weight is stored.
     */
    public static final Property<PregnancyVisitChild> childWeight = new Property<>(__INSTANCE, 5, 6, Double.class, "childWeight");

    /**
     * The whole symptom set is one String column produced by IllnessSymptomsCollectionConverter,
     * with the raw Set as its Java type.
     */
    public static final Property<PregnancyVisitChild> childIllnessSymptoms = new Property<>(__INSTANCE, 6, 7, String.class, "childIllnessSymptoms", false, "childIllnessSymptoms", IllnessSymptomsCollectionConverter.class, Set.class);

    public static final Property<PregnancyVisitChild> childBreastfeedingStatus = new Property<>(__INSTANCE, 7, 8, String.class, "childBreastfeedingStatus", false, "childBreastfeedingStatus", BreastFeedingStatusConverter.class, BreastFeedingStatus.class);

    public static final Property<PregnancyVisitChild> childImmunizationStatus = new Property<>(__INSTANCE, 8, 9, String.class, "childImmunizationStatus", false, "childImmunizationStatus", ImmunizationStatusConverter.class, ImmunizationStatus.class);

    public static final Property<PregnancyVisitChild> notes = new Property<>(__INSTANCE, 9, 10, String.class, "notes");

    public static final Property<PregnancyVisitChild> collectedId = new Property<>(__INSTANCE, 10, 11, String.class, "collectedId");

    /**
     * A primitive boolean, so it is never null and the cursor always writes it, as 1 or 0.
     */
    public static final Property<PregnancyVisitChild> recentlyCreated = new Property<>(__INSTANCE, 11, 12, boolean.class, "recentlyCreated");

    public static final Property<PregnancyVisitChild> recentlyCreatedUri = new Property<>(__INSTANCE, 12, 13, String.class, "recentlyCreatedUri");

    /**
     * Holds the ID of the linked PregnancyVisit; it is the column the visit relation below stores
     * its target in.
     */
    public static final Property<PregnancyVisitChild> visitId = new Property<>(__INSTANCE, 13, 14, long.class, "visitId", true);

    /**
     * Listed in ordinal order, so index N holds the property whose ordinal is N; keep that order
     * when properties are added.
     */
    @SuppressWarnings("unchecked")
    public static final Property<PregnancyVisitChild>[] __ALL_PROPERTIES = new Property[]{
            id,
            pregnancyCode,
            outcomeType,
            childCode,
            childStatus,
            childWeight,
            childIllnessSymptoms,
            childBreastfeedingStatus,
            childImmunizationStatus,
            notes,
            collectedId,
            recentlyCreated,
            recentlyCreatedUri,
            visitId
    };

    /**
     * The same object as id, returned by getIdProperty.
     */
    public static final Property<PregnancyVisitChild> __ID_PROPERTY = id;

    /**
     * Links each child to its PregnancyVisit through the target's metadata and the visitId column.
     * The getter returns the entity's ToOne field, the same field the cursor's put reads before
     * saving.
     */
    public final static RelationInfo<PregnancyVisitChild, PregnancyVisit> visit = new RelationInfo<>(__INSTANCE, PregnancyVisit_.__INSTANCE, visitId, entity -> entity.visit);

    @Override
    public String getEntityName() {
        return "PregnancyVisitChild";
    }

    @Override
    public Class<PregnancyVisitChild> getEntityClass() {
        return PregnancyVisitChild.class;
    }

    @Override
    public int getEntityId() {
        return 35;
    }

    @Override
    public String getDbName() {
        return "PregnancyVisitChild";
    }

    @Override
    public Property<PregnancyVisitChild>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<PregnancyVisitChild> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<PregnancyVisitChild> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Returns the factory that wraps each native cursor handle in a PregnancyVisitChildCursor.
     */
    @Override
    public CursorFactory<PregnancyVisitChild> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Shared IdGetter, also copied by PregnancyVisitChildCursor into its own static field for
     * getId.
     */
    static final PregnancyVisitChildIdGetter __ID_GETTER = new PregnancyVisitChildIdGetter();

    public final static CursorFactory<PregnancyVisitChild> __CURSOR_FACTORY = new PregnancyVisitChildCursor.Factory();

    /**
     * Reads the ID of a {@link PregnancyVisitChild} entity.
     */
    @SuppressWarnings("unused")
    final static class PregnancyVisitChildIdGetter implements IdGetter<PregnancyVisitChild> {
        /**
         * Reads the id field directly, the same field the cursor's put overwrites with the
         * assigned ID.
         */
        @Override
        public long getId(PregnancyVisitChild p) {
            return p.id;
        }
    }
}
