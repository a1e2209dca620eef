/*
 * Describes the stored PregnancyRegistration entity to the ObjectBox store through the EntityInfo
 * interface. Static initialisation runs top to bottom. It builds the metadata constants and the id
 * getter, then the shared instance, then one Property per stored field, then the array and id
 * property that reuse those objects. Each getter hands back one of these fixed static objects. The
 * store reads an entity's id through the nested id getter and opens cursors through the factory.
 * The Property fields also serve as typed handles in queries, for example a condition on
 * motherCode.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.PregnancyStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyVisitTypeConverter;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;

/**
 * Metadata the store uses for PregnancyRegistration: names, properties, id access and the cursor
 * factory. Ids and uids must match those of PregnancyRegistration in MyObjectBox.getModel().
 */
public final class PregnancyRegistration_ implements EntityInfo<PregnancyRegistration> {

    /**
     * Name of the entity in the database; it holds the same text as __ENTITY_NAME but is returned
     * separately, by getDbName.
     */
    public static final String __DB_NAME = "PregnancyRegistration";
    /**
     * Entity id 21 within the model, returned by getEntityId.
     */
    public static final int __ENTITY_ID = 21;
    public static final String __ENTITY_NAME = "PregnancyRegistration";
    public static final Class<PregnancyRegistration> __ENTITY_CLASS = PregnancyRegistration.class;
    /**
     * One factory object, shared by every cursor the store opens for this entity.
     */
    public static final CursorFactory<PregnancyRegistration> __CURSOR_FACTORY = new PregnancyRegistrationCursor.Factory();
    /**
     * The id getter holds no state, so one instance serves every call to getIdGetter.
     */
    static final PregnancyRegistrationIdGetter __ID_GETTER = new PregnancyRegistrationIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final PregnancyRegistration_ __INSTANCE = new PregnancyRegistration_();

    /**
     * The arguments are owner, position, model property id, Java type, name, id flag and database
     * name. Position 0 and the true flag mark the id property, and __ID_PROPERTY reuses this
     * object.
     */
    public static final Property<PregnancyRegistration> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<PregnancyRegistration> code = new Property<>(__INSTANCE, 1, 2, String.class, "code");

    public static final Property<PregnancyRegistration> motherCode = new Property<>(__INSTANCE, 2, 3, String.class, "motherCode");

    public static final Property<PregnancyRegistration> recordedDate = new Property<>(__INSTANCE, 3, 4, Date.class, "recordedDate");

    /**
     * Position 4 follows the field order, while model id 27 is the property's fixed id in the
     * model. The two need not agree, and only the model id has to match MyObjectBox.
     */
    public static final Property<PregnancyRegistration> weeksGestation = new Property<>(__INSTANCE, 4, 27, Integer.class, "weeksGestation");

    public static final Property<PregnancyRegistration> lmpDate = new Property<>(__INSTANCE, 5, 11, Date.class, "lmpDate");

    public static final Property<PregnancyRegistration> firstPregnancy = new Property<>(__INSTANCE, 6, 28, String.class, "firstPregnancy");

    public static final Property<PregnancyRegistration> expectedDeliveryDate = new Property<>(__INSTANCE, 7, 12, Date.class, "expectedDeliveryDate");

    /**
     * Stored as a String. PregnancyStatusConverter turns it into a PregnancyStatus value on read
     * and back into a String on write; the last two arguments name that converter and the Java
     * type.
     */
    public static final Property<PregnancyRegistration> status = new Property<>(__INSTANCE, 8, 13, String.class, "status", false, "status", PregnancyStatusConverter.class, PregnancyStatus.class);

    public static final Property<PregnancyRegistration> visitCode = new Property<>(__INSTANCE, 9, 14, String.class, "visitCode");

    public static final Property<PregnancyRegistration> summary_antepartum_count = new Property<>(__INSTANCE, 10, 18, Integer.class, "summary_antepartum_count");

    public static final Property<PregnancyRegistration> summary_postpartum_count = new Property<>(__INSTANCE, 11, 19, Integer.class, "summary_postpartum_count");

    /**
     * Uses the same converter and enum as status, so both properties take values from one set.
     */
    public static final Property<PregnancyRegistration> summary_last_visit_status = new Property<>(__INSTANCE, 12, 20, String.class, "summary_last_visit_status", false, "summary_last_visit_status", PregnancyStatusConverter.class, PregnancyStatus.class);

    /**
     * Converted with PregnancyVisitTypeConverter into PregnancyVisitType, unlike the two status
     * properties.
     */
    public static final Property<PregnancyRegistration> summary_last_visit_type = new Property<>(__INSTANCE, 13, 21, String.class, "summary_last_visit_type", false, "summary_last_visit_type", PregnancyVisitTypeConverter.class, PregnancyVisitType.class);

    public static final Property<PregnancyRegistration> summary_last_visit_date = new Property<>(__INSTANCE, 14, 26, Date.class, "summary_last_visit_date");

    public static final Property<PregnancyRegistration> summary_first_visit_date = new Property<>(__INSTANCE, 15, 22, Date.class, "summary_first_visit_date");

    /**
     * Boxed Boolean.class, so a stored row may carry no value for this property.
     */
    public static final Property<PregnancyRegistration> summary_has_pregnancy_outcome = new Property<>(__INSTANCE, 16, 23, Boolean.class, "summary_has_pregnancy_outcome");

    public static final Property<PregnancyRegistration> summary_nr_outcomes = new Property<>(__INSTANCE, 17, 24, Integer.class, "summary_nr_outcomes");

    public static final Property<PregnancyRegistration> summary_followup_completed = new Property<>(__INSTANCE, 18, 25, Boolean.class, "summary_followup_completed");

    public static final Property<PregnancyRegistration> collectedId = new Property<>(__INSTANCE, 19, 17, String.class, "collectedId");

    /**
     * Primitive boolean.class, so every row has a value, false unless set.
     */
    public static final Property<PregnancyRegistration> recentlyCreated = new Property<>(__INSTANCE, 20, 15, boolean.class, "recentlyCreated");

    public static final Property<PregnancyRegistration> recentlyCreatedUri = new Property<>(__INSTANCE, 21, 16, String.class, "recentlyCreatedUri");

    /**
     * Declared after every Property field because static fields initialise in textual order; above
     * them this array would fill with nulls. Each entry sits at the index given as its position,
     * from id at 0 to recentlyCreatedUri at 21.
     */
    @SuppressWarnings("unchecked")
    public static final Property<PregnancyRegistration>[] __ALL_PROPERTIES = new Property[]{
        id,
        code,
        motherCode,
        recordedDate,
        weeksGestation,
        lmpDate,
        firstPregnancy,
        expectedDeliveryDate,
        status,
        visitCode,
        summary_antepartum_count,
        summary_postpartum_count,
        summary_last_visit_status,
        summary_last_visit_type,
        summary_last_visit_date,
        summary_first_visit_date,
        summary_has_pregnancy_outcome,
        summary_nr_outcomes,
        summary_followup_completed,
        collectedId,
        recentlyCreated,
        recentlyCreatedUri
    };

    /**
     * Points at the same object as id rather than building a new Property.
     */
    public static final Property<PregnancyRegistration> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<PregnancyRegistration> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<PregnancyRegistration>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<PregnancyRegistration> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<PregnancyRegistration> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<PregnancyRegistration> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; PregnancyRegistrationCursor gets an entity's id through it. */
    static final class PregnancyRegistrationIdGetter implements IdGetter<PregnancyRegistration> {
        @Override
        public long getId(PregnancyRegistration object) {
            // A null object throws NullPointerException. An id of 0 is how the store marks an
            // entity that has not been put yet.
            return object.id;
        }
    }
}
