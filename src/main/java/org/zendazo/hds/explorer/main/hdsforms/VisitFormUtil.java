/*
 * Builds and saves a household visit. It pre-fills the form with the visit code, round, date,
 * default reason and place, the region hierarchy and the first GPS position. It checks the answers
 * on validation and maps the finished answers onto a `Visit` stored in ObjectBox. Creating stores
 * a new `Visit` and a new collected-data record; editing reloads the stored `Visit` by id and
 * updates the record loaded for its collected id. Either path may then change the household's
 * status, and the listener is told of the entity once extension collection finishes. Both
 * constructors must run `initBoxes` before `initialize`, because `initialize` queries
 * `boxLocations`.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.details.FirstVisitPosition;
import org.zendazo.hds.explorer.main.details.RespondentRelation;
import org.zendazo.hds.explorer.main.details.VisitEvents;
import org.zendazo.hds.explorer.main.details.VisitGpsCheck;
import org.zendazo.hds.explorer.main.details.VisitHouseholdStatus;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlCalls;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.main.hdsforms.listing.HouseholdIdentification;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Round;
import org.zendazo.hds.explorer.model.Rounds;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HouseholdStatus;
import org.zendazo.hds.explorer.model.enums.VisitReason;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The visit form ("rawVisit"): opens a visit of a household in the current round, or reopens a
 * saved one. It records whether the visit was possible, who answered and the household's events.
 */
public class VisitFormUtil extends FormUtil<Visit> {

    /**
     * Column names of the form, used both to pre-fill values and to read answers back through
     * `values.get`, so each value has to match the column it names.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String roundNumber = "roundNumber";
        String visitDate = "visitDate";
        String visitReason = "visitReason";
        String visitReasonOther = "visitReasonOther";
        String visitPossible = "visitPossible";
        String whyNotvisit = "whyNotvisit";
        String otherReasonnot = "otherReasonnot";
        String visitLocation = "visitLocation";
        String visitLocationOther = "visitLocationOther";
        String respondentCode = "respondentCode";
        String nameRespondent = "nameRespondent";
        String residentInhh = "residentInhh";
        String respondentRelation = "respondentRelation";
        String respondentRelationOther = "respondentRelationOther";
        String needInterpreter = "needInterpreter";
        String nameInterpreter = "nameInterpreter";
        String gps = "gps";
        String gpsDistanceReason = "gpsDistanceReason";
        String eventDeath = "eventDeath";
        String eventDeathCount = "eventDeathCount";
        String eventMovedIn = "eventMovedIn";
        String eventMovedInCount = "eventMovedInCount";
        String eventMovedOut = "eventMovedOut";
        String eventMovedOutCount = "eventMovedOutCount";
    }

    /**
     * The household's location, found by its code in `initialize`. It is null when the household
     * or its location code is null or no location matches. It feeds both the first GPS position
     * and the distance check.
     */
    private Location location;
    private Box<Visit> boxVisits;
    private Box<Region> boxRegions;
    private Box<Location> boxLocations;
    private Box<Round> boxRounds;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.VISIT;
    }

    /** A new visit of the household. */
    public VisitFormUtil(Fragment fragment, Context context, Household household, FormUtilListener<Visit> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.VISIT), listener);
        this.household = household;
        // Boxes first, since `initialize` reads `boxLocations` to find the location.
        initBoxes();
        initialize();
    }

    public VisitFormUtil(Fragment fragment, Context context, Household household, Visit visit, FormUtilListener<Visit> listener) {
        // Editing rebuilds the form from the visit's collected id and keeps the visit as the
        // entity that `onModeEdit` reloads by id.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.VISIT, visit.collectedId), visit, listener);
        this.household = household;
        initBoxes();
        initialize();
        // Assigned after `initialize`; `onModeEdit` updates this existing record instead of
        // creating a second one.
        collectedData = CoreEventRecords.recordOf(visit.collectedId);
    }

    public static VisitFormUtil newInstance(Mode mode, Fragment fragment, Context context, Household household,
                                            Visit visit, FormUtilListener<Visit> listener) {
        if (mode == Mode.CREATE) return new VisitFormUtil(fragment, context, household, listener);
        if (mode == Mode.EDIT) return new VisitFormUtil(fragment, context, household, visit, listener);
        // Any other mode yields no helper, so callers get null.
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxVisits = ObjectBoxDatabase.get().boxFor(Visit.class);
        boxRegions = ObjectBoxDatabase.get().boxFor(Region.class);
        boxLocations = ObjectBoxDatabase.get().boxFor(Location.class);
        boxRounds = ObjectBoxDatabase.get().boxFor(Round.class);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // `findFirst` returns the first matching location or null, which leaves `location` null.
        location = household == null || household.location == null ? null
                : boxLocations.query(Location_.code.equal(household.location)).build().findFirst();
    }

    @Override
    protected void preloadValues() {
        Round round = Rounds.today(boxRounds);
        // With no round for today the visit is numbered under round 0.
        int roundNumber = round == null ? 0 : round.roundNumber;
        // The lambda tells the code generator whether a candidate code is already used by a stored
        // visit.
        preloadedMap.put(Inputs.visitCode, CoreEventRecords.visitCode(codeGenerator, household.code, roundNumber,
                code -> boxVisits.query(Visit_.code.equal(code)).build().count() > 0));
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.householdName, household.name);
        preloadedMap.put(Inputs.roundNumber, String.valueOf(roundNumber));
        // Today's date in Gregorian year-month-day form, the value the date check and
        // `readAnswers` parse back.
        preloadedMap.put(Inputs.visitDate, DateUtil.formatGregorianYMD(new Date()));
        // A household registered in this session is visited because it is new.
        if (household.recentlyCreated) {
            // Other households get no reason pre-filled and the worker must choose one.
            preloadedMap.put(Inputs.visitReason, HhlMappers.VISIT_REASON_NEW_HOUSEHOLD);
        }
        preloadedMap.put(Inputs.visitLocation, HhlMappers.VISIT_PLACE_HOME);
        preloadedMap.put("hdssSite", getSiteName());
        // A household without a region code, or with a code that matches nothing, passes a null
        // region to `RegionHierarchy.of`.
        Region region = household.region == null ? null
                : boxRegions.query(Region_.code.equal(household.region)).build().findFirst();
        preloadedMap.putAll(HouseholdIdentification.forMember(household, RegionHierarchy.of(region, boxRegions), user));
        preloadedMap.put("modules", getUserModulesCodes());
        // The position taken when the visit was started belongs to this form only once.
        if (FirstVisitPosition.takeFor(location, false)) {
            preloadedMap.put(Inputs.gps, location.gpsLatitude + " " + location.gpsLongitude + " "
                    + text(location.gpsAltitude) + " " + text(location.gpsAccuracy));
        }
    }

    /**
     * Turns a missing altitude or accuracy into an empty field, so the GPS text always keeps four
     * space-separated parts.
     */
    private static String text(Double number) {
        return number == null ? "" : number.toString();
    }

    /**
     * Editing adds nothing beyond what the saved form already holds.
     */
    @Override
    protected void preloadUpdatedValues() {
    }

    /**
     * Checks run in order and the first failure is returned with its column and message, so only
     * one error shows at a time.
     */
    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        ColumnValue code = values.get(Inputs.visitCode);
        // A missing or blank visit code fails before anything else is checked.
        if (code == null || StringUtil.isBlank(code.getValue())) {
            return new ValidationResult(code, context.getString(R.string.core_event_required_lbl));
        }
        Date visitDate = CoreEventRecords.dateAnswer(values, Inputs.visitDate);
        // An unparsed or empty date skips this check; only a date after now fails.
        if (visitDate != null && visitDate.after(new Date())) {
            return new ValidationResult(values.get(Inputs.visitDate), context.getString(R.string.core_event_date_in_future_lbl));
        }
        ColumnValue reason = values.get(Inputs.visitReason);
        // An answered reason that `HhlMappers` cannot map to a `VisitReason` is treated as
        // unanswered.
        if (reason != null && HhlMappers.toVisitReason(reason.getValue()) == null) {
            return new ValidationResult(reason, context.getString(R.string.core_event_required_lbl));
        }
        boolean possible = HhlMappers.isYes(answer(values, Inputs.visitPossible));
        ColumnValue whyNot = values.get(Inputs.whyNotvisit);
        // The reason for no visit is only checked when the visit was not possible, and only if
        // that column is present.
        if (!possible && whyNot != null && HhlMappers.toNoVisitReason(whyNot.getValue()) == null) {
            return new ValidationResult(whyNot, context.getString(R.string.core_event_required_lbl));
        }
        ColumnValue relationOther = values.get(Inputs.respondentRelationOther);
        // When a visit took place and the chosen relation needs specifying, the free-text relation
        // must not be blank.
        if (possible && relationOther != null && RespondentRelation.needsSpecifying(answer(values, Inputs.respondentRelation))
                && StringUtil.isBlank(relationOther.getValue())) {
            return new ValidationResult(relationOther, context.getString(R.string.core_event_specify_lbl));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // Writes the household's collected id into the answers so the saved form carries its link
        // to the household.
        CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
    }

    /**
     * Shared by create and edit, so each mapped field is overwritten from the answers on every
     * save. The GPS fields are the exception: they change only when a GPS answer is present, so
     * clearing the position on an edit keeps the earlier values.
     */
    private void readAnswers(CollectedDataMap values, Visit visit) {
        visit.code = answer(values, Inputs.visitCode);
        visit.householdCode = household.code;
        visit.visitDate = CoreEventRecords.dateAnswer(values, Inputs.visitDate);
        String round = answer(values, Inputs.roundNumber);
        // A blank round becomes null. Otherwise the trimmed text goes to `Integer.valueOf`, which
        // throws `NumberFormatException` for non-digits.
        visit.roundNumber = StringUtil.isBlank(round) ? null : Integer.valueOf(round.trim());
        visit.visitReason = HhlMappers.toVisitReason(answer(values, Inputs.visitReason));
        // The other-reason text is kept only for `VisitReason.OTHER`, so changing the reason on an
        // edit clears stale text.
        visit.otherReason = visit.visitReason == VisitReason.OTHER ? answer(values, Inputs.visitReasonOther) : null;
        visit.visitPossible = HhlMappers.isYes(answer(values, Inputs.visitPossible));
        // Both not-possible fields are nulled when the visit took place.
        visit.visitNotPossibleReason = visit.visitPossible ? null : HhlMappers.toNoVisitReason(answer(values, Inputs.whyNotvisit));
        visit.otherReasonnot = visit.visitPossible ? null : answer(values, Inputs.otherReasonnot);
        visit.visitLocation = HhlMappers.toVisitLocation(answer(values, Inputs.visitLocation));
        visit.visitLocationOther = answer(values, Inputs.visitLocationOther);

        visit.respondentCode = answer(values, Inputs.respondentCode);
        visit.nameRespondent = answer(values, Inputs.nameRespondent);
        String resident = answer(values, Inputs.residentInhh);
        // A blank answer stays null, meaning unanswered, rather than becoming false.
        visit.residentInhh = StringUtil.isBlank(resident) ? null : HhlMappers.isYes(resident);
        visit.respondentRelation = answer(values, Inputs.respondentRelation);
        String interpreter = answer(values, Inputs.needInterpreter);
        visit.needInterpreter = StringUtil.isBlank(interpreter) ? null : HhlMappers.isYes(interpreter);
        // The interpreter's name is kept only when an interpreter was needed; a null or false
        // answer clears it.
        visit.nameInterpreter = Boolean.TRUE.equals(visit.needInterpreter) ? answer(values, Inputs.nameInterpreter) : null;

        visit.eventDeath = VisitEvents.answer(answer(values, Inputs.eventDeath));
        // Each count is read together with its yes/no event answer, so `VisitEvents` can decide
        // the count from both.
        visit.eventDeathCount = VisitEvents.count(answer(values, Inputs.eventDeath), answer(values, Inputs.eventDeathCount));
        visit.eventMovedIn = VisitEvents.answer(answer(values, Inputs.eventMovedIn));
        visit.eventMovedInCount = VisitEvents.count(answer(values, Inputs.eventMovedIn), answer(values, Inputs.eventMovedInCount));
        visit.eventMovedOut = VisitEvents.answer(answer(values, Inputs.eventMovedOut));
        visit.eventMovedOutCount = VisitEvents.count(answer(values, Inputs.eventMovedOut), answer(values, Inputs.eventMovedOutCount));

        ColumnValue gps = values.get(Inputs.gps);
        // A blank GPS answer counts as no position; otherwise `getGpsValues` yields a map keyed as
        // read below.
        Map<String, Double> point = gps == null || StringUtil.isBlank(gps.getValue()) ? null : gps.getGpsValues();
        if (point != null) {
            visit.gpsLatitude = point.get("gpsLat");
            visit.gpsLongitude = point.get("gpsLon");
            visit.gpsAltitude = point.get("gpsAlt");
            visit.gpsAccuracy = point.get("gpsAcc");
            // Only the distance from the household's location is kept from the check, using the
            // default radius.
            visit.gpsDistance = VisitGpsCheck.check(location, visit.gpsLatitude, visit.gpsLongitude,
                    visit.gpsAccuracy, VisitGpsCheck.DEFAULT_RADIUS_METRES).distance;
            visit.gpsDistanceReason = VisitGpsCheck.typedReason(answer(values, Inputs.gpsDistanceReason));
        }
    }

    /** A visit not possible because of the house itself gives the household that status. */
    private void updateHouseholdStatus(Visit visit) {
        // A null status means the visit outcome does not change the household.
        HouseholdStatus status = VisitHouseholdStatus.after(visit.visitPossible, visit.visitNotPossibleReason, false);
        if (status != null) {
            // Reloads the stored household, so only its status changes and no other stale
            // in-memory field is written back. The field is then pointed at the stored copy.
            Household stored = boxHouseholds.get(household.id);
            stored.status = status;
            boxHouseholds.put(stored);
            household = stored;
        }
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        Visit visit = new Visit();
        readAnswers(values, visit);
        visit.collectedId = answer(values, "id");
        visit.recentlyCreated = true;
        visit.recentlyCreatedUri = result.getFilename();
        // The visit is stored before the record is built, because ObjectBox assigns `visit.id` on
        // this first put and the record needs that id.
        boxVisits.put(visit);
        updateHouseholdStatus(visit);

        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.VISIT, visit.id, visit.code,
                household.name, visit.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        // Kept so `onFinishedExtensionCollection` reports the saved visit.
        entity = visit;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Reloaded by id so the answers are applied to the stored visit rather than the instance
        // the form was opened with.
        Visit visit = boxVisits.get(entity.id);
        readAnswers(values, visit);
        boxVisits.put(visit);
        updateHouseholdStatus(visit);

        // The visit code may have changed, so the record's code is brought in line and its update
        // date refreshed.
        collectedData.formEntityCode = visit.code;
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = visit;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener == null) return;
        // The listener always receives an empty map of extra data.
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
        // The form's own functions are tried first, and `HhlCalls` only when they return null.
        String result = functions.resolve(function, params);
        return result != null ? result : HhlCalls.resolve(function, params);
    }

    @Override
    protected void collectForm() {
        // Collection needs no extra steps, so it goes straight to the shared collection routine.
        executeCollectForm();
    }
}
