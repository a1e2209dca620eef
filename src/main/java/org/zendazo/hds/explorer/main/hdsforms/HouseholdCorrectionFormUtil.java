/*
 * Drives the household correction form: it snapshots the household's current attributes as
 * before-values, preloads them, and rejects a submission whose answers normalize to the same
 * values. On create it stores a new HouseholdCorrection, applies the answers to the household and
 * its residents, saves the before-values as JSON under SAVED_STATE_KEY and records a
 * CoreCollectedData entry. On edit it updates those rows and reads the saved before-values back
 * instead of recomputing them. Once the extension form is collected, the listener hears of the
 * created or edited correction.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdCorrection;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

public class HouseholdCorrectionFormUtil extends FormUtil<HouseholdCorrection> {

    /**
     * Serves both as the definition form id and as the core form looked up by both constructors.
     */
    static final String FORM_ID = "rawHouseholdCorrection";

    /**
     * Key of the SavedEntityState holding the before-values; written by onModeCreate and read by
     * readSavedEntityState.
     */
    public static final String SAVED_STATE_KEY = "householdCorrectionFormUtilState";

    private Visit visit;

    private Box<Member> boxMembers;
    private Box<Residency> boxResidencies;
    private Box<HouseholdCorrection> boxHouseholdCorrections;

    /**
     * Household values before the correction; they drive preloading, the nothing-changed check and
     * entityName.
     */
    private HouseholdCorrectionValues before;

    @Override
    protected String definitionFormId() {
        return FORM_ID;
    }

    public HouseholdCorrectionFormUtil(Fragment fragment, Context context, Visit visit,
                                       Household household,
                                       FormUtilListener<HouseholdCorrection> listener) {
        super(fragment, context, coreForm(FORM_ID), listener);

        this.household = household;
        this.visit = visit;

        initBoxes();
        // Taken from the household as it stands now, before any answer is applied to it.
        before = HouseholdCorrectionValues.of(household);
        initialize();
    }

    public HouseholdCorrectionFormUtil(Fragment fragment, Context context, Visit visit,
                                       Household household, HouseholdCorrection correction,
                                       FormUtilListener<HouseholdCorrection> listener) {
        super(fragment, context, coreForm(FORM_ID, correction), correction, listener);

        this.household = household;
        this.visit = visit;

        initBoxes();
        // Edit mode cannot recompute before from the household, because creating the correction
        // already applied the new values to it.
        readSavedEntityState();
        initialize();
    }

    /**
     * Factory Method new Instance
     *
     * @param mode     (create:new instance /  edit: update an existing one) -> this parameter will
     *                 define how constructor works
     * @param fragment is the fragment where the form load is used
     */
    public static HouseholdCorrectionFormUtil newInstance(Mode mode, Fragment fragment, Context context,
                                                          Visit visit, Household household,
                                                          HouseholdCorrection correction,
                                                          FormUtilListener<HouseholdCorrection> listener){

        // Any other mode, including null, returns null.
        if (mode == Mode.CREATE) {
            return new HouseholdCorrectionFormUtil(fragment, context, visit, household, listener);
        } else if (mode == Mode.EDIT) {
            return new HouseholdCorrectionFormUtil(fragment, context, visit, household, correction, listener);
        }

        return null;
    }

    @Override
    protected void initBoxes() {
        // Base boxes first, then the three boxes this form reads and writes.
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxHouseholdCorrections = ObjectBoxDatabase.get().boxFor(HouseholdCorrection.class);
    }

    /** Edit mode: uses the before-state saved when the correction was created;
     * falls back to the household's current values when none was saved. */
    private void readSavedEntityState() {
        SavedEntityState state = getEntityState(CoreFormEntity.HOUSEHOLD_CORRECTION, entity.id, SAVED_STATE_KEY);
        // Empty strings in the saved map come back as null through fromMap, the same shape
        // HouseholdCorrectionValues.of(household) produces.
        before = state == null ? HouseholdCorrectionValues.of(household)
                : HouseholdCorrectionValues.fromMap(getSavedStateMap(state));
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put("visitCode", visit.code);
        preloadedMap.put("householdCode", household.code);
        // These keys match the ones answered reads, so a form submitted untouched compares equal
        // to before.
        preloadedMap.putAll(registerPreloads(before));
    }

    @Override
    protected void preloadUpdatedValues() {
        //there is no updated value in HouseholdCorrection
    }

    /**
     * Blank before-values are put as null.
     */
    static PreloadMap registerPreloads(HouseholdCorrectionValues before) {
        PreloadMap map = new PreloadMap();
        map.put("householdName", before.name);
        map.put("householdType", before.type);
        map.put("institutionType", before.institutionType);
        map.put("institutionTypeOther", before.institutionTypeOther);
        map.put("residence", before.residence);
        map.put("cbhi", before.cbhi);
        return map;
    }

    private HouseholdCorrectionValues answered(CollectedDataMap map) {
        // A column missing from the form reads as null through valueOf and so counts as blank.
        ColumnValue name = map.get("householdName");
        ColumnValue type = map.get("householdType");
        ColumnValue institutionType = map.get("institutionType");
        ColumnValue institutionTypeOther = map.get("institutionTypeOther");
        ColumnValue residence = map.get("residence");
        ColumnValue cbhi = map.get("cbhi");

        return HouseholdCorrectionValues.answered(valueOf(name), valueOf(type), valueOf(institutionType),
                valueOf(institutionTypeOther), valueOf(residence), valueOf(cbhi));
    }

    private static String valueOf(ColumnValue value) {
        return value == null ? null : value.getValue();
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap map) {
        ColumnValue householdName = map.get("householdName");

        // Both sides are normalized alike, so a name differing only by surrounding spaces counts
        // as unchanged; the error is attached to the householdName column.
        if (answered(map).sameAs(before)) {
            return new ValidationResult(householdName, context.getString(R.string.householdcorrection_nothing_changed_lbl));
        }

        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap map) {
        // Assumes the form defines this column; a null from map.get would throw here.
        map.get("collectedHouseholdId").setValue(household.collectedId);
    }

    @Override
    protected void onModeCreate(CollectedDataMap map, XmlFormResult result) {

        ColumnValue visitCode = map.get("visitCode");
        ColumnValue householdCode = map.get("householdCode");
        ColumnValue correctionReason = map.get("correctionReason");
        ColumnValue correctionReasonOther = map.get("correctionReasonOther");
        HouseholdCorrectionValues after = answered(map);

        HouseholdCorrection correction = new HouseholdCorrection();
        correction.visitCode = visitCode.getValue();
        correction.householdCode = householdCode.getValue();
        after.writeTo(correction);
        correction.correctionReason = correctionReason.getValue();
        correction.correctionReasonOther = correctionReasonOther.getValue();
        correction.collectedId = map.get("id").getValue();
        correction.recentlyCreated = true;
        correction.recentlyCreatedUri = result.getFilename();

        // ObjectBox assigns correction.id on this put, and the saved state and formEntityId below
        // both need that id, so the put must come first.
        boxHouseholdCorrections.put(correction);

        // Partial update: only non-blank answers overwrite household attributes.
        applyToHousehold(after);

        // Stores before, not after, so a later edit preloads and compares against the
        // pre-correction values.
        SavedEntityState state = new SavedEntityState(CoreFormEntity.HOUSEHOLD_CORRECTION, correction.id,
                SAVED_STATE_KEY, new Gson().toJson(before.toMap()));
        boxSavedEntityStates.put(state);

        collectedData = new CoreCollectedData();
        collectedData.visitId = visit.id;
        collectedData.formEntity = CoreFormEntity.HOUSEHOLD_CORRECTION;
        collectedData.formEntityId = correction.id;
        collectedData.formEntityCode = household.code;
        collectedData.formEntityCodes = null;
        collectedData.formEntityName = entityName(after);
        collectedData.formUuid = result.getFormUuid();
        collectedData.formFilename = result.getFilename();
        collectedData.createdDate = new Date();
        collectedData.collectedId = map.get("id").getValue();
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));

        boxCoreCollectedData.put(collectedData);

        // The stored correction becomes the entity later handed to the listener.
        entity = correction;
    }

    @Override
    protected void onModeEdit(CollectedDataMap map, XmlFormResult result) {

        ColumnValue visitCode = map.get("visitCode");
        ColumnValue correctionReason = map.get("correctionReason");
        ColumnValue correctionReasonOther = map.get("correctionReasonOther");
        HouseholdCorrectionValues after = answered(map);

        // Reloads the stored row by id; householdCode and collectedId stay as created, and the
        // saved before-state is not rewritten.
        HouseholdCorrection correction = boxHouseholdCorrections.get(entity.id);

        correction.visitCode = visitCode.getValue();
        after.writeTo(correction);
        correction.correctionReason = correctionReason.getValue();
        correction.correctionReasonOther = correctionReasonOther.getValue();

        boxHouseholdCorrections.put(correction);

        applyToHousehold(after);

        // Updates the collectedData record this form already holds rather than creating one.
        collectedData.visitId = visit.id;
        collectedData.formEntityName = entityName(after);
        collectedData.updatedDate = new Date();

        boxCoreCollectedData.put(collectedData);

        entity = correction;
    }

    /** Applies the corrected values to the household row and refreshes the
     * denormalized Member.householdName of its residents. */
    private void applyToHousehold(HouseholdCorrectionValues after) {
        after.applyTo(household);
        boxHouseholds.put(household);

        // Residents are found through residencies by household code and all saved in one put, even
        // when the name was left unchanged.
        List<Member> residents = Queries.getHouseholdResidents(boxResidencies, boxMembers, household.code);
        for (Member resident : residents) {
            resident.householdName = household.name; //denormalization: always sync member (child) household name
        }
        boxMembers.put(residents);
    }

    private String entityName(HouseholdCorrectionValues after) {
        // Shows a rename as before -> after; e.g. Alpha renamed Alpha House gives "Alpha -> Alpha
        // House", a blank before-name gives " -> Alpha House", and a blank or unchanged after-name
        // gives just the before-name.
        String beforeLabel = before.name == null ? "" : before.name;

        if (after.name != null && !after.name.equals(beforeLabel)) {
            return beforeLabel + " -> " + after.name;
        }

        return beforeLabel;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener != null) {
            // Only CREATE and EDIT notify; each call passes a fresh, empty result map.
            if (currentMode == FormUtil.Mode.CREATE) {
                Map<String, String> customRequestResult = new HashMap<>();
                listener.onNewEntityCreated(entity, customRequestResult);
            } else if (currentMode == FormUtil.Mode.EDIT) {
                Map<String, String> customRequestResult = new HashMap<>();
                listener.onEntityEdited(entity, customRequestResult);
            }
        }
    }

    @Override
    public void onFormCancelled() {
        // Cancelling only notifies the listener; nothing is written here.
        if (listener != null) {
            listener.onFormCancelled();
        }
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }

    /** Rebuilds the before-state values from a saved state map. */
    public static HouseholdCorrectionValues savedValues(Map<String, String> savedState) {
        // Expects the keys toMap writes; blanks come back as null.
        return HouseholdCorrectionValues.fromMap(savedState);
    }

}
