/*
 * Runs the location form, either to register a new location under an area or to correct one
 * already registered, with the option of reopening a correction saved earlier during a visit.
 * Constructors open the boxes and set the area, and the correct factories then mark the registered
 * location and read any reopened answers. preloadValues fills the starting answers, onFormValidate
 * checks them in a fixed order, and onModeCreate either stores a new location or hands off to
 * saveCorrection. The fields registered (non-null means a correction), reopenedAnswers and
 * offeredLocationCode link these steps, and the listener hears the result through
 * onFinishedExtensionCollection.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mz.betainteractive.io.readers.FileIO;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.io.xml.XmlCreator;
import org.zendazo.hds.explorer.main.hdsforms.listing.HouseholdIdentification;
import org.zendazo.hds.explorer.main.hdsforms.location.LocationEditRecord;
import org.zendazo.hds.explorer.main.hdsforms.location.LocationRules;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.LocationType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

public class LocationFormUtil extends FormUtil<Location> {

    /**
     * Returned by definitionFormId and passed to coreForm by every constructor, so all four build
     * the same form.
     */
    static final String FORM_ID = "rawLocation";

    private Box<Region> boxRegions;
    private Box<Location> boxLocations;
    /**
     * Region the location belongs to; null when a location has no region code or no stored region
     * matches it, and then the region answers preload as empty strings.
     */
    private Region area;
    /**
     * Set only by correcting; a non-null value is what correcting() tests, moving validation,
     * saving and listener callbacks onto the correction path; after a save it points at the stored
     * copy.
     */
    private Location registered;
    private CoreCollectedData reopened;
    /**
     * Stays an empty map unless reopen read a saved file, so lookups return null instead of
     * failing.
     */
    private Map<String,String> reopenedAnswers = new HashMap<>();
    private Visit visit;
    /**
     * Starts from LocationRules for the registered location and is forced to true when the
     * reopened answers carry a non-blank reason.
     */
    private boolean asksReason;
    /**
     * Code put into the form at preload; validation and onBeforeFormFinished compare the typed
     * code against it, and it is replaced when saving brings in a regenerated code.
     */
    private String offeredLocationCode;

    @Override
    protected String definitionFormId() {
        return FORM_ID;
    }

    /**
     * initBoxes has to run before areaOf, because areaOf queries boxRegions; the area is set
     * before initialize is called.
     */
    public LocationFormUtil(AppCompatActivity context, Context appContext, Location location, FormUtilListener<Location> formUtilListener) {
        super(context, appContext, coreForm(FORM_ID, location), location, formUtilListener);
        initBoxes();
        area = areaOf(location);
        initialize();
    }

    /**
     * For a new location under a known area, so the form is built without an entity.
     */
    public LocationFormUtil(AppCompatActivity context, Context appContext, Region area, FormUtilListener<Location> formUtilListener) {
        super(context, appContext, coreForm(FORM_ID), formUtilListener);
        this.area = area;
        initBoxes();
        initialize();
    }

    public LocationFormUtil(Fragment fragment, Context appContext, Location location, FormUtilListener<Location> formUtilListener) {
        super(fragment, appContext, coreForm(FORM_ID, location), location, formUtilListener);
        initBoxes();
        area = areaOf(location);
        initialize();
    }

    public LocationFormUtil(Fragment fragment, Context appContext, Region area, FormUtilListener<Location> formUtilListener) {
        super(fragment, appContext, coreForm(FORM_ID), formUtilListener);
        this.area = area;
        initBoxes();
        initialize();
    }

    // ----------------------------------------------------------------------------------------------------
    // correcting one registered location, also reopening a saved correction
    // ----------------------------------------------------------------------------------------------------

    public static LocationFormUtil correct(Fragment fragment, Context appContext, Location location, FormUtilListener<Location> formUtilListener) {
        // Built with a null region so that the area comes only from correcting, which looks it up
        // by the location's region code; the correction fields are set after the constructor
        // returns.
        LocationFormUtil formUtil = new LocationFormUtil(fragment, appContext, (Region) null, formUtilListener);
        formUtil.correcting(location);
        return formUtil;
    }

    public static LocationFormUtil correct(AppCompatActivity context, Context appContext, Location location, FormUtilListener<Location> formUtilListener) {
        LocationFormUtil formUtil = new LocationFormUtil(context, appContext, (Region) null, formUtilListener);
        formUtil.correcting(location);
        return formUtil;
    }

    /**
     * The visit is set before reopen, and reopen runs after correcting so that a saved reason can
     * turn asksReason on.
     */
    public static LocationFormUtil correctInVisit(Fragment fragment, Context appContext, Location location, Visit visit, CoreCollectedData reopened, FormUtilListener<Location> formUtilListener) {
        LocationFormUtil formUtil = new LocationFormUtil(fragment, appContext, (Region) null, formUtilListener);
        formUtil.correcting(location);
        formUtil.visit = visit;
        formUtil.reopen(reopened);
        return formUtil;
    }

    /**
     * Setting asksReason here replaces whatever value it had, which is why reopen has to come
     * after this call.
     */
    private void correcting(Location location) {
        registered = location;
        area = areaOf(registered);
        asksReason = LocationRules.asksReason(registered);
    }

    /**
     * If reopened is null or has no file name, the answers map stays empty and asksReason keeps
     * the value from LocationRules.
     */
    private void reopen(CoreCollectedData reopened) {
        this.reopened = reopened;
        if (reopened != null && reopened.formFilename != null) {
            String xml = new FileIO(reopened.formFilename).readFile();
            reopenedAnswers = LocationEditRecord.read(xml);
            if (!StringUtil.isBlank(reopenedAnswers.get("correctionReason"))) {
                asksReason = true;
            }
        }
    }

    /**
     * Matches the region code case-sensitively and takes the first match; if no region is found,
     * the result is null.
     */
    private Region areaOf(Location location) {
        if (location == null || location.region == null) {
            return null;
        }
        return boxRegions.query(Region_.code.equal(location.region, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxRegions = ObjectBoxDatabase.get().boxFor(Region.class);
        boxLocations = ObjectBoxDatabase.get().boxFor(Location.class);
    }

    /**
     * The flag that the rest of the code tests; it is true only when a registered location was
     * passed in for correction.
     */
    private boolean correcting() {
        return registered != null;
    }

    @Override
    protected void preloadValues() {
        // A correction offers the registered code, a new location gets a generated one, and a null
        // becomes "". With a generated code C, locationCode, locationName and houseNumber all
        // start as C.
        String offered;
        if (correcting()) {
            offered = registered.code;
        } else {
            offered = codeGenerator.generateLocationCode(area,user);
        }
        if (offered == null) {
            offered = "";
        }
        offeredLocationCode = offered;

        preloadedMap.put("regionCode", area == null ? "" : area.code);
        preloadedMap.put("regionName", area == null ? "" : area.name);
        preloadedMap.put("locationCode", offered);
        // A correction keeps its registered name unless that name is blank; in that case the name
        // falls back to the code.
        preloadedMap.put("locationName", correcting() && !StringUtil.isBlank(registered.name) ? registered.name : offered);
        preloadedMap.put("houseNumber", offered);

        // A null or INVALID_ENUM type is not preloaded, so the collector has to choose one.
        if (correcting() && registered.type != null && registered.type != LocationType.INVALID_ENUM) {
            preloadedMap.put("locationType", registered.type.answer);
            preloadedMap.put("locationTypeOther", registered.typeOther != null ? registered.typeOther : "");
        }

        if (correcting()) {
            // The saved answers are passed only when reopening, so pointToShow can show the point
            // of that earlier correction.
            Map<String, String> point = LocationRules.pointToShow(registered, reopened != null ? reopenedAnswers : null);
            point.forEach(preloadedMap::put);
        }

        if (reopened != null) {
            // The saved reason text is mapped to the form's answer value; an unknown reason gives
            // null and the field is left unset.
            LocationEditRecord.Reason reason = LocationEditRecord.Reason.of(reopenedAnswers.get("correctionReason"));
            if (reason != null) {
                preloadedMap.put("correctionReason", reason.answer);
            }
            String reasonOther = reopenedAnswers.get("correctionReasonOther");
            if (!StringUtil.isBlank(reasonOther)) {
                preloadedMap.put("correctionReasonOther", reasonOther);
            }
        }

        // Adds the hierarchy answers taken from the area's region chain.
        for (Map.Entry<String, String> entry : HouseholdIdentification.location(RegionHierarchy.of(area, boxRegions)).entrySet()) {
            preloadedMap.put(entry.getKey(), entry.getValue());
        }
        preloadedMap.put("hdssSite", getSiteName());
    }

    @Override
    protected void preloadUpdatedValues() {

    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        String name = "locationName";
        String type = "locationType";
        String other = "locationTypeOther";
        String gps = "gps";

        ColumnValue formCode = values.get("locationCode");
        ColumnValue formName = values.get(name);
        ColumnValue formType = values.get(type);
        ColumnValue formOther = values.get(other);
        ColumnValue formGps = values.get(gps);

        String code = formCode.getValue();

        // A correction is also saved in CREATE mode (see onModeCreate), so the mode alone does not
        // tell a new location apart.
        boolean creating = currentMode == Mode.CREATE && !correcting();

        // THE SUGGESTED CODE IS WHAT IS SAVED, EXCEPT WHEN TYPED ENTRY IS ON AND THE COLLECTOR
        // TYPED AN ID: A TAKEN CODE IS REGENERATED ONTO THE FIELD IN PLACE
        if (creating && (!TypedLocationNumber.isEnabled(context)
                || (offeredLocationCode != null && offeredLocationCode.equals(code)))) {
            // The call receives isTaken as the taken test and a regenerator, and its result is
            // written back. The name follows only if it still equals the offered code, so a name
            // the collector typed is kept; houseNumber always follows.
            code = CodeAtSave.finalCode(code, this::isTaken,
                    () -> codeGenerator.generateLocationCode(area, user));
            formCode.setValue(code);
            if (offeredLocationCode != null && offeredLocationCode.equals(formName.getValue())) {
                formName.setValue(code);
            }
            ColumnValue housenumber = values.get("houseNumber");
            if (housenumber != null) {
                housenumber.setValue(code);
            }
            // Updated so the typed-code check and onBeforeFormFinished compare against the code
            // that will be saved.
            offeredLocationCode = code;
        }

        if (StringUtil.isBlank(code) || !codeGenerator.isLocationCodeValid(code)) {
            String msg = codeErrorMessage(context.getString(R.string.new_location_code_err_lbl));
            return new ValidationResult(formCode, msg);
        }

        // an existing location keeps its code
        if (!creating) {
            // For an edit the code must equal the entity's code; for a correction it must equal
            // the registered code.
            String fixedCode = (correcting() ? registered : entity).code;
            if (!fixedCode.equals(code)) {
                String msg = context.getString(R.string.new_location_code_fixed_lbl, fixedCode);
                return new ValidationResult(formCode, msg);
            }
        }

        // A NEW CODE IS CHECKED AGAINST THE OFFERED ONE AND THE AREA
        if (creating) {
            String offered = offeredLocationCode;
            // Each outcome not listed here falls through to the name and type checks.
            switch (TypedLocationNumber.check(TypedLocationNumber.isEnabled(context),
                    codeGenerator, area, code, offered)) {
                case NOT_THE_GENERATED_ONE: {
                    String msg = context.getString(R.string.new_location_code_fixed_lbl, offered);
                    return new ValidationResult(formCode, msg);
                }
                case NOT_UNDER_THE_AREA:
                case NOT_A_LOCATION_ID: {
                    String msg = context.getString(R.string.new_location_code_typed_format_lbl,
                            area.code, codeGenerator.getLocationDigits());
                    return new ValidationResult(formCode, msg);
                }
                case TAKEN: {
                    String msg = context.getString(R.string.new_location_code_typed_taken_lbl, code, offered);
                    return new ValidationResult(formCode, msg);
                }
            }
        }

        if (StringUtil.isBlank(formName.getValue())) {
            String msg = context.getString(R.string.new_location_name_empty_lbl);
            return new ValidationResult(formName, msg);
        }

        // getFrom returns null when no type can be read from the answer, and that is reported as a
        // missing type.
        LocationType locType = LocationType.getFrom(formType.getValue());

        if (locType == null) {
            String msg = context.getString(R.string.new_location_type_empty_lbl);
            return new ValidationResult(formType, msg);
        }

        if (locType == LocationType.OTHER && StringUtil.isBlank(formOther.getValue())) {
            String msg = context.getString(R.string.new_location_type_other_empty_lbl);
            return new ValidationResult(formOther, msg);
        }

        // Always required for a new location; a correction needs a point only when the registered
        // location has none, so it can keep its old point without taking a new one.
        if (pointRequired() && !hasPoint(formGps)) {
            String msg = context.getString(R.string.new_location_gps_empty_lbl);
            return new ValidationResult(formGps, msg);
        }

        if (correcting()) {
            ValidationResult correction = validateCorrection(values, formName.getValue(), locType,
                    formOther.getValue(), formGps);
            if (correction != null) {
                return correction;
            }
        }

        return ValidationResult.noErrors();
    }

    /**
     * Returns null when the correction is acceptable. The reason is read only when asksReason is
     * set, and the other-reason text only when the reason is OTHER.
     */
    private ValidationResult validateCorrection(CollectedDataMap values, String name, LocationType type,
                                                String other, ColumnValue formGps) {

        ColumnValue formReason = values.get("correctionReason");
        ColumnValue formReasonOther = values.get("correctionReasonOther");

        LocationEditRecord.Reason reason = asksReason && formReason != null
                ? LocationEditRecord.Reason.of(formReason.getValue()) : null;
        String reasonOther = formReasonOther != null && reason == LocationEditRecord.Reason.OTHER
                ? formReasonOther.getValue() : null;

        if (asksReason) {
            if (reason == null) {
                String msg = context.getString(R.string.location_correction_reason_empty_lbl);
                return new ValidationResult(formReason, msg);
            }
            if (reason == LocationEditRecord.Reason.OTHER && StringUtil.isBlank(reasonOther)) {
                String msg = context.getString(R.string.location_correction_reason_other_empty_lbl);
                return new ValidationResult(formReasonOther, msg);
            }
        }

        // Without both latitude and longitude the map is empty, and changesSomething gets nulls
        // for the point.
        Map<String, Double> point = hasPoint(formGps) ? formGps.getGpsValues() : new HashMap<>();
        boolean changes = LocationRules.changesSomething(registered, name, type, other,
                point.get("gpsLat"), point.get("gpsLon"));

        // A REOPENED CORRECTION ALSO COUNTS A CHANGED REASON AS A CHANGE
        boolean differs = changes || reopened != null
                && (LocationEditRecord.Reason.of(reopenedAnswers.get("correctionReason")) != reason
                || !blankToEmpty(reopenedAnswers.get("correctionReasonOther"))
                .equals(blankToEmpty(reasonOther)));

        // The message is attached to the name field because no single field is at fault.
        if (!differs) {
            ColumnValue field = values.get("locationName");
            String msg = context.getString(R.string.location_correction_nothing_changed_lbl);
            return new ValidationResult(field, msg);
        }
        return null;
    }

    /** READS THE POINT SAVED IN THE ANSWERS; WITHOUT A LATITUDE AND A LONGITUDE THERE IS NO POINT */
    private static Map<String, Double> pointOf(Map<String, String> answers) {
        // Values that cannot be parsed are skipped. For example, gpsLat "1.5" with gpsLon "x"
        // leaves no longitude, so the map is cleared. Altitude and accuracy are optional.
        Map<String, Double> point = new HashMap<>();
        for (String key : new String[]{"gpsLat", "gpsLon", "gpsAlt", "gpsAcc"}) {
            String value = answers.get(key);
            if (!StringUtil.isBlank(value)) {
                try {
                    point.put(key, Double.valueOf(value.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (point.get("gpsLat") == null || point.get("gpsLon") == null) {
            point.clear();
        }
        return point;
    }

    private static String blankToEmpty(String value) {
        // Lets null and padded text compare equal to "" or to the trimmed text.
        return value == null ? "" : value.trim();
    }

    /** A CODE IS TAKEN BY ANY LOCATION THAT HAS IT */
    private boolean isTaken(String code) {
        // Both checks match case-sensitively; households are checked only when the code generator
        // reports that households take location ids.
        if (boxLocations.query(Location_.code.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().count() > 0) {
            return true;
        }
        //when households take location ids, a household with that code takes it too
        return codeGenerator.householdTakesLocationId() && boxHouseholds
                .query(Household_.code.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().count() > 0;
    }

    private boolean pointRequired() {
        // Same rule that onFormValidate and locationPointRequired use.
        return !correcting() || !registered.hasPoint();
    }

    private static boolean hasPoint(ColumnValue column) {
        // A point needs both latitude and longitude; a null column or null gps values count as
        // having no point.
        Map<String, Double> values = column == null ? null : column.getGpsValues();
        return values != null && values.get("gpsLat") != null && values.get("gpsLon") != null;
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // WITH TYPED ENTRY ON THE NAME FOLLOWS THE TYPED CODE
        if (currentMode == Mode.CREATE && !correcting() && TypedLocationNumber.isEnabled(context)) {
            ColumnValue formName = values.get("locationName");
            formName.setValue(TypedLocationNumber.nameFor(formName.getValue(),
                    offeredLocationCode, values.get("locationCode").getValue()));
        }
    }

    private void fill(Location location, CollectedDataMap values) {
        location.name = values.get("locationName").getValue();
        location.type = LocationType.getFrom(values.get("locationType").getValue());
        // typeOther is cleared when the type is not OTHER, so moving away from OTHER removes the
        // old text.
        location.typeOther = location.type == LocationType.OTHER ? values.get("locationTypeOther").getValue() : null;

        ColumnValue gps = values.get("gps");
        // With no point in the answers, the location keeps whatever point it already has.
        if (hasPoint(gps)) {
            Map<String, Double> gpsvalues = gps.getGpsValues();
            location.setPoint(gpsvalues.get("gpsLat"), gpsvalues.get("gpsLon"),
                    gpsvalues.get("gpsAlt"), gpsvalues.get("gpsAcc"));
        }
    }

    @Override
    protected void onModeCreate(CollectedDataMap collectedValues, XmlFormResult formResult) {
        // A correction also arrives here, so it branches off before any new location is built.
        if (correcting()) {
            saveCorrection(collectedValues, formResult);
            return;
        }

        Location location = new Location();
        location.code = collectedValues.get("locationCode").getValue();
        location.region = collectedValues.get("regionCode").getValue();

        fill(location, collectedValues);

        location.collectedId = collectedValues.get("id").getValue();
        location.recentlyCreated = true;
        location.recentlyCreatedUri = formResult.getFilename();

        // The location is stored before the record is built because ObjectBox assigns location.id
        // on put, and formEntityId copies that id.
        boxLocations.put(location);

        collectedData = new CoreCollectedData();
        collectedData.visitId = 0; //DOES NOT HAVE THIS INFO
        collectedData.formEntity = CoreFormEntity.LOCATION;
        collectedData.formEntityId = location.id;
        collectedData.formEntityCode = location.code;
        collectedData.formEntityName = location.name;
        collectedData.formUuid = formResult.getFormUuid();
        collectedData.formFilename = formResult.getFilename();
        collectedData.createdDate = new Date();
        collectedData.collectedId = collectedValues.get("id").getValue();
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));

        boxCoreCollectedData.put(collectedData);

        // The listener receives this value in onFinishedExtensionCollection.
        entity = location;
    }

    /** SAVES THE CORRECTION ON THE REGISTERED LOCATION AND WRITES ITS ANSWERS FILE */
    private void saveCorrection(CollectedDataMap values, XmlFormResult formResult) {
        // Loads the stored copy by id and updates it, rather than saving the registered instance
        // the caller passed in.
        Location location = boxLocations.get(registered.id);
        fill(location, values);
        boxLocations.put(location);

        ColumnValue gps = values.get("gps");
        Map<String, Double> point = hasPoint(gps) ? gps.getGpsValues() : new HashMap<>();

        //a reopened correction without a new point keeps the one it saved
        if (point.get("gpsLat") == null && reopened != null) {
            // pointOf gives an empty map if the saved answers lack a latitude or longitude, and
            // the record then carries no point.
            point = pointOf(reopenedAnswers);
        }

        ColumnValue formReason = values.get("correctionReason");
        ColumnValue formReasonOther = values.get("correctionReasonOther");

        LocationEditRecord.Reason reason = asksReason && formReason != null
                ? LocationEditRecord.Reason.of(formReason.getValue()) : null;
        // Unlike the reason, the other-reason text is read whether or not asksReason is set.
        String reasonOther = formReasonOther == null ? null : formReasonOther.getValue();

        Map<String, String> answers = LocationEditRecord.answers(
                location.code, location.name, location.type, location.typeOther,
                point.get("gpsLat"), point.get("gpsLon"),
                point.get("gpsAlt"), point.get("gpsAcc"),
                visit == null ? null : visit.code, reason, reasonOther,
                user != null ? user.username : null, new Date());

        // PrintStream does not throw on write errors, so checkError is checked after printing; a
        // failure to open the file arrives as IOException. Both are turned into
        // IllegalStateException.
        try (PrintStream answersFile = new PrintStream(answersFileBeingSaved(formResult))) {
            answersFile.print(XmlCreator.generateXml(LocationEditRecord.ROOT, answers));
            if (answersFile.checkError()) {
                throw new IllegalStateException("the correction of a location could not be written");
            }
        } catch (IOException e) {
            throw new IllegalStateException("the correction of a location could not be written", e);
        }

        // When reopening, the old answers file is deleted only if the new one has a different
        // name. The same record is reused so no second upload entry appears; otherwise a new
        // record is made with the visit id, or 0 when there is no visit.
        if (reopened != null) {
            if (reopened.formFilename != null && !reopened.formFilename.equals(formResult.getFilename())) {
                deleteAfterSave(reopened.formFilename);
            }
            collectedData = reopened;
            collectedData.formFilename = formResult.getFilename();
            collectedData.formEntityName = location.name;
            collectedData.updatedDate = new Date();
        } else {
            collectedData = LocationEditRecord.uploadRecord(location, formResult.getFilename(),
                    visit == null ? 0 : visit.id);
        }
        boxCoreCollectedData.put(collectedData);

        entity = location;
        // Later calls such as correcting() and pointRequired() now see the values just saved.
        registered = location;
    }

    @Override
    protected void onModeEdit(CollectedDataMap collectedValues, XmlFormResult formResult) {
        Location location = entity;
        fill(location, collectedValues);
        boxLocations.put(location);

        collectedData.formEntityName = location.name;
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
    }

    @Override
    protected void afterRecordSaved(CollectedDataMap collectedValues, XmlFormResult formResult) {
        // A CORRECTION FINISHES RIGHT AWAY
        if (correcting()) {
            onFinishedExtensionCollection();
            return;
        }
        super.afterRecordSaved(collectedValues, formResult);
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener != null) {
            // A correction is reported as an edit, and both callbacks get an empty map.
            if (currentMode == Mode.CREATE && !correcting()) {
                listener.onNewEntityCreated(entity, new HashMap<String, String>());
            } else {
                listener.onEntityEdited(entity, new HashMap<String, String>());
            }
        }
    }

    @Override
    public void onFormCancelled() {
        if (listener != null) {
            listener.onFormCancelled();
        }
    }

    @Override
    public String onFormCallMethod(String method, String[] params) {
        String param1;

        if (method.startsWith("locationCodeValid")) {
            String locCode = params == null || params.length == 0 ? null : params[0];
            // A blank code counts as valid, so an empty field is not flagged while it is being
            // filled.
            boolean valid = StringUtil.isBlank(locCode) || codeGenerator.isLocationCodeValid(locCode);
            return String.valueOf(valid);
        } else if (method.startsWith("locationCodeFixed")) {
            // The code can be changed only for a new location with typed entry on.
            boolean fixed = currentMode != Mode.CREATE || correcting() || !TypedLocationNumber.isEnabled(context);
            return "'"+fixed+"'";
        } else if (method.startsWith("locationCorrectionReasonAsked")) {
            return "'" + (correcting() && asksReason) + "'";
        } else if (method.startsWith("locationPointRequired")) {
            // In edit mode a point is always reported as required.
            return "'" + (currentMode != Mode.CREATE || pointRequired()) + "'";
        } else if (method.startsWith("regionLevelFound")) {
            param1 = params == null || params.length == 0 ? null : params[0];
            // True only when a level name was given and the area's hierarchy returns a non-empty
            // name for it.
            boolean exists = param1 != null && !RegionHierarchy.of(area, boxRegions).getName(param1).isEmpty();
            return "'"+exists+"'";
        } else {
            return null;
        }
    }

    @Override
    protected void prepareFormInBackground() {
        super.prepareFormInBackground();

        // formTitle is set in collectForm; the form name changes only when both the form and the
        // title exist.
        if (correcting() && form != null && formTitle != null) {
            form.setFormName(formTitle);
        }
    }

    @Override
    protected void collectForm() {
        if (correcting()) {
            formTitle = context.getString(R.string.location_correct_title_lbl, registered.code);
        }
        // A reopened correction opens read-only when its upload status says so.
        if (reopened != null && form != null && CoreUploadStatus.opensReadOnly(reopened)) {
            form.setReadonly(true);
        }
        executeCollectForm();
    }
}
