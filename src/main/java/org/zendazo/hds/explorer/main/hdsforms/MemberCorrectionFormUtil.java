/*
 * Corrects a member's registered names, sex, date of birth, marital status and parents through a
 * form that either creates a new correction or edits a saved one. The constructors load the
 * member, the parents and the facts that validation and the form's function calls check against:
 * the earliest residency and head relationship, whether the member is a parent or has a pregnancy
 * record, and the status implied by the current union. Collecting first asks whether to change the
 * father and then the mother, possibly through member pickers, and only then opens the form, whose
 * preloads show the registered values. Create mode applies the correction through
 * MemberCorrectionCascade, stores the MemberCorrection and a CoreCollectedData row, and saves the
 * returned previous values as JSON. Edit mode restores those saved previous values, applies the
 * new correction, and replaces the saved JSON with the newly returned previous values.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.MemberEligibility;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.fragment.MemberPickerDialog;
import org.zendazo.hds.explorer.main.hdsforms.correction.MemberCorrectionCascade;
import org.zendazo.hds.explorer.main.hdsforms.correction.MemberCorrectionRules;
import org.zendazo.hds.explorer.main.hdsforms.correction.MemberNameParts;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlCalls;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.ApplicationParam_;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.HeadRelationship_;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.MaritalRelationship;
import org.zendazo.hds.explorer.model.MaritalRelationship_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberCorrection;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyOutcome_;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;
import org.zendazo.hds.explorer.model.enums.MaritalStatus;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * Correction form for a member's registered details (names, sex, date of birth,
 * marital status and parents), in create or edit mode.
 *
 * <p>The correction rules live in {@link MemberCorrectionRules}; the write-through
 * to the database in {@link MemberCorrectionCascade}.</p>
 */
public class MemberCorrectionFormUtil extends FormUtil<MemberCorrection>{

    /**
     * Key of the SavedEntityState record for a correction; readPrevious, onModeCreate and
     * onModeEdit all look the record up with this key together with the correction's id.
     */
    public static final String SAVED_STATE_KEY = "memberCorrectionFormUtilState";
    /**
     * Entry in the saved state's JSON map that holds the previous values written by savedState and
     * read back with Previous.fromJson.
     */
    public static final String SAVED_PREVIOUS_KEY = "previous";

    /**
     * Passed to coreForm by both constructors and returned by definitionFormId, so both modes open
     * the same form definition.
     */
    static final String FORM_ID = "rawMemberCorrection";

    /** Value of {@code correctionReason} meaning "Other". */
    static final String OTHER_REASON = "4";

    private Box<Member> boxMembers;
    private Box<MemberCorrection> boxCorrections;
    /**
     * Its householdCode selects the household in initialize and is preloaded; its id links the
     * CoreCollectedData row in create mode.
     */
    private Visit visit;
    /**
     * Re-read from the box after construction and after each save, so code and name reflect what
     * the cascade stored.
     */
    private Member person;

    /** the member's values before the correction */
    private MemberCorrectionRules.Values registered;
    /**
     * Marital status code implied by the member's current union, or null when there is none;
     * passed to the rules and to maritalStatusAllowed.
     */
    private String unionStatus;
    /**
     * True when some member names this one as father or mother, or a pregnancy registration or
     * outcome has this member as mother; it decides whether a sex change is allowed.
     */
    private boolean parentOrPregnant;
    /**
     * Latest accepted date of birth, taken from the earliest residency and head relationship; also
     * shown in the DOB_AFTER_START message.
     */
    private Date dobLatest;
    /**
     * Comes from parentOf, which substitutes the unknown individual for a missing parent, and is
     * replaced by the father picker or its unknown action.
     */
    private Member father;
    private Member mother;
    /**
     * Both minimum ages come from application parameters and fall back to 12.
     */
    private int minimumFatherAge;
    private int minimumMotherAge;
    /**
     * Falls back to true when the parameter is absent.
     */
    private boolean genderChecking;

    @Override
    protected String definitionFormId() {
        return FORM_ID;
    }

    /**
     * Create mode: the correction is built for a member that has no saved correction yet.
     */
    public MemberCorrectionFormUtil(Fragment fragment, Context context, Visit visit, Member person, FormUtilListener<MemberCorrection> listener) {
        super(fragment, context, coreForm(FORM_ID), listener);
        // Assigned before initialize, because initialize reads visit.householdCode to find the
        // household.
        this.visit = visit;

        // The boxes must exist before initialize and before the member lookup below.
        initBoxes();
        initialize();

        // The member is fetched again by id so later steps use the stored record; with no member
        // all member-derived fields stay null and collectForm stops.
        this.person = person == null ? null : boxMembers.get(person.id);

        if (this.person != null) {
            // Snapshot of the values before correction; the rules and the sex and marital status
            // calls compare the form's answers with it.
            this.registered = valuesOf(this.person);
            this.father     = parentOf(this.person.fatherCode);
            this.mother     = parentOf(this.person.motherCode);
            readPersonFacts();
        }
    }

    /**
     * Edit mode: the member is found by the code stored in the saved correction, and the parents
     * by the codes that correction set.
     */
    public MemberCorrectionFormUtil(Fragment fragment, Context context, Visit visit, MemberCorrection entity, FormUtilListener<MemberCorrection> listener) {
        super(fragment, context, coreForm(FORM_ID, entity), entity, listener);
        this.visit = visit;

        initBoxes();
        initialize();

        // May be null if no member has that code, in which case registered falls back to null and
        // no facts are read.
        this.person = Queries.getMemberByCode(boxMembers, entity.memberCode);
        this.father = parentOf(entity.fatherCode);
        this.mother = parentOf(entity.motherCode);

        /*
         * The saved previous values are what the correction is compared against;
         * without them the member as currently stored is used.
         */
        MemberCorrectionCascade.Previous previous = readPrevious();
        this.registered = previous != null ? valuesOf(previous)
                        : this.person == null ? null : valuesOf(this.person);

        if (this.person != null) {
            readPersonFacts();
        }
    }

    /**
     * Any mode other than CREATE or EDIT returns null.
     */
    public static MemberCorrectionFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit, Member person, MemberCorrection entity, FormUtilListener<MemberCorrection> listener) {
        if (mode == Mode.CREATE) {
            return new MemberCorrectionFormUtil(fragment, context, visit, person, listener);
        } else if (mode == Mode.EDIT) {
            return new MemberCorrectionFormUtil(fragment, context, visit, entity, listener);
        } else {
            return null;
        }
    }

    @Override
    protected void initBoxes() {
        // The superclass boxes come first; initialize later queries boxHouseholds and
        // boxAppParams.
        super.initBoxes();
        boxMembers     = ObjectBoxDatabase.get().boxFor(Member.class);
        boxCorrections = ObjectBoxDatabase.get().boxFor(MemberCorrection.class);
    }

    @Override
    protected void initialize() {
        super.initialize();

        //the visit's household
        household = boxHouseholds.query(Household_.code.equal(visit.householdCode)).build().findFirst();

        // The key picks the parameter; for example a stored value of "15" gives 15, while a
        // missing or non-numeric value gives 12.
        minimumFatherAge = retrieveMinimumAge("hds.explorer.constraints.father.age.min");
        minimumMotherAge = retrieveMinimumAge("hds.explorer.constraints.mother.age.min");
        genderChecking   = retrieveGenderChecking();
    }

    // ----- snapshots -------------------------------------------------------------------

    private static MemberCorrectionRules.Values valuesOf(Member member) {
        // The stored first, middle and last names plus the full name go to MemberNameParts.of to
        // give the three parts; gender and marital status are reduced to their codes, and null
        // stays null.
        MemberNameParts np = nameParts(member);
        MemberCorrectionRules.Values values = new MemberCorrectionRules.Values(
                np.firstName, np.middleName, np.lastName,
                member.gender == null ? null : member.gender.code,
                member.dob, member.fatherCode, member.motherCode);
        values.maritalStatus = member.maritalStatus != null ? member.maritalStatus.code : null;
        return values;
    }

    /**
     * Previous keeps gender and marital status as codes already; only dob is turned from a
     * millisecond count back into a Date.
     */
    private static MemberCorrectionRules.Values valuesOf(MemberCorrectionCascade.Previous previous) {

        MemberNameParts np = MemberNameParts.of(previous.firstName, previous.middleName, previous.lastName, previous.name);

        MemberCorrectionRules.Values values = new MemberCorrectionRules.Values(
                np.firstName, np.middleName, np.lastName,
                previous.gender,
                previous.dob == null ? null : new Date(previous.dob),
                previous.fatherCode, previous.motherCode);
        values.maritalStatus = previous.maritalStatus;
        return values;
    }

    private static MemberNameParts nameParts(Member member) {
        // The full name is passed along with the three parts so MemberNameParts.of can build all
        // three from them.
        return MemberNameParts.of(member.firstName, member.middleName, member.lastName, member.name);
    }

    private MemberCorrectionCascade.Previous readPrevious() {
        // Create mode has no entity yet, so there are no saved previous values to read.
        if (entity == null) return null;

        SavedEntityState state = getEntityState(CoreFormEntity.MEMBER_CORRECTION, entity.id, SAVED_STATE_KEY);
        Map<String, ?> map = getSavedStateMap(state);

        // Whatever string is stored under the previous key is handed to Previous.fromJson.
        return MemberCorrectionCascade.Previous.fromJson((String) map.get(SAVED_PREVIOUS_KEY));
    }

    private Member parentOf(String parentCode) {
        // A code that isRules treats as unknown is not looked up; a code with no matching member
        // also ends as the unknown individual, so this method never returns null.
        Member parent = MemberCorrectionRules.isUnknownParent(parentCode) ? null
                      : Queries.getMemberByCode(boxMembers, parentCode);

        return parent == null ? Member.getUnknownIndividual() : parent;
    }

    private static MemberCorrectionRules.Parent asParent(Member parent) {
        // The rules receive null for a missing or unknown parent, and otherwise only the code,
        // gender code and date of birth.
        if (parent == null || parent.isUnknownIndividual()) return null;

        return new MemberCorrectionRules.Parent(
                parent.code,
                parent.gender == null ? null : parent.gender.code,
                parent.dob);
    }

    private String parentName(Member parent) {
        // Unknown or missing parents get the localized unknown label instead of a name.
        if (parent == null || parent.isUnknownIndividual()) return context.getString(R.string.member_details_unknown_lbl);
        return parent.name;
    }

    /**
     * Requires person to be non-null; both constructors call it only then.
     */
    private void readPersonFacts() {
        String code = person.code;

        // Ordered ascending by start date, so findFirst returns the member's earliest residency;
        // the same holds for the head relationship below.
        Residency residency = ObjectBoxDatabase.get().boxFor(Residency.class)
                .query(Residency_.memberCode.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .order(Residency_.startDate)
                .build().findFirst();

        HeadRelationship relationship = ObjectBoxDatabase.get().boxFor(HeadRelationship.class)
                .query(HeadRelationship_.memberCode.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .order(HeadRelationship_.startDate)
                .build().findFirst();

        // Besides each start date, the rules get whether that record began with a birth.
        this.dobLatest = MemberCorrectionRules.dobLatest(
                residency != null ? residency.startDate : null,
                residency != null && residency.startType == ResidencyStartType.BIRTH,
                relationship != null ? relationship.startDate : null,
                relationship != null && relationship.startType == HeadRelationshipStartType.BIRTH);

        // Any member naming this code as father or as mother counts as a child.
        boolean hasChildren = boxMembers.query(
                Member_.fatherCode.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .or(Member_.motherCode.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE)))
                .build().count() > 0;

        //a registered pregnancy or a pregnancy outcome of this member as mother
        boolean pregnant = ObjectBoxDatabase.get().boxFor(PregnancyRegistration.class)
                .query(PregnancyRegistration_.motherCode.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().count() > 0
                || ObjectBoxDatabase.get().boxFor(PregnancyOutcome.class)
                .query(PregnancyOutcome_.motherCode.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().count() > 0;

        // Either a child or a pregnancy record blocks or limits a sex change, as decided in
        // MemberCorrectionRules.sexChangeAllowed.
        this.parentOrPregnant = hasChildren || pregnant;
        this.unionStatus = unionStatusOf(code);
    }

    /** @return the marital status code implied by the member's current union, if any */
    private static String unionStatusOf(String memberCode) {
        // Every marital relationship where the member is either side;
        // MaritalRelationshipFormUtil.currentUnion chooses which one counts as current.
        List<MaritalRelationship> marriages = ObjectBoxDatabase.get().boxFor(MaritalRelationship.class)
                .query(MaritalRelationship_.memberA_code.equal(memberCode, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .or(MaritalRelationship_.memberB_code.equal(memberCode, QueryBuilder.StringOrder.CASE_SENSITIVE)))
                .build().find();

        MaritalStatus status = unionStatus(MaritalRelationshipFormUtil.currentUnion(marriages));
        return status == null ? null : status.code;
    }

    /** @return the marital status the union gives its members */
    static MaritalStatus unionStatus(MaritalRelationship marriage) {
        // A union with an end status other than NOT_APPLICABLE gives the status after closing; an
        // open one gives its start status mapped by code, and null when the start status is
        // missing.
        if (marriage == null) return null;

        if (marriage.endStatus != null && marriage.endStatus != MaritalEndStatus.NOT_APPLICABLE) {
            return MaritalRelationshipFormUtil.statusAfterClosing(marriage.endStatus, null);
        }

        if (marriage.startStatus == null) return null;

        return MaritalStatus.getFrom(marriage.startStatus.code);
    }

    private MemberCorrectionRules.Facts facts() {
        // Built fresh on each validation, so today is the moment of validating and the parents
        // reflect the latest picker choices.
        MemberCorrectionRules.Facts facts = new MemberCorrectionRules.Facts();
        facts.personCode    = person.code;
        facts.registered    = registered;
        facts.father        = asParent(father);
        facts.mother        = asParent(mother);
        facts.minimumFatherAge = minimumFatherAge;
        facts.minimumMotherAge = minimumMotherAge;
        facts.genderChecking = genderChecking;
        facts.dobLatest     = dobLatest;
        facts.parentOrPregnant = parentOrPregnant;
        facts.unionStatus   = unionStatus;
        facts.today         = new Date();
        return facts;
    }

    // ----- preload ---------------------------------------------------------------------

    @Override
    protected void preloadValues() {
        // person must be non-null here; collectForm returns early otherwise, so the form is not
        // opened without a member.
        preloadedMap.put("visitCode", visit.code);
        preloadedMap.put("householdCode", visit.householdCode);
        preloadedMap.put("memberCode", person.code);
        preloadedMap.putAll(registerPreloads(person));
        preloadParents();
    }

    /**
     * The member's registered values as form preloads.
     */
    static PreloadMap registerPreloads(Member person) {
        // Nulls become empty strings so the form always receives a text value for each name part.
        MemberNameParts np = nameParts(person);

        PreloadMap preloads = new PreloadMap();
        preloads.put("firstName", np.firstName == null ? "" : np.firstName);
        preloads.put("middleName", np.middleName == null ? "" : np.middleName);
        preloads.put("lastName", np.lastName == null ? "" : np.lastName);
        // Male preloads "1", female "2", and anything else, including null, an empty answer.
        preloads.put("sex", person.gender == Gender.MALE ? "1" : person.gender == Gender.FEMALE ? "2" : "");
        //Gregorian date label
        preloads.put("dob", person.dob != null ? DateUtil.formatGregorianYMD(person.dob) : "");
        preloads.put("maritalStatusAnswer", listingAnswerOf(person.maritalStatus));

        return preloads;
    }

    /**
     * The form's answer code for a registered marital status.
     */
    static String listingAnswerOf(MaritalStatus status) {
        // Maps each status to the form's answer code: for example DIVORCED gives "4" like
        // SEPARATED, and a status not listed gives an empty answer.
        if (status == null) return "";
        return switch (status) {
            case MARRIED                         -> "1";
            case SINGLE                          -> "3";
            case SEPARATED, DIVORCED, SEPARATED_DIVORCED -> "4";
            case WIDOWED                         -> "5";
            case LIVING_TOGHETER                 -> "6";
            default                              -> "";
        };
    }

    /**
     * The picker dialogs may have replaced father or mother after the first preload, so their
     * codes and names are written again.
     */
    @Override
    protected void preloadUpdatedValues() {
        //only the parents are preloaded again; the other values stay as in the instance
        preloadParents();
    }

    private void preloadParents() {
        // Codes and names come from the fields, not from the form, so they always show the parents
        // chosen in the dialogs.
        preloadedMap.put("fatherCode", father.code);
        preloadedMap.put("fatherName", parentName(father));
        preloadedMap.put("motherCode", mother.code);
        preloadedMap.put("motherName", parentName(mother));
    }

    // ----- validation ------------------------------------------------------------------

    private static MemberCorrectionRules.Values correctedValues(CollectedDataMap values) {

        // Each text answer passes through trimmed, so blank answers become null; dob is read
        // directly as a date.
        MemberCorrectionRules.Values corrected = new MemberCorrectionRules.Values(
                trimmed(values.get("firstName")),
                trimmed(values.get("middleName")),
                trimmed(values.get("lastName")),
                trimmed(values.get("gender")),
                values.get("dob").getDateValue(),
                trimmed(values.get("fatherCode")),
                trimmed(values.get("motherCode")));

        corrected.maritalStatus = trimmed(values.get("maritalStatus"));

        return corrected;
    }

    private static String trimmed(ColumnValue column) {
        // A missing column or a blank value gives null, anything else is trimmed: "  Ana " becomes
        // "Ana" and "   " becomes null.
        return column == null || StringUtil.isBlank(column.getValue()) ? null : column.getValue().trim();
    }

    @Override
    public ValidationResult onFormValidate(HForm hForm, CollectedDataMap values) {

        ColumnValue visit = values.get("visitCode");
        ColumnValue member = values.get("memberCode");
        ColumnValue firstName = values.get("firstName");
        ColumnValue middleName = values.get("middleName");
        ColumnValue lastName = values.get("lastName");
        ColumnValue gender = values.get("gender");
        ColumnValue dob = values.get("dob");
        ColumnValue father = values.get("fatherCode");
        ColumnValue mother = values.get("motherCode");
        ColumnValue reason = values.get("correctionReason");
        ColumnValue reasonOther = values.get("correctionReasonOther");

        // Checks run in order and the first failure is returned, so only one problem is reported
        // at a time.
        String error_required = context.getString(R.string.membercorrection_required_lbl);

        // Middle name is in this list, so a blank middle name fails as required too; the first
        // blank field in list order is the one reported.
        for (ColumnValue required : new ColumnValue[] { visit, member, firstName,
                                                        middleName, lastName, gender,
                                                        father, mother, reason }) {
            if (trimmed(required) == null) {
                return new ValidationResult(required, error_required);
            }
        }
        // dob is checked on its date value, since a text that does not parse as a date also counts
        // as missing.
        if (dob.getDateValue() == null) {
            return new ValidationResult(dob, error_required);
        }

        // With reason "4" the free-text reason must be filled; any other reason code skips this
        // check.
        if (OTHER_REASON.equals(trimmed(reason)) && trimmed(reasonOther) == null) {
            return new ValidationResult(reasonOther, context.getString(R.string.membercorrection_reason_other_empty_lbl));
        }

        // The rules compare the corrected answers with the registered values and the member's
        // facts and return at most one problem.
        MemberCorrectionRules.Problem problem = MemberCorrectionRules.check(correctedValues(values), facts());

        if (problem == null) {
            return ValidationResult.noErrors();
        }

        switch (problem) {
            case FATHER_IS_PERSON:
                return new ValidationResult(father, context.getString(R.string.membercorrection_parent_is_person_lbl));
            case MOTHER_IS_PERSON:
                return new ValidationResult(mother, context.getString(R.string.membercorrection_parent_is_person_lbl));
            case FATHER_NOT_MALE:
                return new ValidationResult(father, context.getString(R.string.membercorrection_father_not_male_lbl));
            case MOTHER_NOT_FEMALE:
                return new ValidationResult(mother, context.getString(R.string.membercorrection_mother_not_female_lbl));
            case DOB_IN_FUTURE:
                return new ValidationResult(dob, context.getString(R.string.membercorrection_dob_not_great_today_lbl));
            // The latest allowed date is shown in the app's supported calendar, unlike the
            // Gregorian label used in the preloads.
            case DOB_AFTER_START:
                DateUtil dateUtil = new DateUtil(Bootstrap.getSupportedCalendar());
                return new ValidationResult(dob, context.getString(R.string.membercorrection_dob_after_start_lbl,
                                                                   dateUtil.formatYMD(dobLatest)));
            // Both too-young problems are reported on the date of birth, which is the answer that
            // makes the age gap too small.
            case FATHER_TOO_YOUNG:
                return new ValidationResult(dob, context.getString(R.string.membercorrection_father_too_young_lbl,
                                                                   ""+minimumFatherAge));
            case MOTHER_TOO_YOUNG:
                return new ValidationResult(dob, context.getString(R.string.membercorrection_mother_too_young_lbl,
                                                                   ""+minimumMotherAge));
            case SEX_CHANGE_NOT_ALLOWED:
                return new ValidationResult(gender, context.getString(R.string.membercorrection_sex_change_lbl));
            case MARITAL_STATUS_DISAGREES_WITH_UNION:
                //reported on the marital status answer
                ColumnValue maritalStatus = values.get("maritalStatusAnswer");
                return new ValidationResult(maritalStatus, context.getString(R.string.membercorrection_marital_status_union_lbl));
            // Any other problem is reported on the correction reason with the nothing-changed
            // message.
            default:
                return new ValidationResult(reason, context.getString(R.string.membercorrection_nothing_changed_lbl));
        }
    }

    // ----- save --------------------------------------------------------------------------

    @Override
    public void onBeforeFormFinished(HForm hForm, CollectedDataMap values) {
        // Fills the collected ids of the household found in initialize and of the member into
        // hidden form columns before the form closes.
        ColumnValue householdCollectedId = values.get("collectedHouseholdId");
        ColumnValue memberCollectedId = values.get("collectedMemberId");

        householdCollectedId.setValue(household.collectedId);
        memberCollectedId.setValue(person.collectedId);
    }

    private MemberCorrectionCascade.Correction correctionOf(CollectedDataMap values) {
        // Names, gender, dob and marital status come from the form, but the parents come from the
        // fields set by the dialogs, not from the form's father and mother answers.
        MemberCorrectionRules.Values corrected = correctedValues(values);

        MemberCorrectionCascade.Correction correction = new MemberCorrectionCascade.Correction();

        correction.firstName    = corrected.firstName;
        correction.middleName   = corrected.middleName;
        correction.lastName     = corrected.lastName;

        // Gender and marital status are turned from codes into enums; a null marital status code
        // stays null.
        correction.gender       = Gender.getFrom(corrected.gender);
        correction.dob          = corrected.dob;
        correction.maritalStatus = corrected.maritalStatus == null ? null : MaritalStatus.getFrom(corrected.maritalStatus);

        correction.fatherCode   = this.father.code;
        correction.fatherName   = parentName(this.father);
        correction.motherCode   = this.mother.code;
        correction.motherName   = parentName(this.mother);
        return correction;
    }

    /**
     * Shared by create and edit; the free-text reason is kept only when the reason is "4" and
     * cleared otherwise, so changing the reason in an edit drops stale text.
     */
    private static void fill(MemberCorrection entity, MemberCorrectionCascade.Correction correction, CollectedDataMap values) {
        entity.visitCode     = values.get("visitCode").getValue();
        entity.memberCode    = values.get("memberCode").getValue();
        entity.firstName     = correction.firstName;
        entity.middleName    = correction.middleName;
        entity.lastName      = correction.lastName;
        entity.gender        = correction.gender;
        entity.dob           = correction.dob;
        entity.fatherCode    = correction.fatherCode;
        entity.fatherName    = correction.fatherName;
        entity.motherCode    = correction.motherCode;
        entity.motherName    = correction.motherName;
        entity.correctionReason = trimmed(values.get("correctionReason"));
        entity.correctionReasonOther = OTHER_REASON.equals(entity.correctionReason)
                ? trimmed(values.get("correctionReasonOther")) : null;
    }

    /**
     * A single-entry JSON map; a null previous is stored as an empty string.
     */
    private static String savedState(MemberCorrectionCascade.Previous previous) {
        Map<String, String> map = new HashMap<>();
        map.put(SAVED_PREVIOUS_KEY, previous == null ? "" : previous.toJson());
        return new Gson().toJson(map);
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult xmlFormResult) {

        // The cascade writes the correction into the database and returns the member's values from
        // before it, which the saved state keeps.
        MemberCorrectionCascade.Correction correction = correctionOf(values);

        MemberCorrectionCascade.Previous previous = MemberCorrectionCascade.apply(ObjectBoxDatabase.get(), person.id, correction);

        MemberCorrection entity = new MemberCorrection();
        fill(entity, correction, values);
        entity.collectedId = values.get("id").getValue();
        entity.recentlyCreated = true;
        entity.recentlyCreatedUri = xmlFormResult.getFilename();
        // Put before the CoreCollectedData and saved state, because both use the entity id
        // assigned by this put.
        boxCorrections.put(entity);

        // Re-read because the cascade changed the stored member; the code and name below must be
        // the corrected ones.
        this.person = boxMembers.get(person.id);

        //tracked by CoreCollectedData
        this.collectedData = new CoreCollectedData();
        collectedData.visitId = this.visit.id;
        collectedData.formEntity = CoreFormEntity.MEMBER_CORRECTION;
        collectedData.formEntityId = entity.id;
        collectedData.formEntityCode = person.code;
        collectedData.formEntityName = person.name;
        collectedData.formUuid = xmlFormResult.getFormUuid();
        collectedData.formFilename = xmlFormResult.getFilename();
        collectedData.createdDate = new Date();
        collectedData.collectedId = entity.collectedId;

        // The extension looked up for MEMBER_CORRECTION is linked before the row is stored.
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));

        boxCoreCollectedData.put(collectedData);
        //the previous values are kept so an edit can undo this correction
        boxSavedEntityStates.put(new SavedEntityState(CoreFormEntity.MEMBER_CORRECTION, entity.id, SAVED_STATE_KEY, savedState(previous)));

        // Kept for onFinishedExtensionCollection, which passes it to the listener.
        this.entity = entity;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult xmlFormResult) {

        // Read before anything is changed, because the restore needs the values from before the
        // first correction.
        SavedEntityState state = getEntityState(CoreFormEntity.MEMBER_CORRECTION, entity.id, SAVED_STATE_KEY);
        Map<String, ?> stateMap = getSavedStateMap(state);
        MemberCorrectionCascade.Previous first = MemberCorrectionCascade.Previous.fromJson((String) stateMap.get(SAVED_PREVIOUS_KEY));

        //undo what the saved correction did, then apply what the new one asks for
        MemberCorrectionCascade.restore(ObjectBoxDatabase.get(), first);

        MemberCorrectionCascade.Correction correction = correctionOf(values);
        MemberCorrectionCascade.Previous previous = MemberCorrectionCascade.apply(ObjectBoxDatabase.get(), person.id, correction);

        // Fetched again by id so the stored record is updated rather than a stale copy.
        MemberCorrection entity = boxCorrections.get(this.entity.id);
        fill(entity, correction, values);
        boxCorrections.put(entity);
        this.entity = entity;

        this.person = boxMembers.get(person.id);
        // Code and name are refreshed because this edit may have changed the member's name.
        collectedData.formEntityCode = person.code;
        collectedData.formEntityName = person.name;
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);

        if (state == null) {
            //no saved state yet for this correction
            state = new SavedEntityState(CoreFormEntity.MEMBER_CORRECTION, entity.id, SAVED_STATE_KEY, savedState(previous));
        } else {
            // The existing state record is overwritten in place so there stays one record per
            // correction.
            state.objectGsonValue = savedState(previous);
        }
        boxSavedEntityStates.put(state);
    }

    @Override
    protected void onFinishedExtensionCollection() {
        // Create and edit both report the entity stored by onModeCreate or onModeEdit, with an
        // empty map.
        if (listener != null) {
            if (currentMode == Mode.CREATE) {
                listener.onNewEntityCreated(this.entity, new HashMap<>());
            }else if (currentMode == Mode.EDIT) {
                listener.onEntityEdited(this.entity, new HashMap<>());
            }
        }
    }

    @Override
    public void onFormCancelled() {
        if (listener != null) {
            // Only forwards the cancel; no database change happens on this path.
            listener.onFormCancelled();
        }
    }

    /**
     * Resolves the form's function calls: the sex change and marital status checks here,
     * then the shared expression functions, then the listing calls.
     */
    @Override
    public String onFormCallMethod(String funcName, String[] args) {

        //sex change - depends on whether the member is a parent or has a pregnancy record
        if (funcName.startsWith("sexChangeAllowed")) {
            // args[0] is the live sex answer mapped through HhlMappers; the result is returned as
            // the text "true" or "false".
            Gender live = HhlMappers.toGender(args == null || args.length == 0 ? null : args[0]);
            return String.valueOf(MemberCorrectionRules.sexChangeAllowed(registered == null ? null : registered.gender, live == null ? null : live.code, parentOrPregnant));
        }

        //marital status - the answer and the age group, checked against the current union
        if (funcName.startsWith("maritalStatusAllowed")) {
            // Single quotes are removed before mapping, so an argument written as '1' is read as
            // 1; the age group is turned into an age by HhlCalls.ageOf.
            String actual = args == null || args.length == 0 ? null : args[0];
            String ageGroup = args == null || args.length < 2 ? null : args[1];
            MaritalStatus persisted = HhlMappers.toMaritalStatus(actual == null ? null : actual.replace("'", "").trim(),
                                                                 HhlCalls.ageOf(ageGroup == null ? null : ageGroup.replace("'", "").trim()));
            // An answer or age group that maps to no status is not allowed.
            if (persisted == null) return String.valueOf(false);
            // The registered status, the answer's status and the union status decide the result;
            // with no registered values the rules get null.
            return String.valueOf(MemberCorrectionRules.maritalStatusAllowed(registered == null ? null : registered.maritalStatus, persisted.code, unionStatus));
        }

        //values the shared expression functions read
        functions.putDate("dobLatest", dobLatest);
        // Set before each resolve so the shared functions see the parents chosen most recently; an
        // unknown parent gives a null date of birth.
        functions.putDate("fatherDob", father == null || father.isUnknownIndividual() ? null : father.dob);
        functions.putDate("motherDob", mother == null || mother.isUnknownIndividual() ? null : mother.dob);
        functions.putNumber("minFatherAge", minimumFatherAge);
        functions.putNumber("minMotherAge", minimumMotherAge);

        //the shared expression functions, then the listing calls
        String generic = functions.resolve(funcName, args);
        // The shared functions win when they return a value; otherwise the call goes to the
        // listing calls.
        return generic != null ? generic : HhlCalls.resolve(funcName, args);
    }

    @Override
    protected void collectForm() {
        // Without a member there is nothing to preload, so the form is not opened.
        if (person == null){
            Log.w("membercorrection", "no member to correct");
            return;
        }

        // An edit opened read-only skips the parent dialogs and opens the form at once.
        if (currentMode == Mode.EDIT && opensReadOnly()){
            executeCollectForm();
        }else {
            checkChangeFatherDialog();
        }
    }

    private void checkChangeFatherDialog() {
        // First step of a chain: this father dialog leads to the mother dialog, which leads to
        // executeCollectForm, with an optional picker at each step.
        String msg = context.getString(R.string.membercorrection_father_change_lbl, person.name, parentName(father));

        DialogFactory dialog = DialogFactory.createMessageYN(context, context.getString(R.string.new_member_dialog_father_select_lbl), msg, new DialogFactory.OnYesNoClickListener() {
            @Override
            public void onYesClicked() {
                // Choosing to change opens the father picker, which continues to the mother dialog
                // once a father or unknown is chosen.
                openFatherFilterDialog();
            }

            @Override
            public void onNoClicked() {
                checkChangeMotherDialog();
            }
        });
        dialog.setYesText(R.string.dialog_bt_change_father);
        dialog.setNoText(R.string.dialog_bt_keep_father);
        dialog.show();
    }

    /**
     * Second step of the chain; declining opens the form with the current parents.
     */
    private void checkChangeMotherDialog() {
        String msg = context.getString(R.string.membercorrection_mother_change_lbl, person.name, parentName(mother));

        DialogFactory dialog = DialogFactory.createMessageYN(context, context.getString(R.string.new_member_dialog_mother_select_lbl), msg, new DialogFactory.OnYesNoClickListener() {
            @Override
            public void onYesClicked() {
                openMotherFilterDialog();
            }

            @Override
            public void onNoClicked() {
                executeCollectForm();
            }
        });
        dialog.setYesText(R.string.dialog_bt_change_mother);
        dialog.setNoText(R.string.dialog_bt_keep_mother);
        dialog.show();
    }

    private void openFatherFilterDialog() {
        // The picker is limited by the FATHER purpose, the visit's household, the member being
        // corrected and the minimum father age.
        MemberPickerDialog mpd = MemberPickerDialog.forParent(context, fragmentManager, context.getString(R.string.new_member_dialog_father_select_lbl),
                            MemberEligibility.Purpose.FATHER, visit.householdCode, person, minimumFatherAge, new MemberPickerDialog.Listener() {
            @Override
            public void onSelectedMember(Member member) {
                Log.d("selected-father", ""+member.getCode());
                father = member;

                checkChangeMotherDialog();
            }

            // Cancelling the picker does nothing, so the chain ends here and the form is not
            // opened.
            @Override
            public void onCanceled() {
            }
        });

        // Extra action in the picker that sets the father to the unknown individual and moves on
        // to the mother step.
        mpd.action(context.getString(R.string.member_details_edit_father_unknown_lbl), () -> {
            father = Member.getUnknownIndividual();
            checkChangeMotherDialog();
        });

        mpd.show();
    }

    private void openMotherFilterDialog() {
        // Same as the father picker, but for the MOTHER purpose and the minimum mother age, and it
        // ends the chain by opening the form.
        MemberPickerDialog mpd = MemberPickerDialog.forParent(context, fragmentManager, context.getString(R.string.new_member_dialog_mother_select_lbl),
                MemberEligibility.Purpose.MOTHER, visit.householdCode, person, minimumMotherAge, new MemberPickerDialog.Listener() {
            @Override
            public void onSelectedMember(Member member) {
                Log.d("selected-mother", ""+member.getCode());
                mother = member;

                executeCollectForm();
            }

            @Override
            public void onCanceled() {

            }
        });

        // Sets the mother to unknown and opens the form without picking a member.
        mpd.action(context.getString(R.string.member_details_edit_mother_unknown_lbl), () -> {
            mother = Member.getUnknownIndividual();
            executeCollectForm();
        });

        mpd.show();
    }

    private int retrieveMinimumAge(String key) {
        // Looked up by exact, case-sensitive parameter name.
        ApplicationParam param = boxAppParams.query().equal(ApplicationParam_.name, key, QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();

        if (param != null) {
            try {
                return Integer.parseInt(param.value);
            }catch(Exception e) {
                return 12;
            }
        }else {
            return 12;
        }
    }

    private boolean retrieveGenderChecking() {
        // Boolean.parseBoolean does not throw and returns true only for "true" in any letter case,
        // so a value such as "yes" gives false; only a missing parameter gives true.
        ApplicationParam param = boxAppParams.query().equal(ApplicationParam_.name, "hds.explorer.constraints.gender.checking", QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();

        if (param != null) {
            try {
                return Boolean.parseBoolean(param.value);
            }catch(Exception e) {
                return true;
            }
        }else {
            return true;
        }
    }

}
