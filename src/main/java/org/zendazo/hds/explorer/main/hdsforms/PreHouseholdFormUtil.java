/*
 * Runs the pre-household form, which stores a Household flagged preRegistered in a chosen
 * location. In create mode the code is generated from the location and checked against stored
 * households, both when the form opens and again at save; in edit mode the code stays and only
 * name and head name change. Both paths write or update the collected-data record, which has no
 * visit, and set household and entity, which isTaken and the listener read. A pre-registration the
 * server has already received opens read-only.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.details.HouseholdHeadRule;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The pre-household form ("rawPreHousehold"): reserves a household's code and name in a location
 * before the household itself is registered; the household stays pre-registered until then.
 */
public class PreHouseholdFormUtil extends FormUtil<Household> {

    /**
     * Keys for preloaded and collected answers; each must equal a column name of the pre-household
     * form definition.
     */
    private interface Inputs {
        String locationCode = "locationCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        /**
         * Only a name; no member code is stored for the head here.
         */
        String headName = "headName";
    }

    /**
     * Source of the location code, region and code generation; may be null, which yields an empty
     * location code and null location fields.
     */
    private Location location;
    private Box<Location> boxLocations;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.PRE_HOUSEHOLD;
    }

    public PreHouseholdFormUtil(Fragment fragment, Context context, Location location, FormUtilListener<Household> listener) {
        // household stays null until onModeCreate, so isTaken counts every stored household with
        // the code.
        super(fragment, context, coreForm(CoreFormDefinitions.PRE_HOUSEHOLD), listener);
        this.location = location;
        initBoxes();
        initialize();
    }

    public PreHouseholdFormUtil(Fragment fragment, Context context, Household household, FormUtilListener<Household> listener) {
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.PRE_HOUSEHOLD, household.collectedId),
                household, listener);
        this.household = household;
        initBoxes();
        // Found by the household's location code; null when the household has none or no location
        // matches.
        location = household.location == null ? null
                : boxLocations.query(Location_.code.equal(household.location)).build().findFirst();
        initialize();
        collectedData = CoreEventRecords.recordOf(household.collectedId);
    }

    public static PreHouseholdFormUtil newInstance(Mode mode, Fragment fragment, Context context, Location location,
                                                   Household household, FormUtilListener<Household> listener) {
        if (mode == Mode.CREATE) return new PreHouseholdFormUtil(fragment, context, location, listener);
        if (mode == Mode.EDIT) return new PreHouseholdFormUtil(fragment, context, household, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxLocations = ObjectBoxDatabase.get().boxFor(Location.class);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.locationCode, location == null ? "" : location.code);
        // Generated every time the form opens and checked again at save; the household name is not
        // preloaded.
        preloadedMap.put(Inputs.householdCode, newHouseholdCode());
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    private String newHouseholdCode() {
        // isTaken is passed so the generator skips codes of other households.
        return CoreEventRecords.householdCode(codeGenerator, location, this::isTaken);
    }

    private boolean isTaken(String code) {
        Household other = Queries.getHouseholdByCode(boxHouseholds, code);
        // An edited household's own code is not taken because the ids match; in create mode any
        // stored household with the code counts.
        return other != null && (household == null || other.id != household.id);
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        ColumnValue code = values.get(Inputs.householdCode);
        // A blank code is not flagged; only a collision is, and it is checked before the name.
        if (code != null && !StringUtil.isBlank(code.getValue()) && isTaken(code.getValue())) {
            return new ValidationResult(code, context.getString(R.string.core_event_code_taken_lbl, code.getValue()));
        }
        if (StringUtil.isBlank(answer(values, Inputs.householdName))) {
            return new ValidationResult(values.get(Inputs.householdName), context.getString(R.string.core_event_required_lbl));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // Only a new household's code is rechecked at save, with newHouseholdCode supplying a
        // replacement; an edited household keeps its code.
        if (currentMode == Mode.CREATE) {
            CoreEventRecords.setAnswer(values, Inputs.householdCode,
                    CodeAtSave.finalCode(answer(values, Inputs.householdCode), this::isTaken, this::newHouseholdCode));
        }
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        Household created = new Household();
        created.code = answer(values, Inputs.householdCode);
        created.name = answer(values, Inputs.householdName).trim();
        created.headName = answer(values, Inputs.headName);
        created.location = location == null ? null : location.code;
        created.region = location == null ? null : location.region;
        // The household stays pre-registered until its full registration.
        created.preRegistered = true;
        created.collectedId = answer(values, "id");
        created.recentlyCreated = true;
        created.recentlyCreatedUri = result.getFilename();
        // Stored before newRecord, which takes created.id; the record has no visit, hence null.
        boxHouseholds.put(created);

        collectedData = CoreEventRecords.newRecord(null, CoreFormEntity.PRE_HOUSEHOLD, created.id, created.code,
                created.name, created.collectedId, result);
        boxCoreCollectedData.put(collectedData);
        household = created;
        entity = created;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Code and location are not rewritten; only the answered name and head name change.
        Household stored = boxHouseholds.get(entity.id);
        stored.name = answer(values, Inputs.householdName).trim();
        stored.headName = answer(values, Inputs.headName);
        boxHouseholds.put(stored);

        collectedData.formEntityName = stored.name;
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        // Both fields point at the stored household so isTaken and opensReadOnly see the current
        // one.
        household = stored;
        entity = stored;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener == null) return;
        Map<String, Object> data = new HashMap<>();
        if (currentMode == Mode.CREATE) {
            listener.onNewEntityCreated(entity, data);
        } else {
            listener.onEntityEdited(entity, data);
        }
    }

    @Override
    public void onFormCancelled() {
        if (listener != null) listener.onFormCancelled();
    }

    /** A pre-registration the server has received can only be looked at. */
    @Override
    protected boolean opensReadOnly() {
        // Read-only when the base class says so or when HouseholdHeadRule no longer reports this
        // household and record as unsent.
        return super.opensReadOnly() || !HouseholdHeadRule.isUnsent(household, collectedData);
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }
}
