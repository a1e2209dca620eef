/*
 * Records follow-up visits of a mother's pregnancy and keeps that pregnancy's summary up to date.
 * In create mode the mother's newest registration is followed unless its follow-up is complete or
 * it was lost to follow-up. With no pregnancy to follow, validation rejects the form.
 * preloadValues numbers the visit from the summary counts and picks postpartum or antepartum from
 * the pregnancy's status. On a new save the visit is stored first, then summarize updates the
 * registration and, when the visit reports the pregnancy lost, closes it and stores a saved state
 * that records the registration's id under the visit's id.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.number;
import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.visitDate;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import io.objectbox.Box;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.hdsforms.pregnancy.LostToFollowUp;
import org.zendazo.hds.explorer.main.hdsforms.pregnancy.PregnancyMappers;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyVisit;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.BirthPlace;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The pregnancy visit form ("rawPregnancyVisit"): a follow-up of the mother's open pregnancy,
 * before the delivery (antepartum) or after it (postpartum). A pregnancy that can no longer be
 * followed is closed as lost to follow-up, remembered so that deleting the visit reopens it.
 */
public class PregnancyVisitFormUtil extends FormUtil<PregnancyVisit> {

    /**
     * Keys of the form's answers and preloaded values; each constant's value equals its own name.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String motherCode = "motherCode";
        String motherName = "motherName";
        String pregnancyCode = "pregnancyCode";
        String code = "code";
        String visitNumber = "visitNumber";
        String visitType = "visitType";
        String visitDate = "visitDate";
        String pregnant = "pregnant";
        String recentDelivery = "recentDelivery";
        String postpartumStatus = "postpartumStatus";
        String weeksGestation = "weeksGestation";
        String prenatalCare = "prenatalCare";
        String ancVisits = "ancVisits";
        String expectedBirthPlace = "expectedBirthPlace";
    }

    private Visit visit;
    private Member mother;
    /**
     * The pregnancy being followed, or null when there is none. Create mode filters out closed
     * pregnancies, edit mode takes the newest one unfiltered, and summarize replaces it with the
     * stored copy it has just updated.
     */
    private PregnancyRegistration registration;
    private Box<Member> boxMembers;
    private Box<PregnancyRegistration> boxRegistrations;
    private Box<PregnancyVisit> boxPregnancyVisits;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.PREGNANCY_VISIT;
    }

    /** A follow-up visit of the mother's open pregnancy. */
    public PregnancyVisitFormUtil(Fragment fragment, Context context, Visit visit, Household household, Member mother,
                                  FormUtilListener<PregnancyVisit> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.PREGNANCY_VISIT), listener);
        this.visit = visit;
        this.household = household;
        this.mother = mother;
        initBoxes();
        initialize();
        // In create mode the pregnancy is looked up only after the form has been initialized.
        PregnancyRegistration newest = PregnancyRegistrationFormUtil.newestOf(mother.code);
        // A pregnancy is followed until its follow-up is complete or it was lost to follow-up.
        registration = newest == null || Boolean.TRUE.equals(newest.summary_followup_completed)
                || newest.status == PregnancyStatus.LOST_TRACK ? null : newest;
    }

    public PregnancyVisitFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                  PregnancyVisit pregnancyVisit, FormUtilListener<PregnancyVisit> listener) {
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.PREGNANCY_VISIT, pregnancyVisit.collectedId),
                pregnancyVisit, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        // initBoxes has to run before the mother lookup, because that lookup uses boxMembers.
        mother = Queries.getMemberByCode(boxMembers, pregnancyVisit.motherCode);
        initialize();
        collectedData = CoreEventRecords.recordOf(pregnancyVisit.collectedId);
        // In edit mode the newest pregnancy is taken whether or not its follow-up has ended.
        registration = PregnancyRegistrationFormUtil.newestOf(pregnancyVisit.motherCode);
    }

    public static PregnancyVisitFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                     Household household, Member mother, PregnancyVisit pregnancyVisit,
                                                     FormUtilListener<PregnancyVisit> listener) {
        // Create mode ignores the visit argument and edit mode ignores the mother argument; any
        // other mode gives null.
        if (mode == Mode.CREATE) return new PregnancyVisitFormUtil(fragment, context, visit, household, mother, listener);
        if (mode == Mode.EDIT) return new PregnancyVisitFormUtil(fragment, context, visit, household, pregnancyVisit, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxRegistrations = ObjectBoxDatabase.get().boxFor(PregnancyRegistration.class);
        boxPregnancyVisits = ObjectBoxDatabase.get().boxFor(PregnancyVisit.class);
    }

    /**
     * Treats a missing summary counter as zero, so the first visit counts from nothing.
     */
    private static int count(Integer value) {
        return value == null ? 0 : value;
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household == null ? visit.householdCode : household.code);
        preloadedMap.put(Inputs.motherCode, mother.code);
        preloadedMap.put(Inputs.motherName, mother.name);
        preloadedMap.put(Inputs.visitDate, DateUtil.formatGregorianYMD(visitDate(visit)));
        preloadedMap.put("modules", getUserModulesCodes());
        // With no pregnancy, only the visit and mother fields are preloaded, and onFormValidate
        // then rejects the form.
        if (registration == null) return;
        // The visit number is one more than all the visits counted so far. For example, 2
        // antepartum and 1 postpartum give 4, and two null counters give 1.
        int number = count(registration.summary_antepartum_count) + count(registration.summary_postpartum_count) + 1;
        preloadedMap.put(Inputs.pregnancyCode, registration.code);
        preloadedMap.put(Inputs.visitNumber, String.valueOf(number));
        // The visit code is derived from the pregnancy code and this visit number.
        preloadedMap.put(Inputs.code, PregnancyMappers.observationId(registration.code, number));
        // After the delivery the visits are postpartum.
        preloadedMap.put(Inputs.visitType, registration.status == PregnancyStatus.DELIVERED
                ? PregnancyMappers.POSTPARTUM : PregnancyMappers.ANTEPARTUM);
        // The pregnancy's current status code is passed to the form, and is empty when the status
        // is null.
        preloadedMap.put(Inputs.postpartumStatus, registration.status == null ? "" : registration.status.code);
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    /**
     * Derives the visit's status from four answers; validation, readAnswers and the form's
     * opensPregnancyOutcome call all use this mapping. Null means no status can be derived.
     */
    private static String visitStatus(CollectedDataMap values) {
        return PregnancyMappers.toVisitStatus(answer(values, Inputs.visitType), answer(values, Inputs.pregnant),
                answer(values, Inputs.recentDelivery), answer(values, Inputs.postpartumStatus));
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // A form with no pregnancy to follow is rejected first, with the message attached to the
        // mother code.
        if (registration == null) {
            return new ValidationResult(values.get(Inputs.motherCode), context.getString(R.string.core_event_pregnancy_none_lbl));
        }
        if (visitStatus(values) == null) {
            return new ValidationResult(values.get(Inputs.pregnant), context.getString(R.string.core_event_required_lbl));
        }
        if (!PregnancyMappers.isWeeksInRange(number(answer(values, Inputs.weeksGestation)))) {
            return new ValidationResult(values.get(Inputs.weeksGestation), context.getString(R.string.core_event_pregnancy_weeks_lbl,
                    PregnancyMappers.MIN_WEEKS, PregnancyMappers.MAX_WEEKS));
        }
        if (!PregnancyMappers.isAncVisitsInRange(number(answer(values, Inputs.ancVisits)))) {
            return new ValidationResult(values.get(Inputs.ancVisits), context.getString(R.string.core_event_anc_visits_lbl,
                    PregnancyMappers.MIN_ANC_VISITS, PregnancyMappers.MAX_ANC_VISITS));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // The mother's collectedId is recorded in the answers in both modes.
        CoreEventRecords.setAnswer(values, "collectedMemberId", mother.collectedId);
    }

    /**
     * Shared by create and edit; each answer is mapped through PregnancyMappers before being
     * stored on the visit.
     */
    private void readAnswers(CollectedDataMap values, PregnancyVisit pregnancyVisit) {
        pregnancyVisit.status = PregnancyStatus.getFrom(visitStatus(values));
        pregnancyVisit.visitNumber = number(answer(values, Inputs.visitNumber));
        // The visit type answer is unquoted before it is mapped to the enum.
        pregnancyVisit.visitType = PregnancyVisitType.getFrom(PregnancyMappers.unquote(answer(values, Inputs.visitType)));
        pregnancyVisit.visitDate = CoreEventRecords.dateAnswer(values, Inputs.visitDate);
        pregnancyVisit.weeksGestation = number(answer(values, Inputs.weeksGestation));
        String care = PregnancyMappers.toPrenatalCareReceived(answer(values, Inputs.prenatalCare));
        // A null mapping stays null, meaning not known. Otherwise Boolean.valueOf gives true only
        // for the text "true", in any case.
        pregnancyVisit.prenatalCareReceived = care == null ? null : Boolean.valueOf(care);
        // One birth-place answer sets both the expected place and whether a birth plan exists.
        String place = answer(values, Inputs.expectedBirthPlace);
        pregnancyVisit.expectedBirthPlace = BirthPlace.getFrom(PregnancyMappers.toBirthPlace(place));
        String plan = PregnancyMappers.toHasBirthPlan(place);
        pregnancyVisit.hasBirthPlan = plan == null ? null : Boolean.valueOf(plan);
    }

    /** The pregnancy's summary counts the visit; a pregnancy lost to follow-up is closed. */
    private void summarize(PregnancyVisit pregnancyVisit) {
        // Works on the stored registration, not on the cached field. Any visit type other than
        // POSTPARTUM, null included, is counted as antepartum.
        PregnancyRegistration stored = boxRegistrations.get(registration.id);
        if (pregnancyVisit.visitType == PregnancyVisitType.POSTPARTUM) {
            stored.summary_postpartum_count = count(stored.summary_postpartum_count) + 1;
        } else {
            stored.summary_antepartum_count = count(stored.summary_antepartum_count) + 1;
        }
        stored.summary_last_visit_status = pregnancyVisit.status;
        stored.summary_last_visit_type = pregnancyVisit.visitType;
        stored.summary_last_visit_date = pregnancyVisit.visitDate;
        // The first visit date is set once and never moved by later visits.
        if (stored.summary_first_visit_date == null) stored.summary_first_visit_date = pregnancyVisit.visitDate;
        // The pregnancy is closed only when this visit reports it lost and it is still PREGNANT.
        // The saved state is keyed by the visit's id and holds a JSON map from SAVED_STATE_KEY to
        // the registration's id, so the visit must already be stored and have its id.
        if (pregnancyVisit.status == PregnancyStatus.LOST_TRACK && stored.status == PregnancyStatus.PREGNANT) {
            LostToFollowUp.close(stored);
            boxSavedEntityStates.put(new SavedEntityState(CoreFormEntity.PREGNANCY_VISIT, pregnancyVisit.id,
                    LostToFollowUp.SAVED_STATE_KEY, new Gson().toJson(Collections.singletonMap(
                    LostToFollowUp.SAVED_STATE_KEY, String.valueOf(stored.id)))));
        }
        boxRegistrations.put(stored);
        // Caching the stored copy lets onFormCallMethod see the updated status.
        registration = stored;
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        PregnancyVisit pregnancyVisit = new PregnancyVisit();
        pregnancyVisit.code = answer(values, Inputs.code);
        pregnancyVisit.visitCode = visit.code;
        pregnancyVisit.motherCode = mother.code;
        readAnswers(values, pregnancyVisit);
        pregnancyVisit.collectedId = answer(values, "id");
        pregnancyVisit.recentlyCreated = true;
        pregnancyVisit.recentlyCreatedUri = result.getFilename();
        boxPregnancyVisits.put(pregnancyVisit);
        // The visit is put before summarize, because summarize keys the saved state by the visit's
        // id.
        summarize(pregnancyVisit);

        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.PREGNANCY_VISIT, pregnancyVisit.id,
                mother.code, mother.name, pregnancyVisit.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = pregnancyVisit;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // An edit rewrites only the visit's own answers; the pregnancy's summary counts and status
        // are left as they are.
        PregnancyVisit pregnancyVisit = boxPregnancyVisits.get(entity.id);
        readAnswers(values, pregnancyVisit);
        boxPregnancyVisits.put(pregnancyVisit);

        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = pregnancyVisit;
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

    /**
     * Gives null when the array is null or too short.
     */
    private static String param(String[] params, int index) {
        return params != null && params.length > index ? params[index] : null;
    }

    @Override
    public String onFormCallMethod(String function, String[] params) {
        String result = functions.resolve(function, params);
        // Shared functions are tried first. An opensPregnancyOutcome call takes the visit type,
        // then the pregnant, recent-delivery and postpartum-status answers, and derives the status
        // exactly as visitStatus does.
        if (result == null && function != null && function.startsWith("opensPregnancyOutcome")) {
            // The visit type, then the answers the visit's status is read from, as at the save.
            String type = param(params, 0);
            return String.valueOf(PregnancyMappers.opensPregnancyOutcome(type,
                    PregnancyMappers.toVisitStatus(type, param(params, 1), param(params, 2), param(params, 3))));
        }
        // Other functions are told whether the followed pregnancy was delivered; with no pregnancy
        // this is false.
        return result != null ? result : PregnancyMappers.resolve(function, params,
                registration != null && registration.status == PregnancyStatus.DELIVERED, visitDate(visit));
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }
}
