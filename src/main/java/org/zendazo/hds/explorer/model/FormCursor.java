/*
 * Writes a Form as one record through nine collect calls. Four collect400000 calls carry the
 * fourteen String-valued fields, four of which are first turned into Strings by converters; five
 * collect313311 calls then carry the four age values and the ten booleans, three to a call except
 * the last, which holds two and the entity id. Only the first call opens the record and only the
 * last completes it, so the calls must keep this order and count. The converter instances belong
 * to each cursor and are used only inside put.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.data.FormFilter;
import org.zendazo.hds.explorer.model.converters.FormFilterConverter;
import org.zendazo.hds.explorer.model.converters.FormFollowOnsConverter;
import org.zendazo.hds.explorer.model.converters.MapStringConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * Writes a Form into the store, its fields spread over collect calls that together make up
 * one record.
 */
public final class FormCursor extends Cursor<Form> {
    private static final Form_.FormIdGetter ID_GETTER = Form_.__ID_GETTER;

    /**
     * Twenty-eight ids, one for each stored field other than id, copied from the Form_ Property
     * objects when the class loads.
     */
    private static final int __ID_formId = Form_.formId.id;
    private static final int __ID_formName = Form_.formName.id;
    private static final int __ID_formDescription = Form_.formDescription.id;
    private static final int __ID_formSubjectType = Form_.formSubjectType.id;
    private static final int __ID_regionLevel = Form_.regionLevel.id;
    private static final int __ID_gender = Form_.gender.id;
    private static final int __ID_minAge = Form_.minAge.id;
    private static final int __ID_maxAge = Form_.maxAge.id;
    private static final int __ID_minAgeDays = Form_.minAgeDays.id;
    private static final int __ID_maxAgeDays = Form_.maxAgeDays.id;
    private static final int __ID_eligibilityRules = Form_.eligibilityRules.id;
    private static final int __ID_requiredPerVisit = Form_.requiredPerVisit.id;
    private static final int __ID_formerMembers = Form_.formerMembers.id;
    private static final int __ID_notUsedAtBaseline = Form_.notUsedAtBaseline.id;
    private static final int __ID_formOwner = Form_.formOwner.id;
    private static final int __ID_formScope = Form_.formScope.id;
    private static final int __ID_writeHandler = Form_.writeHandler.id;
    private static final int __ID_formCategory = Form_.formCategory.id;
    private static final int __ID_followOnOnly = Form_.followOnOnly.id;
    private static final int __ID_followOns = Form_.followOns.id;
    private static final int __ID_modules = Form_.modules.id;
    private static final int __ID_isRegionForm = Form_.isRegionForm.id;
    private static final int __ID_isHouseholdForm = Form_.isHouseholdForm.id;
    private static final int __ID_isHouseholdHeadForm = Form_.isHouseholdHeadForm.id;
    private static final int __ID_isMemberForm = Form_.isMemberForm.id;
    private static final int __ID_isFollowUpForm = Form_.isFollowUpForm.id;
    private static final int __ID_multiCollPerSession = Form_.multiCollPerSession.id;
    private static final int __ID_formMap = Form_.formMap.id;

    /**
     * Each cursor gets its own converters for formSubjectType, followOns, modules and formMap, the
     * four fields whose values are not stored as they are.
     */
    private final FormFilterConverter formSubjectTypeConverter = new FormFilterConverter();
    private final FormFollowOnsConverter followOnsConverter = new FormFollowOnsConverter();
    private final StringCollectionConverter modulesConverter = new StringCollectionConverter();
    private final MapStringConverter formMapConverter = new MapStringConverter();

    public FormCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Form_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Form entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(Form entity) {
        String formId = entity.formId;
        int __id1 = formId != null ? __ID_formId : 0;
        String formName = entity.formName;
        int __id2 = formName != null ? __ID_formName : 0;
        String formDescription = entity.formDescription;
        int __id3 = formDescription != null ? __ID_formDescription : 0;
        FormFilter formSubjectType = entity.formSubjectType;
        // A null filter gets id 0 and null as value, so the converter is called only with a set
        // value.
        int __id4 = formSubjectType != null ? __ID_formSubjectType : 0;
        // A null field gets property id 0, so collect leaves it out of the record instead of
        // writing a value. The first call opens the record.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, formId,
                __id2, formName,
                __id3, formDescription,
                __id4, __id4 != 0 ? formSubjectTypeConverter.convertToDatabaseValue(formSubjectType) : null);

        String regionLevel = entity.regionLevel;
        int __id5 = regionLevel != null ? __ID_regionLevel : 0;
        String gender = entity.gender;
        int __id6 = gender != null ? __ID_gender : 0;
        String eligibilityRules = entity.eligibilityRules;
        int __id7 = eligibilityRules != null ? __ID_eligibilityRules : 0;
        String formOwner = entity.formOwner;
        int __id8 = formOwner != null ? __ID_formOwner : 0;
        // Flags and id are 0, so this batch of plain Strings only adds to the record opened above.
        collect400000(cursor, 0, 0,
                __id5, regionLevel,
                __id6, gender,
                __id7, eligibilityRules,
                __id8, formOwner);

        // formScope and writeHandler, which Form.isCoreEvent and isCoreObservation compare, are
        // stored as plain Strings; a null one is left out of the record.
        String formScope = entity.formScope;
        int __id9 = formScope != null ? __ID_formScope : 0;
        String writeHandler = entity.writeHandler;
        int __id10 = writeHandler != null ? __ID_writeHandler : 0;
        String formCategory = entity.formCategory;
        int __id11 = formCategory != null ? __ID_formCategory : 0;
        List<FormFollowOn> followOns = entity.followOns;
        // Only null skips the converter: an empty followOns list is nonnull, so it is still
        // converted and stored.
        int __id12 = followOns != null ? __ID_followOns : 0;
        collect400000(cursor, 0, 0,
                __id9, formScope,
                __id10, writeHandler,
                __id11, formCategory,
                __id12, __id12 != 0 ? followOnsConverter.convertToDatabaseValue(followOns) : null);

        Set<String> modules = entity.modules;
        // Only two slots are used here; the rest are id 0 pairs. An empty set or map, like an
        // empty list, is still passed through its converter.
        int __id13 = modules != null ? __ID_modules : 0;
        Map<String, String> formMap = entity.formMap;
        int __id14 = formMap != null ? __ID_formMap : 0;
        collect400000(cursor, 0, 0,
                __id13, __id13 != 0 ? modulesConverter.convertToDatabaseValue(modules) : null,
                __id14, __id14 != 0 ? formMapConverter.convertToDatabaseValue(formMap) : null,
                0, null,
                0, null);

        // minAge and maxAge are primitive ints and are written on every put, 0 included;
        // minAgeDays is written only when set, and the ternary unboxes it only then.
        Integer minAgeDays = entity.minAgeDays;
        int __id15 = minAgeDays != null ? __ID_minAgeDays : 0;
        // The values sit in the three pairs after the four empty reference pairs and three empty
        // long pairs.
        collect313311(cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                __ID_minAge, entity.minAge,
                __ID_maxAge, entity.maxAge,
                __id15, __id15 != 0 ? minAgeDays : 0,
                0, 0,
                0, 0);

        // Each call takes three such values, so maxAgeDays opens the next call beside two booleans
        // rather than joining the ages above.
        Integer maxAgeDays = entity.maxAgeDays;
        int __id16 = maxAgeDays != null ? __ID_maxAgeDays : 0;
        // Booleans go in as 1 for true and 0 for false under their own ids with no null check, so
        // false is written as 0 rather than left out.
        collect313311(cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                __id16, __id16 != 0 ? maxAgeDays : 0,
                __ID_requiredPerVisit, entity.requiredPerVisit ? 1 : 0,
                __ID_formerMembers, entity.formerMembers ? 1 : 0,
                0, 0,
                0, 0);

        // Three more booleans, notUsedAtBaseline, followOnOnly and isRegionForm, with flags 0 so
        // the record stays open.
        collect313311(cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                __ID_notUsedAtBaseline, entity.notUsedAtBaseline ? 1 : 0,
                __ID_followOnOnly, entity.followOnOnly ? 1 : 0,
                __ID_isRegionForm, entity.isRegionForm ? 1 : 0,
                0, 0,
                0, 0);

        // The household, household-head and member flags; one call later the record is completed.
        collect313311(cursor, 0, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                __ID_isHouseholdForm, entity.isHouseholdForm ? 1 : 0,
                __ID_isHouseholdHeadForm, entity.isHouseholdHeadForm ? 1 : 0,
                __ID_isMemberForm, entity.isMemberForm ? 1 : 0,
                0, 0,
                0, 0);

        // Only the last call passes entity.id; an id of 0 makes the store assign a new one.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null,
                0, null,
                0, null,
                0, null,
                0, 0,
                0, 0,
                0, 0,
                __ID_isFollowUpForm, entity.isFollowUpForm ? 1 : 0,
                __ID_multiCollPerSession, entity.multiCollPerSession ? 1 : 0,
                0, 0,
                0, 0,
                0, 0);

        // The id is written back so a later put updates this record instead of adding one.
        entity.id = __assignedId;
        // The assigned id, or entity.id when the Form was already stored.
        return __assignedId;
    }

    /** Supplied to the store through Form_.__CURSOR_FACTORY. */
    static final class Factory implements CursorFactory<Form> {
        @Override
        public Cursor<Form> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            // A new cursor per call; its converters are created with it.
            return new FormCursor(tx, cursor, boxStore);
        }
    }
}
