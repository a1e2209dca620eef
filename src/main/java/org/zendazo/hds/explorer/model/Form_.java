/*
 * Describes the Form entity to the ObjectBox store: its names, entity id, every property with its
 * ordinal, model id, stored type and converter, and how to read an entity's id and get a cursor.
 * The interface getters only return the static fields, so the store and queries share one set of
 * Property objects. The constants are built in one static pass, so their textual order matters:
 * __INSTANCE must exist before the Property fields pass it in.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.data.FormFilter;
import org.zendazo.hds.explorer.model.converters.FormFilterConverter;
import org.zendazo.hds.explorer.model.converters.FormFollowOnsConverter;
import org.zendazo.hds.explorer.model.converters.MapStringConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * Metadata the store uses for Form: names, properties, id access and the cursor factory.
 * Ids and uids must match those of Form in MyObjectBox.getModel().
 */
public final class Form_ implements EntityInfo<Form> {

    public static final String __DB_NAME = "Form";
    /**
     * The entity id must equal the one the model gives Form, or the store would not find this
     * entity's data.
     */
    public static final int __ENTITY_ID = 5;
    public static final String __ENTITY_NAME = "Form";
    public static final Class<Form> __ENTITY_CLASS = Form.class;
    /**
     * A new factory per class load; getCursorFactory returns this same object each time.
     */
    public static final CursorFactory<Form> __CURSOR_FACTORY = new FormCursor.Factory();
    static final FormIdGetter __ID_GETTER = new FormIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final Form_ __INSTANCE = new Form_();

    /**
     * Arguments are the owning info, the ordinal (position in __ALL_PROPERTIES), the model
     * property id, the Java type, the name, whether it is the id property, and the database name.
     */
    public static final Property<Form> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Form> formId = new Property<>(__INSTANCE, 1, 2, String.class, "formId");

    public static final Property<Form> formName = new Property<>(__INSTANCE, 2, 3, String.class, "formName");

    public static final Property<Form> formDescription = new Property<>(__INSTANCE, 3, 4, String.class, "formDescription");

    /**
     * The ordinal and the model id differ (4 and 22): the ordinal is the position in this class,
     * and the model id is the property's fixed number in the stored model. The store holds a
     * String, and FormFilterConverter turns it into a FormFilter on the entity.
     */
    public static final Property<Form> formSubjectType = new Property<>(__INSTANCE, 4, 22, String.class, "formSubjectType", false, "formSubjectType", FormFilterConverter.class, FormFilter.class);

    public static final Property<Form> regionLevel = new Property<>(__INSTANCE, 5, 6, String.class, "regionLevel");

    public static final Property<Form> gender = new Property<>(__INSTANCE, 6, 7, String.class, "gender");

    public static final Property<Form> minAge = new Property<>(__INSTANCE, 7, 8, int.class, "minAge");

    public static final Property<Form> maxAge = new Property<>(__INSTANCE, 8, 9, int.class, "maxAge");

    /**
     * Boxed Integer, unlike the int minAge, so this property can hold null.
     */
    public static final Property<Form> minAgeDays = new Property<>(__INSTANCE, 9, 24, Integer.class, "minAgeDays");

    public static final Property<Form> maxAgeDays = new Property<>(__INSTANCE, 10, 25, Integer.class, "maxAgeDays");

    public static final Property<Form> eligibilityRules = new Property<>(__INSTANCE, 11, 36, String.class, "eligibilityRules");

    public static final Property<Form> requiredPerVisit = new Property<>(__INSTANCE, 12, 27, boolean.class, "requiredPerVisit");

    public static final Property<Form> formerMembers = new Property<>(__INSTANCE, 13, 34, boolean.class, "formerMembers");

    public static final Property<Form> notUsedAtBaseline = new Property<>(__INSTANCE, 14, 35, boolean.class, "notUsedAtBaseline");

    public static final Property<Form> formOwner = new Property<>(__INSTANCE, 15, 28, String.class, "formOwner");

    public static final Property<Form> formScope = new Property<>(__INSTANCE, 16, 29, String.class, "formScope");

    public static final Property<Form> writeHandler = new Property<>(__INSTANCE, 17, 30, String.class, "writeHandler");

    public static final Property<Form> formCategory = new Property<>(__INSTANCE, 18, 31, String.class, "formCategory");

    public static final Property<Form> followOnOnly = new Property<>(__INSTANCE, 19, 32, boolean.class, "followOnOnly");

    /**
     * The List of follow-ons is stored as one String and turned back by FormFollowOnsConverter.
     */
    public static final Property<Form> followOns = new Property<>(__INSTANCE, 20, 33, String.class, "followOns", false, "followOns", FormFollowOnsConverter.class, List.class);

    /**
     * The Set of module codes is stored as one String through StringCollectionConverter.
     */
    public static final Property<Form> modules = new Property<>(__INSTANCE, 21, 10, String.class, "modules", false, "modules", StringCollectionConverter.class, Set.class);

    public static final Property<Form> isRegionForm = new Property<>(__INSTANCE, 22, 11, boolean.class, "isRegionForm");

    public static final Property<Form> isHouseholdForm = new Property<>(__INSTANCE, 23, 12, boolean.class, "isHouseholdForm");

    public static final Property<Form> isHouseholdHeadForm = new Property<>(__INSTANCE, 24, 13, boolean.class, "isHouseholdHeadForm");

    public static final Property<Form> isMemberForm = new Property<>(__INSTANCE, 25, 14, boolean.class, "isMemberForm");

    public static final Property<Form> isFollowUpForm = new Property<>(__INSTANCE, 26, 20, boolean.class, "isFollowUpForm");

    public static final Property<Form> multiCollPerSession = new Property<>(__INSTANCE, 27, 16, boolean.class, "multiCollPerSession");

    /**
     * The Map is flattened to one String through MapStringConverter.
     */
    public static final Property<Form> formMap = new Property<>(__INSTANCE, 28, 17, String.class, "formMap", false, "formMap", MapStringConverter.class, Map.class);

    /**
     * Each property sits at the index of its ordinal, 0 for id up to 28 for formMap, 29 entries in
     * all. A new property must take the next ordinal and be added here at that place.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Form>[] __ALL_PROPERTIES = new Property[]{
        id,
        formId,
        formName,
        formDescription,
        formSubjectType,
        regionLevel,
        gender,
        minAge,
        maxAge,
        minAgeDays,
        maxAgeDays,
        eligibilityRules,
        requiredPerVisit,
        formerMembers,
        notUsedAtBaseline,
        formOwner,
        formScope,
        writeHandler,
        formCategory,
        followOnOnly,
        followOns,
        modules,
        isRegionForm,
        isHouseholdForm,
        isHouseholdHeadForm,
        isMemberForm,
        isFollowUpForm,
        multiCollPerSession,
        formMap
    };

    /**
     * The id property is the one built with the id flag set to true.
     */
    public static final Property<Form> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Form> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Form>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Form> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Form> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Form> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; FormCursor gets an entity's id through it. */
    static final class FormIdGetter implements IdGetter<Form> {
        @Override
        public long getId(Form object) {
            // Returns the stored id field as it is, whatever its value.
            return object.id;
        }
    }
}
