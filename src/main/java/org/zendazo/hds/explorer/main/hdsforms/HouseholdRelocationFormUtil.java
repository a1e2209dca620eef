/*
 * Runs the household relocation form, from picking who moves to saving the resulting residency and
 * household changes. In create mode a chain of dialogs picks the movers, inside or outside, and
 * then a destination location (whole household) or a household to join (some members); only then
 * is the form opened, with those choices preloaded. On save, either the whole household is given
 * the new location, or the movers' open residencies and head relationships in the origin household
 * are closed and, for inside moves, new ones are opened in the joined household. The ids of every
 * row touched, copies of the movers before the change and any household whose head was set are
 * written as a JSON string map into a SavedEntityState keyed by the relocation id. The edit path
 * reads that map to shift the saved dates, and the static undo reads it to revert everything.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.Locations;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.fragment.HouseholdPickerDialog;
import org.zendazo.hds.explorer.fragment.LocationFlows;
import org.zendazo.hds.explorer.fragment.MemberTickDialog;
import org.zendazo.hds.explorer.fragment.search.AreaChooserSheet;
import org.zendazo.hds.explorer.fragment.search.AreaLevels;
import org.zendazo.hds.explorer.main.hdsforms.migration.MigrationMappers;
import org.zendazo.hds.explorer.main.hdsforms.migration.MoveDates;
import org.zendazo.hds.explorer.main.hdsforms.relocation.HouseholdMove;
import org.zendazo.hds.explorer.main.hdsforms.relocation.RelocationTicks;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.HeadRelationship_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdRelocation;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.RepeatColumnValue;
import org.zendazo.hds.forms.model.RepeatObject;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * Household relocation form: the residents are ticked as moving or staying ({@link RelocationTicks}).
 *
 * <ul>
 *     <li>inside, whole household: the household moves to a new location</li>
 *     <li>inside, some members: the movers join another household, with a relation to its head</li>
 *     <li>outside: the movers' residencies and head relationships are closed</li>
 * </ul>
 *
 * What changed is kept in a {@link SavedEntityState} so that an edit can adjust it and {@link #undo} can revert it.
 */
public class HouseholdRelocationFormUtil extends FormUtil<HouseholdRelocation> {

    /**
     * Passed to coreForm by both constructors and returned by definitionFormId, so the form
     * definition and the saved data use the same id.
     */
    static final String FORM_ID = "rawHouseholdRelocation";
    @Override
    protected String definitionFormId() {
        return FORM_ID;
    }


    /**
     * Codes of relocationDestination: compared with the form's answer and stored unchanged on the
     * HouseholdRelocation record, so they must match the form's choice values.
     */
    public static final String INSIDE = "1";

    public static final String OUTSIDE = "2";

    /**
     * Values of memberMoves in each members repeat row; ticksOf treats only MOVES as moving, so
     * any other value, including a missing answer, counts as staying.
     */
    public static final String MOVES = "1";

    public static final String STAYS = "0";

    /**
     * Supplies the code and date preloaded into the form, the upper limit of the relocation date
     * and the visit id on the collected data record.
     */
    private Visit visit;

    /**
     * Set by the household picker in create mode or loaded from destinationHouseholdId in edit
     * mode; moveMembers reads its id for every inside partial move.
     */
    private Household destinationHousehold; // null when the household moves whole / outside

    /**
     * Assigned only by the members dialog in create mode and never in edit mode, so there it stays
     * null and movesHousehold, joinsHousehold and moversResidencyStartDate treat it as "no ticks".
     */
    private RelocationTicks ticks;  // who moves, as picked in the members dialog

    /**
     * Set to INSIDE or OUTSIDE by the inside/outside dialog, or copied from the stored relocation
     * when editing.
     */
    private String relocationDestination;   // inside or outside

    /**
     * For whole moves it comes from the location chooser; for partial moves it is the chosen
     * household's location, so both inside cases have a location to preload.
     */
    private Location destination;   // NULL for outside

    /**
     * Filled only in create mode; its order is the order of the dialog entries and of the members
     * repeat rows.
     */
    private List<Member> residents = new ArrayList<>(); // who could move
    /**
     * Found with getHeadOfHousehold in create mode only; in edit mode it stays null and ticksOf
     * falls back to the head code saved on the relocation.
     */
    private Member headMember;

    private Box<Member> boxMembers;
    private Box<Region> boxRegions;
    private Box<HeadRelationship> boxHeadRelationships;
    private Box<Residency> boxResidencies;
    private Box<HouseholdRelocation> boxHouseholdRelocations;

    /**
     * Keys of the saved state map; the four id keys hold comma-joined ObjectBox ids written by
     * joined and read back by idsOf.
     */
    private static final String STATE_CLOSED_RESIDENCIES = "closedResidencies";
    private static final String STATE_CLOSED_RELATIONSHIPS = "closedHeadRelationships";
    private static final String STATE_NEW_RESIDENCIES = "newResidencies";
    private static final String STATE_NEW_RELATIONSHIPS = "newHeadRelationships";
    /**
     * Holds the code of the joined household whose head moveMembers filled in, so undo can clear
     * it and headOfJoinedBefore can ignore it.
     */
    private static final String STATE_HEADED_HOUSEHOLD = "headedHousehold";

    /**
     * Holds a JSON array of Member copies taken before the movers were changed, restored as they
     * are by undo.
     */
    private static final String STATE_PREVIOUS_MEMBERS = "previousMembers";

    /**
     * The saved state is stored and looked up under this key together with HOUSEHOLD_RELOCATION
     * and the relocation id.
     */
    public static final String SAVED_ENTITY_OBJECT_KEY = "householdRelocationFormUtilState";

    public HouseholdRelocationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                       FormUtilListener<HouseholdRelocation> listener) {
        // Boxes must exist before initialize, because initialize queries residents and the head
        // through them.
        super(fragment, context, coreForm(FORM_ID), listener);
        this.household = household;
        this.visit = visit;
        initBoxes();
        initialize();
    }

    public HouseholdRelocationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                       HouseholdRelocation relocation, FormUtilListener<HouseholdRelocation> listener) {
        // The relocation given here becomes entity, which initialize reads to restore the
        // destination choices.
        super(fragment, context, coreForm(FORM_ID, relocation), relocation, listener);
        this.household = household;
        this.visit = visit;
        initBoxes();
        initialize();
    }

    public static HouseholdRelocationFormUtil newInstance(FormUtil.Mode mode, Fragment fragment, Context context, Visit visit, Household household,
                                                          HouseholdRelocation relocation, FormUtilListener<HouseholdRelocation> listener) {

        // Any mode other than CREATE or EDIT gets null back, so callers must check the result.
        if (mode == FormUtil.Mode.CREATE) {
            return new HouseholdRelocationFormUtil(fragment, context, visit, household, listener);
        }

        if (mode == FormUtil.Mode.EDIT) {
            return new HouseholdRelocationFormUtil(fragment, context, visit, household, relocation, listener);
        }
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        this.boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        this.boxRegions = ObjectBoxDatabase.get().boxFor(Region.class);
        this.boxHeadRelationships = ObjectBoxDatabase.get().boxFor(HeadRelationship.class);
        // Also assigns boxHouseholds, a field declared in FormUtil, which this class uses for
        // every household read and write.
        this.boxHouseholds = ObjectBoxDatabase.get().boxFor(Household.class);
        this.boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        this.boxHouseholdRelocations = ObjectBoxDatabase.get().boxFor(HouseholdRelocation.class);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Create mode loads who can move and the current head from the database; the dialogs later
        // build on these two.
        if (this.currentMode == FormUtil.Mode.CREATE) {
            this.headMember = getHeadOfHousehold(household);
            residents = Queries.getHouseholdResidents(this.boxResidencies, this.boxMembers, household.code);

        } else if (this.currentMode == FormUtil.Mode.EDIT) {
            // Edit mode rebuilds the destination from the stored relocation instead of running the
            // dialogs; residents and headMember are left empty.
            this.relocationDestination = entity.relocationDestination;
            this.destination = Locations.get().byCode(entity.destinationLocationId);
            // A blank id means the relocation was a whole-household or outside move, so no
            // household was joined.
            this.destinationHousehold = StringUtil.isBlank(entity.destinationHouseholdId) ? null : Queries.getHouseholdByCode(this.boxHouseholds, entity.destinationHouseholdId);
        }
    }




    private Region regionOf(String code) {
        // Blank codes give null without a query; otherwise the first region with that code, or
        // null if none matches.
        if (StringUtil.isBlank(code)) {
            return null;
        }
        else {
            return boxRegions.query(Region_.code.equal(code)).build().findFirst();
        }
    }

    // ---- move-mode flags derived from who moves and where ---------------------------------

    /** Whether the relocation stays inside the study area. */
    private boolean isInside() {
        // Only the exact code "1" counts as inside; a null destination counts as not inside.
        return INSIDE.equals(relocationDestination);
    }

    private boolean movesHousehold() {
        // True only for inside moves where every resident was ticked; inside partial moves fall to
        // joinsHousehold, and outside moves make both flags false.
        return isInside() && this.ticks != null && this.ticks.isWholeHousehold();
    }

    private boolean joinsHousehold() {
        return isInside() && this.ticks != null && !this.ticks.isWholeHousehold();
    }

    // ---- open-row lookups and the opening date of a residency move ------------------------

    private Residency openResidencyOf(String memberCode) {
        // "Open" means endType NOT_APPLICABLE; if a member has several open residencies in this
        // household, the one with the latest start date is returned, else null.
        return this.boxResidencies.query(Residency_.memberCode.equal(memberCode)
                        .and(Residency_.householdCode.equal(household.code))
                        .and(Residency_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code)))
                .orderDesc(Residency_.startDate).build().findFirst();
    }

    private HeadRelationship openHeadRelationshipOf(String memberCode) {
        // Same rule as openResidencyOf, applied to head relationships: the open row in the origin
        // household with the newest start, or null.
        return this.boxHeadRelationships.query(HeadRelationship_.memberCode.equal(memberCode)
                        .and(HeadRelationship_.householdCode.equal(household.code))
                        .and(HeadRelationship_.endType.equal(HeadRelationshipEndType.NOT_APPLICABLE.code)))
                .orderDesc(HeadRelationship_.startDate).build().findFirst();
    }

    /** Latest open residency/relationship start date among the movers (null when there is none or the whole household moves). */
    private Date moversResidencyStartDate() {
        // Example: movers whose open rows started on day 10, day 40 and day 25 give day 40; null
        // start dates are skipped, so all-null input leaves null.
        Date latest = null;
        // Whole-household moves close no member rows, so they skip the scan and return null, and
        // the date check in onFormValidate then does nothing.
        if (this.ticks != null && !movesHousehold()) {
            for (Date start : openStartDatesOf(this.ticks.moving())) {
                if (start != null && (latest == null || start.after(latest))) {
                    latest = start;
                }
            }
        }
        return latest;
    }

    private List<Date> openStartDatesOf(Iterable<String> movers) {
        // Each mover adds up to two dates, one for its open residency and one for its open head
        // relationship; null start dates are kept in the list as they are.
        List<Date> dates = new ArrayList<>();
        for (String memberCode : movers) {
            Residency online = openResidencyOf(memberCode);
            HeadRelationship headLink = openHeadRelationshipOf(memberCode);
            if (online != null) {
                dates.add(online.startDate);
            }
            if (headLink != null) {
                dates.add(headLink.startDate);
            }
        }
        return dates;
    }

    // ---- load values for xml ----

    @Override
    protected void preloadValues() {

        // Keys match the form's field names; optional values use an empty string rather than null.
        this.preloadedMap.put("visitCode", this.visit.code);
        this.preloadedMap.put("visitDate", this.visit.visitDate == null ? "" : DateUtil.formatGregorianYMD(this.visit.visitDate));
        this.preloadedMap.put("householdCode", this.household.code);
        this.preloadedMap.put("originLocationId", this.household.location == null ? "" : this.household.location);
        this.preloadedMap.put("headCode", this.headMember == null ? "" : this.headMember.code);
        this.preloadedMap.put("headName", this.headMember == null ? "" : this.headMember.name);
        // Counts come from the members dialog's ticks, which must already be set, so this runs
        // only after the create-mode dialogs.
        this.preloadedMap.put("membersMoving", this.ticks.moving().size()+"");
        this.preloadedMap.put("membersStaying", this.ticks.staying().size()+"");
        this.preloadedMap.put("relocationDestination", this.relocationDestination); //internal or external
        this.preloadedMap.put("destinationLocationId", this.destination == null ? "" : this.destination.code);
        this.preloadedMap.put("destinationLocationName", this.destination == null ? "" : this.destination.name);
        // Empty for whole and outside moves, which have no destination household.
        this.preloadedMap.put("destinationHouseholdId", this.destinationHousehold != null ? this.destinationHousehold.code : "");

        // One repeat row per resident, in residents order, each marking whether that member moves
        // and joins.
        RepeatObject obj = new RepeatObject();

        for (Member mb : this.residents) {
            boolean moves = this.ticks.moves(mb.code);
            // memberJoins is "1" only for a mover in an inside partial move; movers leaving the
            // area or moving with the whole household get "0".
            boolean joins = moves && joinsHousehold();
            Map<String, String> item = obj.createNewObject();
            item.put("memberCode", mb.code);
            item.put("memberName", mb.name);
            item.put("memberMoves", moves ? MOVES : STAYS); //1 -> moves : 0 -> stays
            item.put("memberJoins", joins ? "1" : "0");
        }

        this.preloadedMap.put("members", obj);
        this.preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {

    }

    // ---- collect an answer back from the repeat: movers become ticks + collected data ----

    /**
     * Reads the members repeat back into ticks (who moves), with the household head, or else the
     * head saved on the relocation, as the ticks' head.
     *
     * @param relationsOut filled member code -> relationHead value.
     */
    private RelocationTicks ticksOf(RepeatColumnValue repeat, Map<String, String> relationsOut) {
        // residentIds keeps the row order and the LinkedHashMap keeps the ticks in that same
        // order; a member code seen twice keeps the tick and relation of its last row.
        List<String> residentIds = new ArrayList<>();
        Map<String, Boolean> ticked = new LinkedHashMap<>();

        if (repeat != null) {
            for (int i = 0; i < repeat.getCount(); i++) {
                ColumnValue idValue = repeat.get("memberCode", i);
                ColumnValue moveValue = repeat.get("memberMoves", i);
                ColumnValue relationValue = repeat.get("relationHead", i);

                // Rows without a member code add nothing: no resident, tick or relation.
                if (idValue != null && !StringUtil.isBlank(idValue.getValue())) {
                    residentIds.add(idValue.getValue());
                    // A missing memberMoves answer counts as staying.
                    ticked.put(idValue.getValue(), moveValue != null && MOVES.equals(moveValue.getValue()));
                    // A missing relationHead answer is stored as null, which checkRelations and
                    // moveMembers receive as such.
                    relationsOut.put(idValue.getValue(), relationValue == null ? null : relationValue.getValue());
                }
            }
        }

        // The head comes from the database in create mode, from the stored relocation in edit
        // mode, and is null when neither has one.
        String headId = this.headMember != null ? this.headMember.code : this.entity != null ? this.entity.headCode : null;
        RelocationTicks ticks = new RelocationTicks(residentIds, headId);
        // Ticks are applied only after the RelocationTicks is built with the full resident list
        // and head.
        for (Map.Entry<String, Boolean> mark : ticked.entrySet()) {
            ticks.tick(mark.getKey(), mark.getValue());
        }
        return ticks;
    }

    private String messageOf(RelocationTicks.Problem problem) {
        // Also passed to MemberTickDialog as its message source, so the dialog and the form report
        // the same text; NONE gives an empty string.
        switch (problem) {
            case NOBODY_MOVES:
                return context.getString(R.string.household_relocation_nobody_moves_lbl);
            case HEAD_MUST_STAY:
                return context.getString(R.string.household_relocation_head_must_stay_lbl);
            case RELATION_MISSING:
                return context.getString(R.string.household_relocation_relation_missing_lbl);
            case HEAD_NOT_FREE:
                return context.getString(R.string.household_relocation_head_not_free_lbl);
            case HEAD_NEEDED:
                return context.getString(R.string.household_relocation_head_needed_lbl);
            case NONE:
            default:
                return "";
        }
    }

    // ---- validate fields in xml ---

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap data) {

        // Checks run in a fixed order and the first failure is returned, so the user sees one
        // error at a time, attached to the field at fault.
        ColumnValue visitCode = data.get("visitCode");
        ColumnValue householdCode = data.get("householdCode");
        ColumnValue relocationDestination = data.get("relocationDestination");
        ColumnValue relocationDate = data.get("relocationDate");
        ColumnValue destinationLocation = data.get("destinationLocationId");
        ColumnValue destinationHousehold = data.get("destinationHouseholdId");
        ColumnValue reason = data.get("relocationReason");
        ColumnValue reasonOther = data.get("relocationReasonOther");
        ColumnValue marstatChange = data.get("relocationMarstatChange");
        RepeatColumnValue repMembers = data.getRepeatColumn("members");

        String visitCodeVal = visitCode.getValue();
        String householdCodeVal = householdCode.getValue();
        String destinationVal = relocationDestination.getValue(); // 1 => inside / 2 => outside
        Date relocationDateVal = relocationDate.getDateValue();
        String destinationLocationVal = destinationLocation == null ? null : destinationLocation.getValue();
        String destinationHouseholdVal = destinationHousehold == null ? null : destinationHousehold.getValue();
        String reasonVal = reason.getValue();

        boolean isInsideVal = INSIDE.equals(destinationVal);

        Map<String, String> relations = new HashMap<>();
        // Ticks are rebuilt from the form's answers rather than taken from this.ticks, so the rows
        // as edited in the form are what gets checked; relations is filled on the way for
        // checkRelations.
        RelocationTicks ticks = ticksOf(repMembers, relations);

        // members problems are shown on the first row of the repeat
        ColumnValue localResidentsField = repMembers != null && repMembers.getCount() != 0 ? repMembers.get("memberMoves", 0) :householdCode;

        if (StringUtil.isBlank(visitCodeVal)) {
            String msg = context.getString(R.string.household_filter_dialog_visit_code_empty_lbl);
            return new ValidationResult(visitCode, msg);
        }

        if (StringUtil.isBlank(householdCodeVal)) {
            String msg = context.getString(R.string.household_relocation_household_code_empty_lbl);
            return new ValidationResult(householdCode, msg);
        }

        // Any destination other than "1" or "2", including an empty answer, is refused here before
        // the ticks are checked.
        if (!INSIDE.equals(destinationVal) && !OUTSIDE.equals(destinationVal)) {
            String msg = context.getString(R.string.household_relocation_destination_empty_lbl);
            return new ValidationResult(relocationDestination, msg);
        }

        // Problems found in the ticks are reported on the first repeat row's memberMoves, or on
        // householdCode when the repeat is empty or missing.
        RelocationTicks.Problem ticksProblem = ticks.check();
        if (ticksProblem != RelocationTicks.Problem.NONE) {
            return new ValidationResult(localResidentsField, messageOf(ticksProblem));
        }

        // Both inside cases need a location: whole moves pick one and partial moves take the
        // joined household's location.
        if (isInsideVal && StringUtil.isBlank(destinationLocationVal)) {
            String msg = context.getString(R.string.household_relocation_destination_empty_lbl);
            return new ValidationResult(destinationLocation, msg);
        }

        // A whole household may not move to the location it already has; this check runs only when
        // creating.
        if (currentMode == Mode.CREATE && isInsideVal && ticks.isWholeHousehold() && destinationLocationVal.equals(this.household.location)) {
            String msg = context.getString(R.string.household_relocation_same_area_lbl, destinationLocationVal);
            return new ValidationResult(destinationLocation, msg);
        }

        if (isInsideVal && !ticks.isWholeHousehold()) {
            // A partial inside move must name a household, and not the one the members are
            // leaving.
            if (StringUtil.isBlank(destinationHouseholdVal) || destinationHouseholdVal.equals(householdCodeVal)) {
                String msg = context.getString(R.string.household_relocation_destination_household_empty_lbl);
                return new ValidationResult(destinationHousehold, msg);
            }

            // check the movers' relations, knowing whether the joined household already has a head
            Household joined = Queries.getHouseholdByCode(this.boxHouseholds, destinationHouseholdVal);
            // promote is true when the joined household already has a head that was not set by
            // this relocation itself; checkRelations judges the relations against that.
            boolean promote = joined != null && headOfJoinedBefore(joined) != null;
            RelocationTicks.Problem relationsProblem = ticks.checkRelations(relations, promote);
            if (relationsProblem != RelocationTicks.Problem.NONE) {
                return new ValidationResult(localResidentsField, messageOf(relationsProblem));
            }
        }

        // The date must be set, not later than now and not later than the visit date, checked in
        // that order.
        if (relocationDateVal == null) {
            String msg = context.getString(R.string.household_filter_dialog_event_date_empty_lbl);
            return new ValidationResult(relocationDate, msg);
        } else if (relocationDateVal.after(new Date())) {
            String msg = context.getString(R.string.household_filter_dialog_event_date_not_great_today_lbl);
            return new ValidationResult(relocationDate, msg);
        } else if (this.visit.visitDate != null && relocationDateVal.after(visit.visitDate)) {
            String msg = context.getString(R.string.household_relocation_event_date_not_after_visit_lbl);
            return new ValidationResult(relocationDate, msg);
        }

        // the relocation cannot happen before the movers' current residencies started
        Date movingFrom = moversResidencyStartDate();
        if (movingFrom != null && relocationDateVal.before(movingFrom)) {
            String msg = context.getString(R.string.household_relocation_event_date_not_before_residency_lbl);
            return new ValidationResult(relocationDate, msg);
        }

        // Reason checks come last: first the reason itself, then the extra answers that
        // MigrationMappers says that reason needs.
        if (StringUtil.isBlank(reasonVal)) {
            String msg = context.getString(R.string.household_filter_dialog_reason_empty_lbl);
            return new ValidationResult(reason, msg);
        }

        // some reasons ask for the other-reason text, others for the marital status change
        if (MigrationMappers.reasonNeedsText(reasonVal) && (reasonOther == null || StringUtil.isBlank(reasonOther.getValue()))) {
            String msg = context.getString(R.string.household_relocation_reason_other_empty_lbl);
            return new ValidationResult(reasonOther, msg);
        }

        if (MigrationMappers.reasonAsksMaritalChange(reasonVal) && (marstatChange == null || StringUtil.isBlank(marstatChange.getValue()))) {
            String msg = context.getString(R.string.household_relocation_marstat_change_empty_lbl);
            return new ValidationResult(marstatChange, msg);
        }

        return ValidationResult.noErrors();
    }

    /**
     * The head of the joined household; when editing, a head that this relocation itself set on
     * that household does not count (null is returned).
     */
    private Member headOfJoinedBefore(Household joined) {
        // Example: editing a relocation that made M the head of household H, with H's saved
        // headedHousehold equal to H, returns null, so H is still treated as headless and M's
        // relation is checked as before.
        Member head = getHeadOfHousehold(joined);
        // When creating, or when the household has no open head relationship, the head is returned
        // as found.
        if (head == null || currentMode == Mode.CREATE) {
            return head;
        }
        SavedEntityState saved = getEntityState(CoreFormEntity.HOUSEHOLD_RELOCATION, this.entity.id, SAVED_ENTITY_OBJECT_KEY);

        Map<String, String> state = getSavedStateMap(saved);
        // A saved state without the headedHousehold key gives null from the map, so the head found
        // is returned.
        return joined.code.equals(state.get(STATE_HEADED_HOUSEHOLD)) ? null : head;
    }

    // ---- before the form is finished . Set values in xml depending on other values ----
    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap data) {
        // Written on every save, whatever the other answers, so the form data carries the
        // household's collected id.
        data.get("collectedHouseholdId").setValue(this.household.collectedId);

        // map each relationHead answer to its head relationship type
        RepeatColumnValue repMembers = data.getRepeatColumn("members");

        // Each row's relationHead answer is translated into the form's headRelationshipType
        // column; rows missing either column are left as they are.
        if (repMembers != null) {
            for (int i = 0; i < repMembers.getCount(); i++) {
                ColumnValue relation = repMembers.get("relationHead", i);
                ColumnValue join = repMembers.get("headRelationshipType", i);

                if (relation != null && join != null) {
                    String joinValue = MigrationMappers.toHeadRelationshipType(relation.getValue());
                    // A relation MigrationMappers cannot map becomes an empty string rather than
                    // null.
                    join.setValue(joinValue == null ? "" : joinValue);
                }
            }
        }
    }

    // ---- move household (origin changes) ----

    private void moveHousehold(Location destination) {

        // The household is reloaded by id, changed by HouseholdMove and written back, and
        // this.household is replaced so later steps see the new location.
        Household target = this.boxHouseholds.get(this.household.id);
        // HouseholdMove gets the destination and the region hierarchy built from the destination's
        // region; a blank region code passes null to RegionHierarchy.of.
        HouseholdMove.apply(target, destination, RegionHierarchy.of(regionOf(destination.region), this.boxRegions));
        this.boxHouseholds.put(target);
        this.household = target;
    }

    // ---- member migration (closes rows and opens the joins) ----

    private static String joined(List<Long> ids) {
        // Example: ids 5, 9 and 12 give "5,9,12"; an empty list gives "", which idsOf reads back
        // as an empty list.
        StringBuilder out = new StringBuilder();
        for (Long id : ids) {
            out.append(out.length() == 0 ? "" : ",").append(id);
        }
        return out.toString();
    }

    private static List<Long> idsOf(String joined) {
        // Reverses joined: null and "" give an empty list, blank parts are skipped, so "5,,9"
        // gives 5 and 9; a non-numeric part throws NumberFormatException from Long.valueOf.
        List<Long> ids = new ArrayList<>();
        if (joined == null) {
            return ids;
        }

        for (String part : joined.split(",")) {
            if (!StringUtil.isBlank(part)) {
                ids.add(Long.valueOf(part.trim()));
            }
        }
        return ids;
    }

    @Override
    protected List<String> householdsWhoseResidentsChanged() {
        // Adds the joined household to the households whose residents changed, once only, so it is
        // treated as changed as well as the origin.
        List<String> changed = super.householdsWhoseResidentsChanged();
        if (this.destinationHousehold != null && this.destinationHousehold.code != null && !changed.contains(this.destinationHousehold.code)) {
            changed.add(this.destinationHousehold.code);
        }
        return changed;
    }

    /**
     * The movers' open rows in the source household are closed (internal or external out-migration)
     * and, when moving inside, new rows are opened in the destination household.
     *
     * @param relations mover -> relationHead value, mapped to the new relationship's relationshipType.
     */
    private void moveMembers(RelocationTicks ticks, Map<String, String> relations, Date eventDate, boolean internal, Map<String, String> state) {

        // Every row closed or opened and each pre-move member is listed, so that edit can move the
        // dates and undo can revert the rows.
        List<Long> closedResidencies = new ArrayList<>();
        List<Long> closedRelations = new ArrayList<>();
        List<Long> newResidencies = new ArrayList<>();
        List<Long> newRelations = new ArrayList<>();
        List<Member> previousMembers = new ArrayList<>();

        // For inside moves the joined household is reloaded by id, so destinationHousehold must be
        // set; outside moves have no target and no head.
        Household target = internal ? boxHouseholds.get(destinationHousehold.id) : null;
        Member targetHead = target == null ? null : getHeadOfHousehold(target);

        // Example: when the joined household has no head and movers A and B both answered "1", the
        // loop ends on B, so B becomes the head and every new relationship points to B.
        if (internal && targetHead == null) {
            // no head to inherit: a mover whose relation is "1" takes it (the last one if several)
            for (String memberId : ticks.moving()) {
                if ("1".equals(relations.get(memberId))) {
                    targetHead = Queries.getMemberByCode(this.boxMembers, memberId);
                }
            }

            if (targetHead != null) {
                // record the new head on the joined household
                target.headCode = targetHead.code;
                target.headName = targetHead.name;
                this.boxHouseholds.put(target);
                // Recorded so undo can clear the head again and headOfJoinedBefore can ignore it
                // when the relocation is edited.
                state.put(STATE_HEADED_HOUSEHOLD, target.code);
            }
        }

        // opening and closing dates come from the event date and the movers' open start dates
        Date opening = MoveDates.firstDay(eventDate, openStartDatesOf(ticks.moving()));
        // Outside moves close the rows on the event date itself; only inside moves go through
        // MoveDates.lastDay.
        Date closing = internal ? MoveDates.lastDay(eventDate, openStartDatesOf(ticks.moving())) : eventDate;

        for (String memberId : ticks.moving()) {
            Member moving = Queries.getMemberByCode(this.boxMembers, memberId);
            Residency online = openResidencyOf(memberId);

            HeadRelationship headLink = openHeadRelationshipOf(memberId);

            // A mover with no member record is skipped before anything is recorded, so its open
            // rows stay open and undo has nothing for it.
            if (moving == null) {
                continue;   // a resident missing from the device has nothing to move here
            }

            // the member as it was before the move, for undo
            previousMembers.add(boxMembers.get(moving.id));

            if (online != null) {
                // The end type records whether the member went to another household in the area or
                // left the area.
                online.endType = internal ? ResidencyEndType.INTERNAL_OUTMIGRATION : ResidencyEndType.EXTERNAL_OUTMIGRATION;
                online.endDate = closing;
                this.boxResidencies.put(online);
                closedResidencies.add(online.id);
            }

            if (headLink != null) {
                headLink.endType = internal ? HeadRelationshipEndType.INTERNAL_OUTMIGRATION : HeadRelationshipEndType.EXTERNAL_OUTMIGRATION;
                headLink.endDate = closing;
                this.boxHeadRelationships.put(headLink);
                closedRelations.add(headLink.id);
            }

            // Outside moves also end the member record itself on the event date and open no new
            // rows.
            if (!internal) {

                moving.endType = ResidencyEndType.EXTERNAL_OUTMIGRATION;
                moving.endDate = eventDate;
                this.boxMembers.put(moving);

            } else {
                String joinCode = MigrationMappers.toHeadRelationshipType(relations.get(memberId));
                // The relation answer is mapped in the same way onBeforeFormFinished maps it for
                // the form data.
                HeadRelationshipType joinType = HeadRelationshipType.getFrom(joinCode);

                Residency joining = new Residency();
                joining.householdCode = target.code;
                joining.memberCode = memberId;
                joining.startType = ResidencyStartType.INTERNAL_INMIGRATION;
                joining.startDate = opening;
                joining.endType = ResidencyEndType.NOT_APPLICABLE;
                joining.endDate = null;
                // ObjectBox put returns the id of the new row, which is saved so edit and undo can
                // find it again.
                newResidencies.add(this.boxResidencies.put(joining));

                HeadRelationship newHead = new HeadRelationship();
                newHead.householdCode = target.code;
                newHead.memberCode = memberId;
                // Null when the joined household had no head and no mover took the head relation.
                newHead.headCode = targetHead == null ? null : targetHead.code;
                newHead.relationshipType = joinType;
                newHead.startType = HeadRelationshipStartType.INTERNAL_INMIGRATION;
                newHead.startDate = opening;
                newHead.endType = HeadRelationshipEndType.NOT_APPLICABLE;
                newHead.endDate = null;
                newRelations.add(this.boxHeadRelationships.put(newHead));

                // the member now belongs to the destination household
                moving.householdCode = target.code;
                moving.householdName = target.name;
                moving.startType = ResidencyStartType.INTERNAL_INMIGRATION;
                moving.startDate = opening;
                moving.endType = ResidencyEndType.NOT_APPLICABLE;
                moving.endDate = null;
                moving.headRelationshipType = joinType;
                this.boxMembers.put(moving);
            }
        }

        // All five keys are always written; empty lists become "", which later reads give back as
        // no ids.
        state.put(STATE_CLOSED_RESIDENCIES, joined(closedResidencies));
        state.put(STATE_CLOSED_RELATIONSHIPS, joined(closedRelations));
        state.put(STATE_NEW_RESIDENCIES, joined(newResidencies));
        state.put(STATE_NEW_RELATIONSHIPS, joined(newRelations));
        state.put(STATE_PREVIOUS_MEMBERS, new Gson().toJson(previousMembers));
    }

    // ---- onModeCreate ---

    @Override
    protected void onModeCreate(CollectedDataMap data, XmlFormResult result) {
        ColumnValue visitCodeField = data.get("visitCode");
        ColumnValue destinationField = data.get("relocationDestination");
        ColumnValue dateField = data.get("relocationDate");
        ColumnValue reasonField = data.get("relocationReason");
        RepeatColumnValue repMembers = data.getRepeatColumn("members");

        // Field values are taken from the finished form, not from the dialog state, except for the
        // destination objects.
        String visitCodeVal = visitCodeField.getValue();
        String destinationVal = destinationField.getValue();
        boolean isInsideVal = INSIDE.equals(destinationVal);
        Date _relocationDate = dateField.getDateValue();
        String _relocationReason = reasonField.getValue();

        Map<String, String> relations = new HashMap<>();
        RelocationTicks ticks = ticksOf(repMembers, relations);

        boolean wholeMigrates = ticks.isWholeHousehold();
        String originLocation = this.household.location;
        String msg = null;  // codes of the moving members
        // Collects the movers' codes joined by ";", e.g. "A;B"; it stays null if nobody moves.
        for (String memberId : ticks.moving()) { msg = addAffectedMembers(msg, memberId); }

        Map<String, String> state = new HashMap<>();

        // Inside whole moves change only the household, keeping its previous values in the state;
        // all other cases close and open member rows through moveMembers.
        if (isInsideVal && wholeMigrates) {
            // The previous values must be read before moveHousehold writes the new location over
            // them.
            state.putAll(HouseholdMove.previous(this.boxHouseholds.get(household.id)));
            moveHousehold(this.destination);

        } else {
            moveMembers(ticks, relations, _relocationDate, isInsideVal, state);
        }

        // the relocation record
        HouseholdRelocation relocation = new HouseholdRelocation();
        relocation.visitCode = visitCodeVal;
        relocation.householdCode = household.code;
        // The origin was read before any move, so it still holds the old location for whole moves.
        relocation.originLocationId =originLocation;
        relocation.relocationDestination = isInsideVal ? INSIDE : OUTSIDE;
        relocation.destinationLocationId = isInsideVal && this.destination != null ? this.destination.code : null;
        // A destination household is recorded only for inside partial moves; outside and whole
        // moves store null.
        relocation.destinationHouseholdId = isInsideVal && !wholeMigrates && this.destinationHousehold != null ? this.destinationHousehold.code : null;
        relocation.wholeHousehold = wholeMigrates;
        relocation.headCode = this.headMember == null ? null : this.headMember.code;
        relocation.headName = this.headMember == null ? null : this.headMember.name;
        relocation.relocationDate = _relocationDate;
        relocation.relocationReason = _relocationReason;
        relocation.collectedId = data.get("id").getValue();
        relocation.recentlyCreated = true;
        relocation.recentlyCreatedUri = result.getFilename();

        // The put gives the relocation its id, which the saved state and the collected data record
        // both need next.
        this.boxHouseholdRelocations.put(relocation);

        // saved state for the undo (and edit)
        SavedEntityState saved = new SavedEntityState(CoreFormEntity.HOUSEHOLD_RELOCATION, relocation.id, SAVED_ENTITY_OBJECT_KEY, new Gson().toJson(state));
        this.boxSavedEntityStates.put(saved);

        // The label target is the outside text, the destination location code for whole moves, or
        // the joined household code for partial moves.
        String destinationName = !isInsideVal ?
                context.getString(R.string.household_relocation_outside_lbl) :
                wholeMigrates ? relocation.destinationLocationId : relocation.destinationHouseholdId;

        this.collectedData = new CoreCollectedData();
        this.collectedData.visitId = visit.id;
        this.collectedData.formEntity = CoreFormEntity.HOUSEHOLD_RELOCATION;
        this.collectedData.formEntityId = relocation.id;
        this.collectedData.formEntityCode = relocation.householdCode;
        this.collectedData.formEntityCodes = msg;
        // Reads as origin location to new location for whole moves, or origin household to joined
        // household for the other cases.
        this.collectedData.formEntityName = (wholeMigrates ? relocation.originLocationId : relocation.householdCode) + " -> " + destinationName;
        this.collectedData.formUuid = result.getFormUuid();
        this.collectedData.formFilename = result.getFilename();
        this.collectedData.createdDate = new Date();
        this.collectedData.collectedId = data.get("id").getValue();
        this.collectedData.extension.setTarget(getFormExtension(this.collectedData.formEntity));

        this.boxCoreCollectedData.put(this.collectedData);

        // entity now holds the saved relocation, which onFinishedExtensionCollection passes to the
        // listener.
        this.entity = relocation;
    }

    // ---- onModeEdit ----

    @Override
    protected void onModeEdit(CollectedDataMap data, XmlFormResult result) {
        ColumnValue dateField = data.get("relocationDate");
        ColumnValue reasonField = data.get("relocationReason");
        RepeatColumnValue repMembers = data.getRepeatColumn("members");

        Date _relocationDate = dateField.getDateValue();  // the edited relocation date
        String _relocationReason = reasonField.getValue();
        // Destination and whole-household flag come from the stored relocation, so an edit cannot
        // change them; only the date, reason and relations are applied.
        boolean isInsideVal = INSIDE.equals(this.entity.relocationDestination);

        // Whole moves apply the household move again with the destination loaded in initialize;
        // the saved state is not read here.
        if (isInsideVal && this.entity.wholeHousehold) {
            if (this.destination != null) {
                this.moveHousehold(this.destination);
            }

        } else {
            Map<String, String> relations = new HashMap<>();
            // The ticks are not used; the call is made to fill relations with the edited
            // relationHead answers.
            ticksOf(repMembers, relations);   //relations edited for joins

            // start dates of the rows that were closed
            Map<String, String> state = getSavedStateMap(getEntityState(CoreFormEntity.HOUSEHOLD_RELOCATION, this.entity.id, SAVED_ENTITY_OBJECT_KEY));
            // Start dates are taken from the rows closed at creation, which are no longer open, so
            // openStartDatesOf would not find them.
            List<Date> startDates = new ArrayList<>();

            for (Long id : idsOf(state.get(STATE_CLOSED_RESIDENCIES))) {
                Residency online = this.boxResidencies.get(id);
                if (online != null) {
                    startDates.add(online.startDate);
                }
            }

            for (Long id : idsOf(state.get(STATE_CLOSED_RELATIONSHIPS))) {
                HeadRelationship headLink = this.boxHeadRelationships.get(id);
                if (headLink != null) {
                    startDates.add(headLink.startDate);
                }
            }

            // The same MoveDates rules as at creation are applied with the edited date, so closing
            // and opening dates stay consistent with each other.
            Date movingFrom = MoveDates.firstDay(_relocationDate, startDates);
            Date movingThrough = isInsideVal ? MoveDates.lastDay(_relocationDate, startDates) : _relocationDate;

            // closed residencies get the new end date
            for (Long id : idsOf(state.get(STATE_CLOSED_RESIDENCIES))) {
                Residency online = this.boxResidencies.get(id);
                if (online == null) {
                    continue;
                }
                online.endDate = movingThrough;
                this.boxResidencies.put(online);

                // For outside moves the member record's end date follows the edited relocation
                // date, as set when the member left.
                if (!isInsideVal) {
                    Member moverLeft = Queries.getMemberByCode(this.boxMembers, online.memberCode);
                    if (moverLeft != null) {
                        moverLeft.endDate = _relocationDate;
                        this.boxMembers.put(moverLeft);
                    }
                }
            }

            // closed head relationships get the new end date
            for (Long id : idsOf(state.get(STATE_CLOSED_RELATIONSHIPS))) {
                HeadRelationship headLink = this.boxHeadRelationships.get(id);
                if (headLink == null) {
                    continue;
                }
                headLink.endDate = movingThrough;
                this.boxHeadRelationships.put(headLink);
            }

            // new residencies get the new start date
            for (Long id : idsOf(state.get(STATE_NEW_RESIDENCIES))) {
                Residency joining = this.boxResidencies.get(id);
                if (joining == null) {
                    continue;
                }
                joining.startDate = movingFrom;
                this.boxResidencies.put(joining);
            }

            // new head relationships get the new start date and the edited relation
            for (Long id : idsOf(state.get(STATE_NEW_RELATIONSHIPS))) {
                HeadRelationship newHead = this.boxHeadRelationships.get(id);
                if (newHead == null) {
                    continue;
                }
                // An edited relation that cannot be mapped leaves the stored relationship type as
                // it was.
                HeadRelationshipType joinType = HeadRelationshipType.getFrom(MigrationMappers.toHeadRelationshipType(relations.get(newHead.memberCode)));

                newHead.startDate = movingFrom;
                if (joinType != null) {
                    newHead.relationshipType = joinType;
                }

                this.boxHeadRelationships.put(newHead);

                // The joiner's member record gets the same start date and relation as its new head
                // relationship.
                Member joiner = Queries.getMemberByCode(this.boxMembers, newHead.memberCode);
                if (joiner != null) {
                    joiner.startDate = movingFrom;
                    if (joinType != null) {
                        joiner.headRelationshipType = joinType;
                    }
                    this.boxMembers.put(joiner);
                }
            }
        }

        // The stored relocation is reloaded by id and only its date and reason are changed; the
        // destination fields stay as saved.
        HouseholdRelocation relocation = this.boxHouseholdRelocations.get(this.entity.id);
        relocation.relocationDate = _relocationDate;
        relocation.relocationReason = _relocationReason;
        this.boxHouseholdRelocations.put(relocation);

        // The collected data record is stamped with an updated date and saved again.
        this.collectedData.visitId = visit.id;
        this.collectedData.updatedDate = new Date();
        this.boxCoreCollectedData.put(this.collectedData);

        this.entity = relocation;
    }

    /**
     * Reverts what a relocation changed, using its saved state.
     * The household's previous location is restored by {@link HouseholdMove}.
     */
    public static void undo(Household target, Map<String, String> state,
                            Box<Household> householdBox, Box<Residency> residencyBox,
                            Box<HeadRelationship> relationshipBox, Box<Member> memberBox) {

        // Undo is static so it can run without a form; a null or empty state does nothing. Steps:
        // remove new rows, reopen closed rows, restore members, clear the set head, restore the
        // location.
        if (state == null || state.isEmpty()) {
            return;
        }

        // New rows are deleted by id; an empty id list deletes nothing.
        residencyBox.removeByIds(idsOf(state.get(STATE_NEW_RESIDENCIES)));

        relationshipBox.removeByIds(idsOf(state.get(STATE_NEW_RELATIONSHIPS)));

        for (Long id : idsOf(state.get(STATE_CLOSED_RESIDENCIES))) {
            Residency online = residencyBox.get(id);
            if (online == null) {
                continue;
            }
            // Reopened rows go back to endType NOT_APPLICABLE with no end date, the same shape the
            // open-row lookups search for.
            online.endType = ResidencyEndType.NOT_APPLICABLE;
            online.endDate = null;
            residencyBox.put(online);
        }

        for (Long id : idsOf(state.get(STATE_CLOSED_RELATIONSHIPS))) {
            HeadRelationship headLink = relationshipBox.get(id);
            if (headLink == null) {
                continue;
            }
            headLink.endType = HeadRelationshipEndType.NOT_APPLICABLE;
            headLink.endDate = null;
            relationshipBox.put(headLink);
        }

        // restore the moved members as they were before the move
        String movers = state.get(STATE_PREVIOUS_MEMBERS);
        if (!StringUtil.isBlank(movers)) {
            // Copies with id 0 are skipped, because an ObjectBox put with id 0 inserts a new
            // member instead of overwriting one.
            for (Member prev : new Gson().fromJson(movers, Member[].class)) {
                if (prev != null && prev.id != 0) {
                    memberBox.put(prev);
                }
            }
        }

        // undo the head set on the joined household
        String promotedTo = state.get(STATE_HEADED_HOUSEHOLD);
        // The joined household's head code and name are set to null.
        if (!StringUtil.isBlank(promotedTo)) {
            Household promotedHousehold = Queries.getHouseholdByCode(householdBox, promotedTo);
            if (promotedHousehold != null) {
                promotedHousehold.headCode = null;
                promotedHousehold.headName = null;
                householdBox.put(promotedHousehold);
            }
        }

        // Only states that carry previous household values, written for whole moves, restore the
        // location, and only when a target household is given.
        if (target != null && HouseholdMove.isPrevious(state)) {
            HouseholdMove.restore(target, state);
            householdBox.put(target);
        }
    }

    @Override
    protected void onFinishedExtensionCollection() {
        // Without a listener nothing is reported; with one, the saved relocation is passed on with
        // an empty map.
        if (this.listener != null) {
            if (this.currentMode == Mode.CREATE) {
                this.listener.onNewEntityCreated(this.entity, new HashMap<>());
            } else if (this.currentMode == Mode.EDIT) {
                this.listener.onEntityEdited(this.entity, new HashMap<>());
            }
        }
    }

    private String addAffectedMembers(String members, String memberId) {
        // Example: null and "A" give "A"; "A" and "B" give "A;B".
        return StringUtil.isBlank(members) ? memberId : members+";"+memberId;
    }

    @Override
    public void onFormCancelled() {
        if (this.listener != null) {
            this.listener.onFormCancelled();
        }
    }

    @Override
    public String onFormCallMethod(String methodName, String[] args) {
        // Current values are put in before each call, so form expressions see the visit date and
        // the movers' start date (null in edit mode).
        this.functions.putDate("visitDate", visit == null ? null : visit.visitDate);
        this.functions.putDate("moversResidencyStartDate", moversResidencyStartDate());
        String out = this.functions.resolve(methodName, args);
        if (out != null) {
            return out;
        }

        // Calls that the shared functions do not resolve fall back to the relocation mapping,
        // which returns null for unknown names.
        return handleRelocationMapping(methodName, args);
    }

    static String handleRelocationMapping(String methodName, String[] args) {
        // Only the first argument is used; a missing argument passes null on to unquote.
        String arg = args != null && args.length > 0 ? args[0] : null;
        // Matched by prefix; the argument is unquoted, mapped to a head relationship type and
        // quoted again for the form.
        if (methodName.startsWith("toHeadRelationshipType")) {
            return MigrationMappers.quoted(MigrationMappers.toHeadRelationshipType(MigrationMappers.unquote(arg)));
        }
        return null;
    }

    // ---- Activity/Fragment Data Collection Methods ---- //

    @Override
    protected void collectForm() {
        // Create mode runs the dialog chain before the form opens; edit mode opens the form at
        // once with the restored values.
        if (this.currentMode == Mode.CREATE) {
            chooseMembers();
        } else if (this.currentMode == Mode.EDIT) {
            executeCollectForm();
        }
    }

    // ---- step 1: who moves ----

    private void chooseMembers() {
        // The dialog starts from fresh ticks over the residents' codes, with the head's code so
        // the head's rules apply.
        List<String> codes = new ArrayList<>();
        for (Member resident : this.residents) {
            codes.add(resident.code);
        }

        MemberTickDialog.newInstance(this.fragmentManager,
                        context.getString(R.string.household_relocation_members_title_lbl),
                        context.getString(R.string.household_relocation_members_hint_lbl),
                        this.residents,
                        new RelocationTicks(codes, this.headMember == null ? null : this.headMember.code),
                        this::messageOf,
                        new MemberTickDialog.Listener() {
                            @Override
                            public void onTicked(RelocationTicks ticks) {
                                // The ticks are stored only when the dialog confirms; cancelling
                                // ends the flow without opening the form.
                                HouseholdRelocationFormUtil.this.ticks = ticks;
                                askInsideOrOutside();
                            }

                            @Override
                            public void onCanceled() {
                                // nothing to do
                            }
                        })
                .show();
    }

    // ---- step 2: inside / outside ----

    private void askInsideOrOutside() {
        String title = context.getString(R.string.household_relocation_destination_title_lbl);
        String message = context.getString(R.string.household_relocation_inside_or_outside_lbl);

        DialogFactory factory = DialogFactory.createMessageYNC(context, title, message, new DialogFactory.OnYesNoCancelClickListener() {
            @Override
            public void onYesClicked() {
                // inside
                HouseholdRelocationFormUtil.this.relocationDestination = INSIDE;

                // Whole moves go on to choose a location; partial moves go on to choose a
                // household to join.
                if (HouseholdRelocationFormUtil.this.ticks.isWholeHousehold()) {
                    chooseDestination();
                } else {
                    chooseHousehold();
                }
            }

            @Override
            public void onNoClicked() {

                // outside
                HouseholdRelocationFormUtil.this.relocationDestination = OUTSIDE;
                // Outside moves clear both destinations, so the preload writes empty strings and
                // the record stores null.
                HouseholdRelocationFormUtil.this.destination = null;
                HouseholdRelocationFormUtil.this.destinationHousehold = null;

                executeCollectForm();
            }

            @Override
            public void onCancelClicked() {
                // nothing to do
            }
        });
        factory.setYesText(R.string.household_relocation_bt_inside);
        factory.setNoText(R.string.household_relocation_bt_outside);
        factory.show();
    }

    // ---- step 3b: which household (partial move) ----
    private void chooseHousehold() {
        HouseholdPickerDialog.newInstance(this.fragmentManager,
                        context.getString(R.string.household_relocation_select_household_title_lbl),
                        household,
                        new HouseholdPickerDialog.Listener() {
                            @Override
                            public void onSelectedHousehold(Household selected) {
                                // A null selection or the origin household itself is refused and
                                // the picker is shown again.
                                if (selected == null || selected.code.equals(HouseholdRelocationFormUtil.this.household.code)) {
                                    refuseAndChooseAgain(context.getString(R.string.household_relocation_destination_household_empty_lbl));
                                    return;
                                }

                                // a household without residents cannot be joined: pick again
                                if (SubjectStatuses.get().residentCount(selected.code) == 0) {
                                    refuseAndChooseAgain(context.getString(R.string.household_relocation_destination_household_no_residents_lbl, selected.code));
                                    return;
                                }

                                HouseholdRelocationFormUtil.this.destinationHousehold = selected;
                                // The location is derived from the joined household, so partial
                                // moves also pass the destination location check in
                                // onFormValidate.
                                HouseholdRelocationFormUtil.this.destination = Locations.get().of(selected);
                                executeCollectForm();
                            }

                            @Override
                            public void onCanceled() {
                                // nothing to do
                            }
                        })
                .show();
    }

    private void refuseAndChooseAgain(String message) {
        // Whatever button is pressed, the household picker opens again.
        DialogFactory.createMessageInfo(context,
                        context.getString(R.string.household_relocation_select_household_title_lbl),
                        message,
                        new DialogFactory.OnClickListener() {
                            @Override
                            public void onClicked(DialogFactory.Buttons button) {
                                chooseHousehold();
                            }
                        })
                .show();
    }

    // ---- step 3a: which location ----

    /** Picks the destination area from the site's area levels, then the location in it.*/
    private void chooseDestination() {
        // lowest is the name of the last area level, or "" when the site has none; it fills the
        // hint and the re-pick message.
        AreaLevels levels = AreaLevels.loadSite(Bootstrap.getCurrentUser());
        String lowest = levels.size() == 0 ? "" : levels.get(levels.size() - 1).name;
        // The sheet opens at the household's own region, or with null when the household has no
        // region code.
        Region start = regionOf(this.household.region);    //household region
        String title = context.getString(R.string.household_relocation_destination_title_lbl);
        String hint = context.getString(R.string.household_relocation_destination_hint_lbl, lowest);

        AreaChooserSheet sheet = new AreaChooserSheet(
                fragment,
                levels,
                AreaScope.of((Collection) null),
                AreaChooserSheet.Noun.HOUSEHOLDS,
                new AreaChooserSheet.Host() {
                    @Override
                    public void onAreaChosen(Region region) {
                        HouseholdRelocationFormUtil.this.onDestinationAreaChosen(levels, region, lowest);
                    }

                    @Override
                    public int count(Region region) {
                        return 0;
                    }
                }).choosing(title, hint, context.getString(R.string.household_relocation_destination_bt_lbl));
        sheet.show(start);
    }

    /** A chosen area must hold households; otherwise refuse and re-pick.*/
    private void onDestinationAreaChosen(AreaLevels levels, Region area, String lowest) {
        // The chooser reports null when it is closed without a choice, and the flow simply stops.
        if (area == null) {
            return; // cancelled with nothing chosen
        }
        // Only areas at a level that holds households are accepted; any other choice shows a
        // message and restarts the area choice.
        if (!levels.holdsHouseholds(area)) {
            showAndChooseAgain(context.getString(R.string.household_relocation_choose_lowest_lbl, lowest));
            return;
        }
        // The chosen location becomes the destination and the form opens; the second callback
        // restarts the area choice.
        new LocationFlows(this.fragment).chooseDestination(area, household,
                location -> {
                    this.destination = location;
                    executeCollectForm();
                }, this::chooseDestination);
    }

    private void showAndChooseAgain(String message) {
        // Whatever button is pressed, the area chooser opens again.
        DialogFactory.createMessageInfo(this.context, this.context.getString(R.string.household_relocation_destination_title_lbl), message,
                new DialogFactory.OnClickListener() {
                    @Override
                    public void onClicked(DialogFactory.Buttons button) {
                        chooseDestination();
                    }
                }).show();
    }


    private Member getHeadOfHousehold(Household household) {
        // A null household has no head; otherwise the open HEAD_OF_HOUSEHOLD relationship with the
        // newest start date is looked up.
        if (household == null) {
            return null;
        }

        HeadRelationship headship = this.boxHeadRelationships.query(HeadRelationship_.householdCode.equal(household.code)
                .and(HeadRelationship_.relationshipType.equal(HeadRelationshipType.HEAD_OF_HOUSEHOLD.code))
                .and(HeadRelationship_.endType.equal(HeadRelationshipEndType.NOT_APPLICABLE.code)))
                .orderDesc(HeadRelationship_.startDate).build().findFirst();

        if (headship != null) {
            // Returns null when no open headship exists or its member code matches no member
            // record.
            return Queries.getMemberByCode(this.boxMembers, headship.memberCode);
        }

        return null;
    }
}
