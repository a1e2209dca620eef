/*
 * Builds, checks and saves the pregnancy registration form for one mother during a visit. The
 * create constructor takes the mother directly. The edit constructor gets her by the stored
 * registration's mother code and reloads the saved collected record. preloadValues fills in the
 * visit, household and mother, a fresh unused pregnancy code and the start of her stay in the
 * site. onFormValidate stops at the first failing check, and onBeforeFormFinished rechecks the
 * code. onModeCreate or onModeEdit then writes the registration and its collected record, and
 * onFinishedExtensionCollection passes the saved entity to the listener.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.number;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.visitDate;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.OpenPregnancies;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.hdsforms.pregnancy.PregnancyMappers;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The pregnancy registration form ("rawPregnancyRegistration"): registers a resident woman's
 * pregnancy under a new pregnancy code, with its dates and expected delivery. A mother whose
 * newest pregnancy is still open can't be registered again.
 */
public class PregnancyRegistrationFormUtil extends FormUtil<PregnancyRegistration> {

    /**
     * Keys of the form's answers and preloaded values; each constant's value equals its own name.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String motherCode = "motherCode";
        String motherName = "motherName";
        String motherInSiteSince = "motherInSiteSince";
        String code = "code";
        String recordedDate = "recordedDate";
        String pregnant = "pregnant";
        String outcome = "outcome";
        String lmpDate = "lmpDate";
        String weeksGestation = "weeksGestation";
        String firstPregnancy = "firstPregnancy";
        String pregnancyNumber = "pregnancyNumber";
        String chronicConditions = "chronicConditions";
        String expectedDeliveryDate = "expectedDeliveryDate";
    }

    /**
     * The visit gives the visit code, the household code when no household is passed, and the
     * reference date used for the recorded date and the date checks.
     */
    private Visit visit;
    /**
     * The mother is set before the form is used; in edit mode she is looked up by code, and
     * preloadValues, the checks and the save all read her code.
     */
    private Member mother;
    private Box<Member> boxMembers;
    private Box<Residency> boxResidencies;
    private Box<PregnancyRegistration> boxRegistrations;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.PREGNANCY_REGISTRATION;
    }

    /** A new pregnancy of the mother. */
    public PregnancyRegistrationFormUtil(Fragment fragment, Context context, Visit visit, Household household, Member mother,
                                         FormUtilListener<PregnancyRegistration> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.PREGNANCY_REGISTRATION), listener);
        this.visit = visit;
        this.household = household;
        this.mother = mother;
        initBoxes();
        initialize();
    }

    public PregnancyRegistrationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                         PregnancyRegistration registration, FormUtilListener<PregnancyRegistration> listener) {
        // Edit mode reopens the form saved under the registration's collectedId, with the stored
        // registration as the entity.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.PREGNANCY_REGISTRATION, registration.collectedId),
                registration, listener);
        this.visit = visit;
        this.household = household;
        // initBoxes has to run before the mother lookup, because that lookup uses boxMembers.
        initBoxes();
        mother = Queries.getMemberByCode(boxMembers, registration.motherCode);
        initialize();
        // The stored collected record is reloaded here so that onModeEdit updates it instead of
        // creating a new one.
        collectedData = CoreEventRecords.recordOf(registration.collectedId);
    }

    public static PregnancyRegistrationFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                            Household household, Member mother,
                                                            PregnancyRegistration registration,
                                                            FormUtilListener<PregnancyRegistration> listener) {
        // Create mode ignores the registration argument and edit mode ignores the mother argument;
        // any other mode gives null.
        if (mode == Mode.CREATE) return new PregnancyRegistrationFormUtil(fragment, context, visit, household, mother, listener);
        if (mode == Mode.EDIT) return new PregnancyRegistrationFormUtil(fragment, context, visit, household, registration, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxRegistrations = ObjectBoxDatabase.get().boxFor(PregnancyRegistration.class);
    }

    /** The mother's newest pregnancy, whatever its status, or null. */
    static PregnancyRegistration newestOf(String motherCode) {
        List<PregnancyRegistration> registrations = ObjectBoxDatabase.get().boxFor(PregnancyRegistration.class)
                .query(PregnancyRegistration_.motherCode.equal(motherCode)).build().find();
        return OpenPregnancies.newestByMother(registrations).get(motherCode);
    }

    /**
     * A code counts as taken when another registration holds it. The registration being edited
     * doesn't count, so it can keep its own code: if entity has id 7 and the match is id 7, the
     * result is false. In create mode entity is null, so any match counts.
     */
    private boolean isTaken(String code) {
        PregnancyRegistration other = boxRegistrations.query(PregnancyRegistration_.code.equal(code)).build().findFirst();
        return other != null && (entity == null || other.id != entity.id);
    }

    /**
     * The new code is derived from the mother's code, with isTaken used to reject any code that is
     * already held.
     */
    private String newCode() {
        return CoreEventRecords.pregnancyCode(codeGenerator, mother.code, this::isTaken);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        // Without a household the visit's own household code is used.
        preloadedMap.put(Inputs.householdCode, household == null ? visit.householdCode : household.code);
        preloadedMap.put(Inputs.motherCode, mother.code);
        preloadedMap.put(Inputs.motherName, mother.name);
        preloadedMap.put(Inputs.code, newCode());
        // The recorded date defaults to the visit date, written as year-month-day.
        preloadedMap.put(Inputs.recordedDate, DateUtil.formatGregorianYMD(visitDate(visit)));
        // Since when the mother has lived in the site, following her internal moves back.
        Residency open = CoreEventRecords.openResidency(boxResidencies, mother.code, null);
        // The open residency is passed together with all the mother's residencies, so firstOfStay
        // can go back through earlier stays before checkedFrom settles the date.
        Date since = open == null ? null : MotherStayInSite.checkedFrom(MotherStayInSite.firstOfStay(open,
                boxResidencies.query(Residency_.memberCode.equal(mother.code)).build().find()));
        preloadedMap.put(Inputs.motherInSiteSince, since == null ? "" : DateUtil.formatGregorianYMD(since));
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // The checks run in a fixed order and the first failure is returned, attached to the
        // answer named in the ValidationResult.
        PregnancyRegistration open = newestOf(mother.code);
        // Only a new registration is blocked. For example, if the newest pregnancy has status
        // PREGNANT, the message names its code. In edit mode the open pregnancy may be the very
        // one being re-saved.
        if (currentMode == Mode.CREATE && open != null && open.status == PregnancyStatus.PREGNANT) {
            return new ValidationResult(values.get(Inputs.pregnant), context.getString(R.string.core_event_pregnancy_open_lbl, open.code));
        }
        ColumnValue code = values.get(Inputs.code);
        // A blank code is not checked against the store here; the code is settled at save in
        // onBeforeFormFinished.
        if (code != null && !StringUtil.isBlank(code.getValue()) && isTaken(code.getValue())) {
            return new ValidationResult(code, context.getString(R.string.core_event_code_taken_lbl, code.getValue()));
        }
        // The pregnant and outcome answers must map to a registration status; readAnswers uses the
        // same mapping to set the status.
        if (PregnancyMappers.toRegistrationStatus(answer(values, Inputs.pregnant), answer(values, Inputs.outcome), false) == null) {
            return new ValidationResult(values.get(Inputs.pregnant), context.getString(R.string.core_event_required_lbl));
        }
        Integer weeks = number(answer(values, Inputs.weeksGestation));
        if (!PregnancyMappers.isWeeksInRange(weeks)) {
            return new ValidationResult(values.get(Inputs.weeksGestation), context.getString(R.string.core_event_pregnancy_weeks_lbl,
                    PregnancyMappers.MIN_WEEKS, PregnancyMappers.MAX_WEEKS));
        }
        Date lmp = CoreEventRecords.dateAnswer(values, Inputs.lmpDate);
        // The last menstrual period is checked against the visit date, within MAX_LMP_DAYS.
        if (!PregnancyMappers.isLmpInRange(lmp, visitDate(visit))) {
            return new ValidationResult(values.get(Inputs.lmpDate), context.getString(R.string.core_event_pregnancy_lmp_lbl,
                    PregnancyMappers.MAX_LMP_DAYS));
        }
        // Reported weeks and the LMP date must agree within WEEKS_LMP_TOLERANCE.
        if (PregnancyMappers.weeksDisagreeWithLmp(weeks, lmp, visitDate(visit), PregnancyMappers.WEEKS_LMP_TOLERANCE)) {
            return new ValidationResult(values.get(Inputs.weeksGestation), context.getString(R.string.core_event_pregnancy_weeks_lmp_lbl));
        }
        if (!PregnancyMappers.isPregnancyNumberInRange(number(answer(values, Inputs.pregnancyNumber)))) {
            return new ValidationResult(values.get(Inputs.pregnancyNumber), context.getString(R.string.core_event_pregnancy_number_lbl,
                    PregnancyMappers.MIN_PREGNANCY_NUMBER, PregnancyMappers.MAX_PREGNANCY_NUMBER));
        }
        // The answer that means no chronic condition may not be chosen together with another
        // condition.
        if (!PregnancyMappers.isNoneAlone(answer(values, Inputs.chronicConditions), PregnancyMappers.CHRONIC_NONE)) {
            return new ValidationResult(values.get(Inputs.chronicConditions), context.getString(R.string.core_event_chosen_alone_lbl));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        if (currentMode == Mode.CREATE) {
            // The code is settled again at save because another registration may have taken the
            // preloaded code since; finalCode gets the answered code, the clash check and the
            // generator.
            CoreEventRecords.setAnswer(values, Inputs.code,
                    CodeAtSave.finalCode(answer(values, Inputs.code), this::isTaken, this::newCode));
        }
        // Both modes record the mother's collectedId in the answers.
        CoreEventRecords.setAnswer(values, "collectedMemberId", mother.collectedId);
    }

    /**
     * Shared by create and edit: it overwrites the dates, status, gestation and first-pregnancy
     * answers, and leaves the code, mother and visit as they are.
     */
    private void readAnswers(CollectedDataMap values, PregnancyRegistration registration) {
        registration.recordedDate = CoreEventRecords.dateAnswer(values, Inputs.recordedDate);
        // A missing recorded date falls back to the visit date, and that date then also anchors
        // the weeks-based due date below.
        if (registration.recordedDate == null) registration.recordedDate = visitDate(visit);
        // Converts the same status mapping used in validation into the enum.
        registration.status = PregnancyStatus.getFrom(PregnancyMappers.toRegistrationStatus(
                answer(values, Inputs.pregnant), answer(values, Inputs.outcome), false));
        registration.lmpDate = CoreEventRecords.dateAnswer(values, Inputs.lmpDate);
        registration.weeksGestation = number(answer(values, Inputs.weeksGestation));
        registration.firstPregnancy = answer(values, Inputs.firstPregnancy);
        registration.expectedDeliveryDate = CoreEventRecords.dateAnswer(values, Inputs.expectedDeliveryDate);
        if (registration.expectedDeliveryDate == null) {
            // From the period when it is known, else from the weeks reported on the day.
            registration.expectedDeliveryDate = registration.lmpDate != null
                    ? PregnancyMappers.calculateEdd(registration.lmpDate, null, 0)
                    : PregnancyMappers.calculateEdd(registration.recordedDate, null, registration.weeksGestation);
        }
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        // A new registration takes its code from the settled answer and its mother and visit from
        // this form.
        PregnancyRegistration registration = new PregnancyRegistration();
        registration.code = answer(values, Inputs.code);
        registration.motherCode = mother.code;
        registration.visitCode = visit.code;
        readAnswers(values, registration);
        // A new pregnancy starts with its follow-up not complete; the pregnancy visit form only
        // follows a registration whose follow-up is not marked complete.
        registration.summary_followup_completed = false;
        // The form's id answer links the registration to its collected record; the edit
        // constructor reopens the form by this value.
        registration.collectedId = answer(values, "id");
        registration.recentlyCreated = true;
        registration.recentlyCreatedUri = result.getFilename();
        // The put gives the new registration its id, which newRecord needs next, so this order
        // matters.
        boxRegistrations.put(registration);

        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.PREGNANCY_REGISTRATION, registration.id,
                mother.code, mother.name, registration.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        // entity is what onFinishedExtensionCollection hands to the listener.
        entity = registration;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Edits are applied to a freshly loaded copy of the stored registration, found by the
        // entity's id.
        PregnancyRegistration registration = boxRegistrations.get(entity.id);
        readAnswers(values, registration);
        boxRegistrations.put(registration);

        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = registration;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        // Without a listener the finished form has no further effect.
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
        // Shared functions are tried first. Only when they give null is a namesACondition call
        // answered, as "true" or "false" from its first parameter (null when there is none), and
        // anything else goes to PregnancyMappers with the visit date.
        String result = functions.resolve(function, params);
        if (result == null && function != null && function.startsWith("namesACondition")) {
            // The follow-up of the chronic conditions is asked when they name one.
            return String.valueOf(PregnancyMappers.namesACondition(params != null && params.length > 0 ? params[0] : null));
        }
        return result != null ? result : PregnancyMappers.resolve(function, params, false, visitDate(visit));
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }
}
