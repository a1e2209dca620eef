/*
 * Records how a mother's pregnancy ended, one child per form. In create mode the constructor takes
 * her newest registration unless it already has an outcome or lost track. With no such
 * registration, collectForm first runs the pregnancy registration form and goes on from the
 * registration it creates; either way a father picker comes before the form opens. onModeCreate
 * stores the outcome and one PregnancyChild, and for a live birth a new child member with a
 * residency and head relationship. It then marks the registration delivered and dates the mother's
 * outcome. onModeEdit rewrites the outcome and moves a registered child's birth and stay dates.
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
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.eligibility.VisitContext;
import org.zendazo.hds.explorer.fragment.MemberPickerDialog;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.main.hdsforms.pregnancy.PregnancyMappers;
import org.zendazo.hds.explorer.main.hdsforms.pregnancy.PregnancyOutcomeMappers;
import org.zendazo.hds.explorer.model.CoreFormDraft;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyChild;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.BirthPlace;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MaritalStatus;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The pregnancy outcome form ("rawPregnancyOutcome"): how the mother's pregnancy ended. A live
 * birth registers the child as a new resident of the household, with a residency and a head
 * relationship that start at birth. A mother with no pregnancy awaiting its outcome is first
 * registered, and the outcome goes on from that registration.
 */
public class PregnancyOutcomeFormUtil extends FormUtil<PregnancyOutcome> {

    /**
     * Form field names, used both as preload keys and as answer keys. registrationCreated carries
     * the code of a registration made just before this outcome, which registrationCreatedFor reads
     * back from a draft.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String motherCode = "motherCode";
        String motherName = "motherName";
        String code = "code";
        String registrationCreated = "registrationCreated";
        String lmpDate = "lmpDate";
        String fatherCode = "fatherCode";
        String outcomeDate = "outcomeDate";
        String numberOfOutcomes = "numberOfOutcomes";
        String endType = "endType";
        String birthPlace = "birthPlace";
        String birthPlaceOther = "birthPlaceOther";
        String birthAssistance = "birthAssistance";
        String childOutcome = "childOutcome";
        String childCode = "childCode";
        String childFirstName = "childFirstName";
        String childLastName = "childLastName";
        String childSex = "childSex";
        String childRelationship = "childRelationship";
    }

    private Visit visit;
    /**
     * The mother is given in create mode and looked up by the outcome's motherCode in edit mode.
     */
    private Member mother;
    /**
     * The pregnancy this outcome closes; while it is null, onFormValidate rejects the form.
     */
    private PregnancyRegistration registration;
    /** The code of the registration made just before this outcome, or null. */
    private String registrationCreated;
    private Box<Member> boxMembers;
    private Box<Residency> boxResidencies;
    private Box<HeadRelationship> boxHeadRelationships;
    private Box<PregnancyRegistration> boxRegistrations;
    private Box<PregnancyOutcome> boxOutcomes;
    private Box<PregnancyChild> boxChildren;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.PREGNANCY_OUTCOME;
    }

    /** The outcome of the mother's pregnancy. */
    public PregnancyOutcomeFormUtil(Fragment fragment, Context context, Visit visit, Household household, Member mother,
                                    FormUtilListener<PregnancyOutcome> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.PREGNANCY_OUTCOME), listener);
        this.visit = visit;
        this.household = household;
        this.mother = mother;
        initBoxes();
        initialize();
        // The newest registration is used only if it has no outcome yet and is not LOST_TRACK, and
        // Boolean.TRUE.equals treats a null outcome flag as no outcome. For example, a newest
        // registration already marked with an outcome gives null, and collectForm then registers a
        // new pregnancy first.
        PregnancyRegistration newest = PregnancyRegistrationFormUtil.newestOf(mother.code);
        registration = newest == null || Boolean.TRUE.equals(newest.summary_has_pregnancy_outcome)
                || newest.status == PregnancyStatus.LOST_TRACK ? null : newest;
    }

    public PregnancyOutcomeFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                    PregnancyOutcome outcome, FormUtilListener<PregnancyOutcome> listener) {
        // Edit mode: the form and its stored record come from the outcome's collectedId.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.PREGNANCY_OUTCOME, outcome.collectedId),
                outcome, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        // The mother is found by code before initialize. preloadValues and onBeforeFormFinished
        // read her without a null check.
        mother = Queries.getMemberByCode(boxMembers, outcome.motherCode);
        initialize();
        collectedData = CoreEventRecords.recordOf(outcome.collectedId);
        // The registration is matched by code because onModeCreate gives the outcome its
        // registration's code.
        registration = boxRegistrations.query(org.zendazo.hds.explorer.model.PregnancyRegistration_.code.equal(outcome.code))
                .build().findFirst();
    }

    public static PregnancyOutcomeFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                       Household household, Member mother, PregnancyOutcome outcome,
                                                       FormUtilListener<PregnancyOutcome> listener) {
        // Modes other than CREATE and EDIT give null. CREATE needs the mother and EDIT needs the
        // outcome.
        if (mode == Mode.CREATE) return new PregnancyOutcomeFormUtil(fragment, context, visit, household, mother, listener);
        if (mode == Mode.EDIT) return new PregnancyOutcomeFormUtil(fragment, context, visit, household, outcome, listener);
        return null;
    }

    /**
     * The code of the pregnancy registration an unfinished outcome made before it opened, or
     * null when it went on from a registration made earlier.
     */
    public static String registrationCreatedFor(CoreFormDraft draft) {
        // Reads the draft's saved state; a blank code gives null.
        String code = CoreFormDrafts.state(draft).get(Inputs.registrationCreated);
        return StringUtil.isBlank(code) ? null : code;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        // Opens the six boxes this form reads and writes. boxAppParams and boxCoreCollectedData
        // are inherited.
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxHeadRelationships = ObjectBoxDatabase.get().boxFor(HeadRelationship.class);
        boxRegistrations = ObjectBoxDatabase.get().boxFor(PregnancyRegistration.class);
        boxOutcomes = ObjectBoxDatabase.get().boxFor(PregnancyOutcome.class);
        boxChildren = ObjectBoxDatabase.get().boxFor(PregnancyChild.class);
    }

    private boolean isTaken(String code) {
        // Any member holding the code makes it taken, with no one excepted, because the child is
        // always a new member.
        return Queries.getMemberByCode(boxMembers, code) != null;
    }

    private String newChildCode() {
        // Builds a household-based code for the child through codeGenerator, skipping codes any
        // member holds.
        return CoreEventRecords.memberCode(codeGenerator, household, this::isTaken);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.motherCode, mother.code);
        preloadedMap.put(Inputs.motherName, mother.name);
        // Without a registration, the pregnancy code and LMP preload blank. The
        // registration-created code stays blank unless collectForm made a registration.
        preloadedMap.put(Inputs.code, registration == null ? "" : registration.code);
        preloadedMap.put(Inputs.registrationCreated, registrationCreated == null ? "" : registrationCreated);
        preloadedMap.put(Inputs.lmpDate, registration == null || registration.lmpDate == null ? ""
                : DateUtil.formatGregorianYMD(registration.lmpDate));
        // A child code is preloaded for every outcome, though only a live birth uses it.
        preloadedMap.put(Inputs.childCode, newChildCode());
        // Module codes go under the plain key modules.
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
        // The child's outcome as the record stored it.
        PregnancyChild child = boxChildren.query(org.zendazo.hds.explorer.model.PregnancyChild_.outcomeId.equal(entity.id))
                .build().findFirst();
        // Only the first child stored for this outcome is read, matching the one child the form
        // holds. A missing child or type leaves the answer unset.
        if (child != null && child.outcomeType != null) {
            preloadedMap.put(Inputs.childOutcome, PregnancyOutcomeMappers.outcomeAnswerOf(child.outcomeType.code));
        }
    }

    private static boolean isLiveBirth(CollectedDataMap values) {
        // An outcome is a live birth when the unquoted childOutcome answer equals LIVE_BIRTH.
        // readAnswers, validation and onModeCreate all use this test.
        return PregnancyOutcomeMappers.LIVE_BIRTH.equals(PregnancyOutcomeMappers.unquote(answer(values, Inputs.childOutcome)));
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // Checks run in order and the first failure is returned. A missing registration is
        // reported on the mother's code before any answer is looked at.
        if (registration == null) {
            return new ValidationResult(values.get(Inputs.motherCode), context.getString(R.string.core_event_pregnancy_none_lbl));
        }
        // The outcome date is first checked on its own, then must fall within the pregnancy that
        // began at the registration's LMP date.
        ValidationResult dateProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.outcomeDate, null);
        if (dateProblem != null) return dateProblem;
        if (!PregnancyOutcomeMappers.isWithinPregnancy(registration.lmpDate,
                CoreEventRecords.dateAnswer(values, Inputs.outcomeDate), null)) {
            return new ValidationResult(values.get(Inputs.outcomeDate), context.getString(R.string.core_event_outcome_before_lmp_lbl));
        }
        String required = context.getString(R.string.core_event_required_lbl);
        // The child's outcome must map to an outcome type, which onModeCreate stores on the
        // PregnancyChild.
        if (PregnancyOutcomeMappers.toOutcomeType(answer(values, Inputs.childOutcome)) == null) {
            return new ValidationResult(values.get(Inputs.childOutcome), required);
        }
        // The form holds one child: the end of pregnancy "both" needs a birth and a loss among its outcomes.
        if (PregnancyOutcomeMappers.END_BOTH.equals(PregnancyOutcomeMappers.unquote(answer(values, Inputs.endType)))
                && !PregnancyOutcomeMappers.hasBirthAndLoss(java.util.Collections.singletonList(answer(values, Inputs.childOutcome)))) {
            return new ValidationResult(values.get(Inputs.endType), context.getString(R.string.core_event_outcomes_both_lbl));
        }
        // Don't know or refused, when chosen for birth assistance, must be the only choice.
        if (!PregnancyOutcomeMappers.isChosenAlone(answer(values, Inputs.birthAssistance),
                PregnancyOutcomeMappers.DONT_KNOW, PregnancyOutcomeMappers.REFUSED)) {
            return new ValidationResult(values.get(Inputs.birthAssistance), context.getString(R.string.core_event_chosen_alone_lbl));
        }
        // A birth place that maps to OTHER needs the written place.
        if (BirthPlace.OTHER.code.equals(PregnancyOutcomeMappers.toBirthPlace(answer(values, Inputs.birthPlace)))
                && StringUtil.isBlank(answer(values, Inputs.birthPlaceOther))) {
            return new ValidationResult(values.get(Inputs.birthPlaceOther), context.getString(R.string.core_event_specify_lbl));
        }
        // Child checks apply only to a live birth in create mode: the code must not be held, and
        // the child needs a first name and a sex that maps to a gender. Edits never register a
        // child, so they skip these checks.
        if (currentMode == Mode.CREATE && isLiveBirth(values)) {
            ColumnValue code = values.get(Inputs.childCode);
            if (code != null && !StringUtil.isBlank(code.getValue()) && isTaken(code.getValue())) {
                return new ValidationResult(code, context.getString(R.string.core_event_code_taken_lbl, code.getValue()));
            }
            if (StringUtil.isBlank(answer(values, Inputs.childFirstName))) {
                return new ValidationResult(values.get(Inputs.childFirstName), required);
            }
            if (childGender(values) == null) return new ValidationResult(values.get(Inputs.childSex), required);
        }
        return ValidationResult.noErrors();
    }

    /**
     * Maps the sex answer through the birth end type. It gives null when the answer maps to
     * nothing, which validation rejects for a live birth.
     */
    private static Gender childGender(CollectedDataMap values) {
        return Gender.getFrom(PregnancyOutcomeMappers.toChildGender(PregnancyOutcomeMappers.END_BIRTH,
                answer(values, Inputs.childSex), null));
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // In create mode the saved child code is the one CodeAtSave.finalCode settles on from the
        // answer, isTaken and newChildCode. The mother's collectedId is stamped on every save.
        if (currentMode == Mode.CREATE) {
            CoreEventRecords.setAnswer(values, Inputs.childCode,
                    CodeAtSave.finalCode(answer(values, Inputs.childCode), this::isTaken, this::newChildCode));
        }
        CoreEventRecords.setAnswer(values, "collectedMemberId", mother.collectedId);
    }

    private void readAnswers(CollectedDataMap values, PregnancyOutcome outcome) {
        // Copies the outcome answers without saving them. A blank father answer stores the unknown
        // individual's code; any other is trimmed, so "M1 " becomes "M1".
        String father = answer(values, Inputs.fatherCode);
        outcome.fatherCode = StringUtil.isBlank(father) ? Member.getUnknownIndividual().code : father.trim();
        outcome.outcomeDate = CoreEventRecords.dateAnswer(values, Inputs.outcomeDate);
        String fetuses = PregnancyOutcomeMappers.toNumFetus(answer(values, Inputs.numberOfOutcomes));
        // An unmapped number of outcomes counts as 1. Live births are 1 for a live birth and 0
        // otherwise, since the form holds one child.
        outcome.numberOfOutcomes = fetuses == null ? 1 : Integer.valueOf(fetuses);
        outcome.numberOfLivebirths = isLiveBirth(values) ? 1 : 0;
        outcome.birthPlace = BirthPlace.getFrom(PregnancyOutcomeMappers.toBirthPlace(answer(values, Inputs.birthPlace)));
        outcome.birthPlaceOther = answer(values, Inputs.birthPlaceOther);
    }

    /** The child born alive joins the mother's household from the day of birth. */
    private Member registerChild(CollectedDataMap values, PregnancyOutcome outcome, String collectedUri) {
        // Builds and stores the child from the answers and the outcome. The birth date and stay
        // start are both the outcome date, and the age is 0.
        Member child = new Member();
        child.code = answer(values, Inputs.childCode);
        child.firstName = answer(values, Inputs.childFirstName).trim();
        child.lastName = answer(values, Inputs.childLastName);
        child.name = HhlMappers.fullName(child.firstName, null, child.lastName);
        child.gender = childGender(values);
        child.dob = outcome.outcomeDate;
        child.age = 0;
        child.maritalStatus = MaritalStatus.SINGLE;
        child.motherCode = mother.code;
        child.motherName = mother.name;
        child.fatherCode = outcome.fatherCode;
        // The father's name is looked up by code and stays null when no member holds it.
        Member father = Queries.getMemberByCode(boxMembers, outcome.fatherCode);
        child.fatherName = father == null ? null : father.name;
        HeadRelationshipType relation = HeadRelationshipType.getFrom(PregnancyOutcomeMappers.toHeadRelationshipType(
                PregnancyOutcomeMappers.END_BIRTH, answer(values, Inputs.childRelationship)));
        // An unmapped relationship to the head is stored as DONT_KNOW.
        child.headRelationshipType = relation == null ? HeadRelationshipType.DONT_KNOW : relation;
        child.householdCode = household.code;
        child.householdName = household.name;
        child.startType = ResidencyStartType.BIRTH;
        child.startDate = outcome.outcomeDate;
        child.endType = ResidencyEndType.NOT_APPLICABLE;
        child.status = MemberStatus.RESIDENT;
        child.recentlyCreated = true;
        child.recentlyCreatedUri = collectedUri;
        boxMembers.put(child);
        // The member is stored before its residency, which is keyed by its code. The head
        // relationship is left to onModeCreate, which links it to the PregnancyChild.
        boxResidencies.put(CoreEventRecords.newResidency(household.code, child.code, ResidencyStartType.BIRTH, child.dob));
        return child;
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        PregnancyOutcome outcome = new PregnancyOutcome();
        // The outcome takes the registration's code, which is how the edit constructor finds the
        // registration again.
        outcome.code = registration.code;
        outcome.motherCode = mother.code;
        outcome.visitCode = visit.code;
        readAnswers(values, outcome);
        outcome.collectedId = answer(values, "id");
        outcome.recentlyCreated = true;
        outcome.recentlyCreatedUri = result.getFilename();
        // put gives the outcome its id, which the PregnancyChild link and newRecord use.
        boxOutcomes.put(outcome);

        PregnancyChild pregnancyChild = new PregnancyChild();
        pregnancyChild.outcomeCode = outcome.code;
        pregnancyChild.outcomeType = PregnancyOutcomeType.getFrom(PregnancyOutcomeMappers.toOutcomeType(
                answer(values, Inputs.childOutcome)));
        // One PregnancyChild is stored per outcome, always in position 1, whatever the outcome.
        pregnancyChild.childOrdinalPosition = 1;
        pregnancyChild.recentlyCreated = true;
        pregnancyChild.recentlyCreatedUri = result.getFilename();
        pregnancyChild.outcome.setTarget(outcome);
        // Only a live birth creates a member. For it, a head relationship to household.headCode
        // starting at birth is stored and attached to the PregnancyChild along with the child's
        // code.
        Member child = isLiveBirth(values) ? registerChild(values, outcome, result.getFilename()) : null;
        if (child != null) {
            HeadRelationship relationship = CoreEventRecords.newHeadRelationship(household.code, child.code,
                    household.headCode, child.headRelationshipType, HeadRelationshipStartType.BIRTH, child.dob);
            boxHeadRelationships.put(relationship);
            pregnancyChild.childCode = child.code;
            pregnancyChild.childHeadRelationshipType = child.headRelationshipType;
            pregnancyChild.childHeadRelationship.setTarget(relationship);
        }
        // The PregnancyChild is stored whether or not a child was registered.
        boxChildren.put(pregnancyChild);

        // The registration is reread by id and marked DELIVERED, with an outcome and its number of
        // outcomes, so the create constructor won't pick it for another outcome.
        PregnancyRegistration stored = boxRegistrations.get(registration.id);
        stored.status = PregnancyStatus.DELIVERED;
        stored.summary_has_pregnancy_outcome = true;
        stored.summary_nr_outcomes = outcome.numberOfOutcomes;
        boxRegistrations.put(stored);
        // The mother is reread from the box before her outcome date is set and stored.
        Member storedMother = boxMembers.get(mother.id);
        storedMother.pregnancyOutcomeDate = outcome.outcomeDate;
        boxMembers.put(storedMother);

        // The record names the mother, then the children it registered.
        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.PREGNANCY_OUTCOME, outcome.id, mother.code,
                mother.name, outcome.collectedId, result);
        // formEntityCodes holds the registered child's code, or null when no child was registered.
        collectedData.formEntityCodes = child == null ? null : child.code;
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = outcome;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Edits reread the stored outcome and reapply its answers. The child member is never
        // created or removed here.
        PregnancyOutcome outcome = boxOutcomes.get(entity.id);
        readAnswers(values, outcome);
        boxOutcomes.put(outcome);
        PregnancyChild pregnancyChild = boxChildren.query(org.zendazo.hds.explorer.model.PregnancyChild_.outcomeId.equal(entity.id))
                .build().findFirst();
        if (pregnancyChild != null) {
            // The stored child's outcome type follows the edited answer.
            pregnancyChild.outcomeType = PregnancyOutcomeType.getFrom(PregnancyOutcomeMappers.toOutcomeType(
                    answer(values, Inputs.childOutcome)));
            boxChildren.put(pregnancyChild);
            // The child born alive was born, and joined the household, on the edited date.
            Member child = pregnancyChild.childCode == null ? null
                    : Queries.getMemberByCode(boxMembers, pregnancyChild.childCode);
            // A registered child's birth date and stay start move to the edited outcome date.
            // moveStayStart shifts its residency and head relationship starts with them.
            if (child != null) {
                child.dob = outcome.outcomeDate;
                child.startDate = outcome.outcomeDate;
                boxMembers.put(child);
                CoreEventRecords.moveStayStart(boxResidencies, boxHeadRelationships, child.code, household.code,
                        child.headRelationshipType, child.dob);
            }
        }
        // The mother's outcome date follows the edit.
        Member storedMother = boxMembers.get(mother.id);
        storedMother.pregnancyOutcomeDate = outcome.outcomeDate;
        boxMembers.put(storedMother);

        // The record only gets a new updated date.
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = outcome;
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

    @Override
    public String onFormCallMethod(String function, String[] params) {
        // Function names resolve through the shared functions first, then the outcome mappers,
        // then the pregnancy mappers; the first non-null answer wins.
        String result = functions.resolve(function, params);
        if (result == null) result = PregnancyOutcomeMappers.resolve(function, params);
        return result != null ? result : PregnancyMappers.resolve(function, params, true);
    }

    /** A mother with no pregnancy awaiting its outcome is registered first; the father is picked next. */
    @Override
    protected void collectForm() {
        // Editing reopens the form at once.
        if (currentMode != Mode.CREATE) {
            executeCollectForm();
            return;
        }
        // With a registration awaiting its outcome, only the father is asked for.
        if (registration != null) {
            pickFather();
            return;
        }
        // Otherwise the pregnancy registration form runs first. A new registration becomes this
        // outcome's, its code is kept in registrationCreated for the preload, and the father
        // picker follows. Cancelling it cancels this form, and its edit callback does nothing.
        new PregnancyRegistrationFormUtil(fragment, context, visit, household, mother,
                new FormUtilListener<PregnancyRegistration>() {
                    @Override
                    public void onNewEntityCreated(PregnancyRegistration created, Map<String, Object> data) {
                        registration = created;
                        registrationCreated = created.code;
                        pickFather();
                    }

                    @Override
                    public void onEntityEdited(PregnancyRegistration edited, Map<String, Object> data) {
                    }

                    @Override
                    public void onFormCancelled() {
                        PregnancyOutcomeFormUtil.this.onFormCancelled();
                    }
                }).collect();
    }

    /** The father among the men his rule allows, or unknown. */
    private void pickFather() {
        // The father's minimum age comes from an app parameter, or
        // VisitContext.DEFAULT_MINIMUM_AGE when the parameter is not set.
        int minimumAge = Queries.intParam(boxAppParams, "hds.explorer.constraints.father.age.min", VisitContext.DEFAULT_MINIMUM_AGE);
        // Either choice, a picked father or the unknown individual, preloads fatherCode before the
        // form opens.
        MemberPickerDialog.forFather(context, fragmentManager, context.getString(R.string.new_member_dialog_father_select_lbl),
                household, null, minimumAge, MemberChoice.then(father -> {
                    preloadedMap.put(Inputs.fatherCode, father.code);
                    executeCollectForm();
                })).action(context.getString(R.string.member_details_edit_father_unknown_lbl), () -> {
                    preloadedMap.put(Inputs.fatherCode, Member.getUnknownIndividual().code);
                    executeCollectForm();
                }).show();
    }
}
