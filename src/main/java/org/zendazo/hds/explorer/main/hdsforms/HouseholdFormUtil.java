/*
 * Opens the household form either to register a new household in a location or to reopen a saved
 * one, and writes the answers back into the household table and its collected-data record. The
 * create constructor takes the location; the edit constructor takes the household and looks its
 * location up by code. Both must set up the boxes before initialize, which resolves the region
 * used for preloading and for the hierarchy codes. On save, validation runs first, then
 * onBeforeFormFinished settles the code, then onModeCreate or onModeEdit persists, and the
 * listener finally gets the stored household with an empty data map.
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
import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlCalls;
import org.zendazo.hds.explorer.main.hdsforms.listing.HouseholdIdentification;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HouseholdStatus;
import org.zendazo.hds.explorer.model.enums.HouseholdType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The household form ("rawHousehold"): registers a new household in a location, or reopens a
 * saved one. Its head is named later, by the first member enumerated as head.
 */
public class HouseholdFormUtil extends FormUtil<Household> {

    /**
     * Field names in the household form definition; answers are read, preloaded and overwritten by
     * these keys.
     */
    private interface Inputs {
        String locationCode = "locationCode";
        String regionCode = "regionCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String householdType = "householdType";
        String residence = "residence";
        String cbhi = "cbhi";
    }

    /**
     * Null when no location was given, or when the household being edited has no location code or
     * its code matches no stored location.
     */
    private Location location;
    /**
     * Null when neither the location nor the household gives a region code, or the code matches no
     * stored region.
     */
    private Region region;

    private Box<Location> boxLocations;
    private Box<Region> boxRegions;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.HOUSEHOLD;
    }

    /** A new household in the location. */
    public HouseholdFormUtil(Fragment fragment, Context context, Location location, FormUtilListener<Household> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.HOUSEHOLD), listener);
        this.location = location;
        // The boxes must exist before initialize, because initialize queries boxRegions.
        initBoxes();
        initialize();
    }

    public HouseholdFormUtil(Fragment fragment, Context context, Household household, FormUtilListener<Household> listener) {
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.HOUSEHOLD, household.collectedId),
                household, listener);
        this.household = household;
        initBoxes();
        // findFirst yields null when no location has this code, which leaves the region to come
        // from the household's own region field.
        location = household.location == null ? null
                : boxLocations.query(Location_.code.equal(household.location)).build().findFirst();
        initialize();
        // The collected-data record first made for this household, found by its collectedId;
        // onModeEdit updates and stores it again.
        collectedData = CoreEventRecords.recordOf(household.collectedId);
    }

    public static HouseholdFormUtil newInstance(Mode mode, Fragment fragment, Context context, Location location,
                                                Household household, FormUtilListener<Household> listener) {
        if (mode == Mode.CREATE) return new HouseholdFormUtil(fragment, context, location, listener);
        if (mode == Mode.EDIT) return new HouseholdFormUtil(fragment, context, household, listener);
        // Any mode other than CREATE or EDIT gives null, so callers must check the result.
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxLocations = ObjectBoxDatabase.get().boxFor(Location.class);
        boxRegions = ObjectBoxDatabase.get().boxFor(Region.class);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The location's region wins; the household's own region is used only when location is
        // null.
        String regionCode = location != null ? location.region : household != null ? household.region : null;
        region = regionCode == null ? null : boxRegions.query(Region_.code.equal(regionCode)).build().findFirst();
    }

    @Override
    protected void preloadValues() {
        // A missing location or region is preloaded as an empty string, not as null.
        preloadedMap.put(Inputs.locationCode, location == null ? "" : location.code);
        preloadedMap.put(Inputs.regionCode, region == null ? "" : region.code);
        // Computed when the form opens; at save onBeforeFormFinished may replace it if it was
        // cleared or taken meanwhile.
        preloadedMap.put(Inputs.householdCode, newHouseholdCode());
        preloadedMap.put("hdssSite", getSiteName());
        preloadedMap.put("fieldworkerName", HouseholdIdentification.fieldworkerName(user));
        preloadedMap.putAll(HouseholdIdentification.location(RegionHierarchy.of(region, boxRegions)));
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    /** The location's own code when the site's households take it, else the next number under it. */
    private String newHouseholdCode() {
        // Passes isTaken as the test for each candidate code, so a code held by another household
        // is never offered.
        return CoreEventRecords.householdCode(codeGenerator, location, this::isTaken);
    }

    /**
     * A household never counts as a clash with itself: editing household id 5 whose code lookup
     * returns id 5 gives false, while a hit on id 7 gives true.
     */
    private boolean isTaken(String code) {
        Household other = Queries.getHouseholdByCode(boxHouseholds, code);
        return other != null && (household == null || other.id != household.id);
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        ColumnValue code = values.get(Inputs.householdCode);
        ColumnValue name = values.get(Inputs.householdName);
        // Only new households are checked for a duplicate code; a blank code passes here and is
        // filled in at save.
        if (currentMode == Mode.CREATE && code != null && !StringUtil.isBlank(code.getValue()) && isTaken(code.getValue())) {
            return new ValidationResult(code, context.getString(R.string.core_event_code_taken_lbl, code.getValue()));
        }
        // A name that is missing or only whitespace fails, with the error placed on the name
        // column.
        if (name == null || StringUtil.isBlank(name.getValue())) {
            return new ValidationResult(name, context.getString(R.string.core_event_required_lbl));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        if (currentMode == Mode.CREATE) {
            // A code left blank gets the next free one now.
            CoreEventRecords.setAnswer(values, Inputs.householdCode,
                    CodeAtSave.finalCode(answer(values, Inputs.householdCode), this::isTaken, this::newHouseholdCode));
        }
    }

    private void readAnswers(CollectedDataMap values, Household target) {
        // Relies on validation having rejected a blank name before this runs.
        target.name = answer(values, Inputs.householdName).trim();
        String type = answer(values, Inputs.householdType);
        // Any answer other than the institutional code, including blank or unknown values, makes
        // the household REGULAR.
        target.type = HouseholdType.INSTITUTIONAL.code.equals(type) ? HouseholdType.INSTITUTIONAL : HouseholdType.REGULAR;
        target.residence = answer(values, Inputs.residence);
        target.cbhi = answer(values, Inputs.cbhi);
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        Household created = new Household();
        // Read after onBeforeFormFinished, so it holds the final free code.
        created.code = answer(values, Inputs.householdCode);
        readAnswers(values, created);
        created.location = location == null ? null : location.code;
        created.region = region == null ? null : region.code;
        // The hierarchy codes are copied level by level from the region's ancestry, so the
        // household carries all eight levels.
        RegionHierarchy hierarchy = RegionHierarchy.of(region, boxRegions);
        created.hierarchy1 = hierarchy.getCode("hierarchy1");
        created.hierarchy2 = hierarchy.getCode("hierarchy2");
        created.hierarchy3 = hierarchy.getCode("hierarchy3");
        created.hierarchy4 = hierarchy.getCode("hierarchy4");
        created.hierarchy5 = hierarchy.getCode("hierarchy5");
        created.hierarchy6 = hierarchy.getCode("hierarchy6");
        created.hierarchy7 = hierarchy.getCode("hierarchy7");
        created.hierarchy8 = hierarchy.getCode("hierarchy8");
        // Every new household starts as occupied.
        created.status = HouseholdStatus.HOUSE_OCCUPIED;
        created.collectedId = answer(values, "id");
        created.recentlyCreated = true;
        created.recentlyCreatedUri = result.getFilename();
        // ObjectBox assigns the new id on put, and the collected-data record below needs
        // created.id, so this put must come first.
        boxHouseholds.put(created);

        collectedData = CoreEventRecords.newRecord(null, CoreFormEntity.HOUSEHOLD, created.id, created.code,
                created.name, created.collectedId, result);
        // The form extension is attached before the record is stored so it is saved with it.
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);

        // Both fields point to the new household so onFinishedExtensionCollection hands it to the
        // listener.
        household = created;
        entity = created;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Reloads the stored copy by id; only the fields set in readAnswers change, while code,
        // location, region and hierarchy stay as saved.
        Household stored = boxHouseholds.get(entity.id);
        readAnswers(values, stored);
        boxHouseholds.put(stored);

        // Keeps the collected-data record's display name in step with a renamed household.
        collectedData.formEntityName = stored.name;
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);

        household = stored;
        entity = stored;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener == null) return;
        // The map handed to the listener is always empty.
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

    @Override
    public String onFormCallMethod(String function, String[] params) {
        // Form functions are tried first; HhlCalls is asked only when they give null.
        String result = functions.resolve(function, params);
        return result != null ? result : HhlCalls.resolve(function, params);
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }
}
