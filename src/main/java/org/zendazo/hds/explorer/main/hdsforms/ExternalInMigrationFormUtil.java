/*
 * Registers a person who arrives from outside the site into the visited household, either as a new
 * member or as a returning one chosen in a picker. In create mode collectForm shows the picker,
 * which sets member or leaves it null. The form then opens preloaded with the visit, the
 * household, a member code and any answers an earlier arrival of the same family gave in this
 * visit. On save, onModeCreate writes the member, a residency, a head relationship, the
 * Inmigration and its collected record, and onModeEdit rewrites them from the edited answers. The
 * listener hears the result once the extension collection finishes.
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
import mz.betainteractive.utilities.GeneralUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.fragment.MemberPickerDialog;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.main.hdsforms.migration.FamilyArrival;
import org.zendazo.hds.explorer.main.hdsforms.migration.MigrationMappers;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Inmigration;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.temporal.ExternalInMigrationType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.InMigrationType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The external in-migration form ("rawExternalInMigration"): registers a person arriving from
 * outside the site into the visited household. The arrival answers shared by a family are kept,
 * so the next member of the same family arriving in the visit opens with them.
 */
public class ExternalInMigrationFormUtil extends FormUtil<Inmigration> {

    /**
     * Field names of the form. Each one is both the key a value is preloaded under and the key
     * answer reads back, so a rename has to match the form's own column.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String code = "code";
        String firstName = "firstName";
        String otherNames = "otherNames";
        String lastName = "lastName";
        String sex = "sex";
        String dob = "dob";
        String relationHead = "relationHead";
        String migrationType = "migrationType";
        String inmigrationReason = "inmigrationReason";
        String inmigrationReasonOther = "inmigrationReasonOther";
        String inmigrantPreviousLocation = "inmigrantPreviousLocation";
    }

    private Visit visit;
    /**
     * Null for a new person. It holds the picked returning member in create mode or the
     * inmigration's member in edit mode, and the saved person after a create. isTaken uses it to
     * let that person keep their own code.
     */
    private Member member;
    private Box<Member> boxMembers;
    private Box<Inmigration> boxInmigrations;
    private Box<Residency> boxResidencies;
    private Box<HeadRelationship> boxHeadRelationships;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.EXTERNAL_INMIGRATION;
    }

    /** A person arriving from outside the site into the visited household. */
    public ExternalInMigrationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                       FormUtilListener<Inmigration> listener) {
        // Create mode: member stays null here and is only set if the picker in collectForm chooses
        // someone.
        super(fragment, context, coreForm(CoreFormDefinitions.EXTERNAL_INMIGRATION), listener);
        this.visit = visit;
        this.household = household;
        // initBoxes runs before initialize so the boxes exist when initialize reloads the
        // household.
        initBoxes();
        initialize();
    }

    public ExternalInMigrationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                       Inmigration inmigration, FormUtilListener<Inmigration> listener) {
        // Edit mode: the form and its stored record both come from the inmigration's collectedId,
        // so inmigration must not be null.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.EXTERNAL_INMIGRATION,
                inmigration.collectedId), inmigration, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        // The member is found by code before initialize, so it is known before any preloading. It
        // is null when no member holds inmigration.memberCode, and then onModeEdit updates only
        // the inmigration and the record.
        member = Queries.getMemberByCode(boxMembers, inmigration.memberCode);
        initialize();
        // collectedData is set after initialize to the stored record for this collectedId, which
        // onModeEdit updates and saves.
        collectedData = CoreEventRecords.recordOf(inmigration.collectedId);
    }

    public static ExternalInMigrationFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                          Household household, Inmigration inmigration,
                                                          FormUtilListener<Inmigration> listener) {
        // Any mode other than CREATE or EDIT gives null, so callers must check the result; EDIT
        // also needs the inmigration.
        if (mode == Mode.CREATE) return new ExternalInMigrationFormUtil(fragment, context, visit, household, listener);
        if (mode == Mode.EDIT) return new ExternalInMigrationFormUtil(fragment, context, visit, household, inmigration, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        // Opens the four boxes this form writes. The other boxes it uses, such as boxHouseholds,
        // boxSavedEntityStates and boxCoreCollectedData, are inherited.
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxInmigrations = ObjectBoxDatabase.get().boxFor(Inmigration.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxHeadRelationships = ObjectBoxDatabase.get().boxFor(HeadRelationship.class);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Swaps the caller's household for the stored copy with the same id. The code, name,
        // headCode and collectedId written later are therefore the stored ones; a null household
        // stays null.
        household = household == null ? null : boxHouseholds.get(household.id);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.householdName, household.name);
        // A returning member keeps their code and is marked as a return; anyone else gets a fresh
        // code from newMemberCode and the in-migration type.
        preloadedMap.put(Inputs.code, member != null ? member.code : newMemberCode());
        preloadedMap.put(Inputs.migrationType, member != null ? MigrationMappers.DOC_TYPE_RETURN : MigrationMappers.DOC_TYPE_IN_MIGRATION);
        if (member != null) {
            // A returning member comes back as the person the tablet knows (sex as HhlMappers.toGender reads it).
            preloadedMap.put(Inputs.firstName, member.firstName);
            preloadedMap.put(Inputs.otherNames, member.middleName);
            preloadedMap.put(Inputs.lastName, member.lastName);
            // Sex preloads as 1 for MALE and 2 for FEMALE, and any other gender as null. The birth
            // date preloads as Gregorian year-month-day text, or null when unknown.
            preloadedMap.put(Inputs.sex, member.gender == Gender.MALE ? "1" : member.gender == Gender.FEMALE ? "2" : null);
            preloadedMap.put(Inputs.dob, member.dob == null ? null : DateUtil.formatGregorianYMD(member.dob));
        }
        // The user's module codes go under the plain key modules, which is not among Inputs.
        preloadedMap.put("modules", getUserModulesCodes());
        // The family's answers, given by an earlier arrival of this visit.
        preloadedMap.putAll(FamilyArrival.forMember(
                FamilyArrival.familyAnswers(boxInmigrations, boxSavedEntityStates, household, visit), false));
    }

    /**
     * Nothing beyond preloadValues is preloaded for an edit.
     */
    @Override
    protected void preloadUpdatedValues() {
    }

    /**
     * Builds a household-based code through codeGenerator, skipping any code that isTaken reports
     * as held by someone else.
     */
    private String newMemberCode() {
        return CoreEventRecords.memberCode(codeGenerator, household, this::isTaken);
    }

    /**
     * A code is taken only when another member holds it. For a returning member with id 7 and code
     * C, looking up C finds member 7 itself, so other.id equals member.id and C counts as free.
     * For a new person, any existing holder makes the code taken.
     */
    private boolean isTaken(String code) {
        Member other = Queries.getMemberByCode(boxMembers, code);
        return other != null && (member == null || other.id != member.id);
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // Checks run in this order and the first failure is returned: a code held by someone else,
        // a blank first or last name, a sex that maps to no gender, the birth date, the move date
        // against the birth date, a reason that needs text without it, and a head relationship
        // that maps to nothing.
        String required = context.getString(R.string.core_event_required_lbl);
        ColumnValue code = values.get(Inputs.code);
        // A blank code skips the uniqueness check; only a filled code held by another member
        // fails.
        if (code != null && !StringUtil.isBlank(code.getValue()) && isTaken(code.getValue())) {
            return new ValidationResult(code, context.getString(R.string.core_event_code_taken_lbl, code.getValue()));
        }
        for (String name : new String[]{Inputs.firstName, Inputs.lastName}) {
            if (StringUtil.isBlank(answer(values, name))) return new ValidationResult(values.get(name), required);
        }
        if (HhlMappers.toGender(answer(values, Inputs.sex)) == null) {
            return new ValidationResult(values.get(Inputs.sex), required);
        }
        // The birth date is checked first because its answer is the lower bound passed for the
        // move date.
        ValidationResult dobProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.dob, null);
        if (dobProblem != null) return dobProblem;
        // The arrival can't come before the birth.
        ValidationResult moveProblem = CoreEventRecords.eventDateProblem(context, values, FamilyArrival.MOVE_DATE,
                CoreEventRecords.dateAnswer(values, Inputs.dob));
        if (moveProblem != null) return moveProblem;
        // When the chosen reason needs a written explanation, inmigrationReasonOther must not be
        // blank.
        if (MigrationMappers.reasonNeedsText(answer(values, Inputs.inmigrationReason))
                && StringUtil.isBlank(answer(values, Inputs.inmigrationReasonOther))) {
            return new ValidationResult(values.get(Inputs.inmigrationReasonOther), context.getString(R.string.core_event_specify_lbl));
        }
        // readMember takes the head relationship type from this same mapping, so an unmapped
        // answer is rejected here.
        if (MigrationMappers.toHeadRelationshipType(answer(values, Inputs.relationHead)) == null) {
            return new ValidationResult(values.get(Inputs.relationHead), required);
        }
        return ValidationResult.noErrors();
    }

    /** The previous location is asked of someone who came from one of the site's kebeles. */
    @Override
    public String onFormCallMethod(String function, String[] params) {
        // The shared functions resolve first. Only a name starting with isHdssKebeleAnswer that
        // they leave unresolved is answered here, as the text true or false, from its first
        // parameter or null when there is none. Any other unresolved name returns null.
        String result = functions.resolve(function, params);
        if (result != null || function == null || !function.startsWith("isHdssKebeleAnswer")) return result;
        return String.valueOf(MigrationMappers.isHdssKebeleAnswer(params != null && params.length > 0 ? params[0] : null));
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // In create mode the saved code is the one CodeAtSave.finalCode settles on from the
        // answer, the isTaken test and newMemberCode. An edit keeps the code as answered.
        if (currentMode == Mode.CREATE) {
            CoreEventRecords.setAnswer(values, Inputs.code,
                    CodeAtSave.finalCode(answer(values, Inputs.code), this::isTaken, this::newMemberCode));
        }
        // Every save stamps the household's collectedId into the answers.
        CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
    }

    /**
     * Copies the person's answers onto a member without saving it. First and last names are
     * trimmed, which relies on validation having required them. The full name is built from the
     * three name parts and the age from the birth date.
     */
    private void readMember(CollectedDataMap values, Member person) {
        person.firstName = answer(values, Inputs.firstName).trim();
        person.middleName = answer(values, Inputs.otherNames);
        person.lastName = answer(values, Inputs.lastName).trim();
        person.name = HhlMappers.fullName(person.firstName, person.middleName, person.lastName);
        person.gender = HhlMappers.toGender(answer(values, Inputs.sex));
        person.dob = CoreEventRecords.dateAnswer(values, Inputs.dob);
        person.age = GeneralUtil.getAge(person.dob);
        person.headRelationshipType = HeadRelationshipType.getFrom(
                MigrationMappers.toHeadRelationshipType(answer(values, Inputs.relationHead)));
    }

    /**
     * Fills the arrival fields of an inmigration without saving it. The destination is always the
     * visited household, and the visit is the one this form runs under.
     */
    private void readArrival(CollectedDataMap values, Inmigration inmigration) {
        inmigration.type = InMigrationType.EXTERNAL;
        ExternalInMigrationType type = ExternalInMigrationType.getFrom(
                MigrationMappers.toExtMigrationType(answer(values, Inputs.migrationType)));
        // A migration type answer that maps to no external type is stored as ENTRY.
        inmigration.extMigType = type == null ? ExternalInMigrationType.ENTRY : type;
        inmigration.originOther = answer(values, Inputs.inmigrantPreviousLocation);
        inmigration.destinationCode = household.code;
        inmigration.visitCode = visit.code;
        inmigration.migrationDate = CoreEventRecords.dateAnswer(values, FamilyArrival.MOVE_DATE);
        inmigration.migrationReason = MigrationMappers.toMigrationReason(answer(values, Inputs.inmigrationReason));
        inmigration.migrationReasonOther = answer(values, Inputs.inmigrationReasonOther);
    }

    /**
     * Stores the family-shared answers, with their move date, against this inmigration in
     * boxSavedEntityStates. A later arrival's preloadValues reads them back through
     * FamilyArrival.familyAnswers for the same household and visit.
     */
    private void keepFamilyAnswers(CollectedDataMap values, Inmigration inmigration) {
        FamilyArrival.keep(boxSavedEntityStates, inmigration, FamilyArrival.answersOf(name -> answer(values, name),
                inmigration.migrationDate));
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        Inmigration inmigration = new Inmigration();
        // readArrival runs first because its migration date becomes the start of the member's
        // stay, residency and head relationship.
        readArrival(values, inmigration);
        Date arrival = inmigration.migrationDate;

        // A returning member comes back under the record the picker chose; anyone else is new.
        Member person = member != null ? boxMembers.get(member.id) : new Member();
        // The answered code is written whether the person is new or returning.
        person.code = answer(values, Inputs.code);
        readMember(values, person);
        // Only a new person gets unknown parents, the form's collected id and the recently-created
        // marks; a returning member keeps what is stored.
        if (member == null) {
            person.motherCode = Member.getUnknownIndividual().code;
            person.fatherCode = Member.getUnknownIndividual().code;
            person.collectedId = answer(values, "id");
            person.recentlyCreated = true;
            person.recentlyCreatedUri = result.getFilename();
        }
        // The stay restarts at the arrival with no end, which also clears any end a returning
        // member had.
        person.householdCode = household.code;
        person.householdName = household.name;
        person.startType = ResidencyStartType.EXTERNAL_INMIGRATION;
        person.startDate = arrival;
        person.endType = ResidencyEndType.NOT_APPLICABLE;
        person.endDate = null;
        person.status = MemberStatus.RESIDENT;
        // The member is stored before the residency and the head relationship, both keyed by its
        // code. The head relationship points at household.headCode.
        boxMembers.put(person);
        boxResidencies.put(CoreEventRecords.newResidency(household.code, person.code,
                ResidencyStartType.EXTERNAL_INMIGRATION, arrival));
        boxHeadRelationships.put(CoreEventRecords.newHeadRelationship(household.code, person.code, household.headCode,
                person.headRelationshipType, HeadRelationshipStartType.EXTERNAL_INMIGRATION, arrival));

        inmigration.memberCode = person.code;
        // The inmigration and a new member share this form's collected id.
        inmigration.collectedId = answer(values, "id");
        inmigration.recentlyCreated = true;
        inmigration.recentlyCreatedUri = result.getFilename();
        // put gives the inmigration its id, which newRecord needs below. keepFamilyAnswers runs
        // after it, for the same inmigration.
        boxInmigrations.put(inmigration);
        keepFamilyAnswers(values, inmigration);

        // The record ties the visit to this inmigration by id and shows the person's code and
        // name.
        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.EXTERNAL_INMIGRATION, inmigration.id,
                person.code, person.name, inmigration.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        // member and entity now hold the saved objects, which onFinishedExtensionCollection
        // reports to the listener.
        member = person;
        entity = inmigration;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Edits start from the stored inmigration, reapply every arrival answer, then store the
        // family answers again.
        Inmigration inmigration = boxInmigrations.get(entity.id);
        readArrival(values, inmigration);
        boxInmigrations.put(inmigration);
        keepFamilyAnswers(values, inmigration);
        // With a known member, its details are reread and its stay start moves to the migration
        // date. moveStayStart shifts the residency and head relationship starts to match. Without
        // a member, only the inmigration and the record change.
        if (member != null) {
            member = boxMembers.get(member.id);
            readMember(values, member);
            member.startDate = inmigration.migrationDate;
            boxMembers.put(member);
            CoreEventRecords.moveStayStart(boxResidencies, boxHeadRelationships, member.code, household.code,
                    member.headRelationshipType, member.startDate);
            // The record's shown name follows the edited name.
            collectedData.formEntityName = member.name;
        }
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = inmigration;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        // Without a listener nothing is reported; the data map passed on is always empty.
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

    /** A member who left the site may be picked as returning; anyone else arrives as a new member. */
    @Override
    protected void collectForm() {
        // Editing reopens the form directly, with the member found in the constructor.
        if (currentMode != Mode.CREATE) {
            executeCollectForm();
            return;
        }
        // Picking a returning member stores it in member before the form opens, since
        // preloadValues, isTaken and onModeCreate all branch on it. The new-member action opens
        // the form with member left null.
        MemberPickerDialog.forReturningMember(context, fragmentManager,
                context.getString(R.string.core_entity_external_inmigration_lbl), household, MemberChoice.then(returning -> {
                    member = returning;
                    executeCollectForm();
                })).action(context.getString(R.string.external_inmigration_new_member_bt_lbl), this::executeCollectForm).show();
    }
}
