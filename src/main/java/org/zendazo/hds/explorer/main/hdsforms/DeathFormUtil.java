/*
 * Records a resident's death and everything that follows from it. Both constructors load the boxes
 * first, then the member and household as stored, and preload the form with the visit, household
 * and member facts. `collectForm` may show a minors warning and, for a head with residents staying
 * on, a new-head chooser; the chosen code is preloaded into the `newHeadCode` column, which
 * validation and saving read back through `newHead`. Saving a new death writes the `Death`, marks
 * the member deceased, closes their stay, and may hand the household to the new head. Saving an
 * edit rewrites the answers and moves the stay's end to the new date.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.GeneralUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.MemberEligibility;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.hdsforms.death.DeathMappers;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The death form ("rawDeath"): records a resident's death, ends the member's residency and head
 * relationship, and when the head died, names the new head the other residents now relate to.
 */
public class DeathFormUtil extends FormUtil<Death> {

    /**
     * Column names of the death form's answers; each constant holds the very name it is called by,
     * so `values.get(Inputs.x)` and `preloadedMap.put(Inputs.x, …)` address that column.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String memberCode = "memberCode";
        String memberName = "memberName";
        String memberSex = "memberSex";
        String memberAge = "memberAge";
        String isHouseholdHead = "isHouseholdHead";
        String relationHead = "relationHead";
        String relationHeadOther = "relationHeadOther";
        String deathDate = "deathDate";
        String pregnantAtDeath = "pregnantAtDeath";
        String recentBirth = "recentBirth";
        String deathCause = "deathCause";
        String deathCauseOther = "deathCauseOther";
        String deathPlace = "deathPlace";
        String deathPlaceOther = "deathPlaceOther";
        String carePlace = "carePlace";
        String carePlaceOther = "carePlaceOther";
        String newHeadCode = "newHeadCode";
    }

    /**
     * Replaced by the stored copy in each constructor and again in `endMember`, so changes start
     * from what the store holds.
     */
    private Visit visit;
    private Member member;
    private Box<Member> boxMembers;
    private Box<Death> boxDeaths;
    private Box<Residency> boxResidencies;
    private Box<HeadRelationship> boxHeadRelationships;

    /**
     * Names the core form definition this class fills, the same id both constructors open the form
     * by.
     */
    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.DEATH;
    }

    /** The death of a resident of the visited household. */
    public DeathFormUtil(Fragment fragment, Context context, Visit visit, Household household, Member member,
                         FormUtilListener<Death> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.DEATH), listener);
        this.visit = visit;
        this.household = household;
        // Must come before the member is read: `boxMembers` is only set here. The household is
        // assigned first because `initialize` swaps it for its stored copy.
        initBoxes();
        // Works on the stored member found by id rather than the object passed in.
        this.member = boxMembers.get(member.id);
        initialize();
    }

    public DeathFormUtil(Fragment fragment, Context context, Visit visit, Household household, Death death,
                         FormUtilListener<Death> listener) {
        // An edit reopens the form at the version its saved record was filled with, so the saved
        // answers still fit its columns.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.DEATH, death.collectedId), death, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        // The member is found again by the code saved on the death.
        member = Queries.getMemberByCode(boxMembers, death.memberCode);
        initialize();
        // Kept so `onModeEdit` can stamp the record's updated date and store it again.
        collectedData = CoreEventRecords.recordOf(death.collectedId);
    }

    public static DeathFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                            Household household, Member member, Death death,
                                            FormUtilListener<Death> listener) {
        // Any mode other than `CREATE` or `EDIT` gives null.
        if (mode == Mode.CREATE) return new DeathFormUtil(fragment, context, visit, household, member, listener);
        if (mode == Mode.EDIT) return new DeathFormUtil(fragment, context, visit, household, death, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxDeaths = ObjectBoxDatabase.get().boxFor(Death.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxHeadRelationships = ObjectBoxDatabase.get().boxFor(HeadRelationship.class);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // A null household stays null; otherwise the stored copy by id replaces the passed one.
        household = household == null ? null : boxHouseholds.get(household.id);
    }

    private boolean isHead() {
        // False when either the member or the household is missing, so callers need no null checks
        // of their own.
        return member != null && household != null && member.code.equals(household.headCode);
    }

    /** The residents who stay on after the member's death. */
    private List<Member> otherResidents() {
        List<Member> others = new ArrayList<>();
        // Needs a household. The dead member is excluded by code, whether or not their residency
        // has already been closed.
        for (Member resident : Queries.getHouseholdResidents(boxResidencies, boxMembers, household.code)) {
            if (!resident.code.equals(member.code)) others.add(resident);
        }
        return others;
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.householdName, household.name);
        preloadedMap.put(Inputs.memberCode, member.code);
        preloadedMap.put(Inputs.memberName, member.name);
        // A null gender or a code with no form answer preloads an empty string rather than null.
        String sex = DeathMappers.sexAnswerOf(member.gender == null ? null : member.gender.code);
        preloadedMap.put(Inputs.memberSex, sex == null ? "" : sex);
        preloadedMap.put(Inputs.memberAge, String.valueOf(member.age));
        // Preloaded as the text "true" or "false".
        preloadedMap.put(Inputs.isHouseholdHead, String.valueOf(isHead()));
        preloadedMap.put("modules", getUserModulesCodes());
    }

    /**
     * An edit preloads nothing beyond `preloadValues`.
     */
    @Override
    protected void preloadUpdatedValues() {
    }

    /**
     * Checks run in a fixed order and only the first problem is returned. For example, a death
     * date before the member's start date is reported even when the cause's "other" text is also
     * missing.
     */
    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // The member's start date is the last event the death date may not precede. Dates are
        // compared as year-month-day, so the same day passes.
        ValidationResult dateProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.deathDate,
                member.startDate);
        if (dateProblem != null) return dateProblem;
        if (DeathMappers.causeNeedsText(answer(values, Inputs.deathCause))
                && StringUtil.isBlank(answer(values, Inputs.deathCauseOther))) {
            return new ValidationResult(values.get(Inputs.deathCauseOther), context.getString(R.string.core_event_specify_lbl));
        }
        if (DeathMappers.placeNeedsText(answer(values, Inputs.deathPlace))
                && StringUtil.isBlank(answer(values, Inputs.deathPlaceOther))) {
            return new ValidationResult(values.get(Inputs.deathPlaceOther), context.getString(R.string.core_event_specify_lbl));
        }
        if (DeathMappers.careNeedsText(answer(values, Inputs.carePlace))
                && StringUtil.isBlank(answer(values, Inputs.carePlaceOther))) {
            return new ValidationResult(values.get(Inputs.carePlaceOther), context.getString(R.string.core_event_specify_lbl));
        }
        if (DeathMappers.relationNeedsText(answer(values, Inputs.relationHead))
                && StringUtil.isBlank(answer(values, Inputs.relationHeadOther))) {
            return new ValidationResult(values.get(Inputs.relationHeadOther), context.getString(R.string.core_event_specify_lbl));
        }
        // Cross-checks the recent-birth answer against the pregnancy screen, and then the cause
        // against pregnancy, with both rules kept in `DeathMappers`.
        if (DeathMappers.birthTimingContradictsScreen(answer(values, Inputs.recentBirth), answer(values, Inputs.pregnantAtDeath))) {
            return new ValidationResult(values.get(Inputs.recentBirth), context.getString(R.string.death_birth_timing_lbl));
        }
        if (DeathMappers.causeNeedsPregnancy(answer(values, Inputs.deathCause), answer(values, Inputs.pregnantAtDeath))) {
            return new ValidationResult(values.get(Inputs.deathCause), context.getString(R.string.death_cause_needs_pregnancy_lbl));
        }
        // Only a new death of the head with residents staying on requires a new head. Editing
        // never asks again.
        if (currentMode == Mode.CREATE && isHead() && !otherResidents().isEmpty() && newHead(values) == null) {
            return new ValidationResult(values.get(Inputs.newHeadCode), context.getString(R.string.death_new_head_needed_lbl));
        }
        return ValidationResult.noErrors();
    }

    /** The resident named as the new head, or null when the answer names none of them. */
    private Member newHead(CollectedDataMap values) {
        // A missing answer, or a code that is not one of the residents staying on (the dead
        // member's own, for one), gives null.
        String code = answer(values, Inputs.newHeadCode);
        for (Member resident : otherResidents()) {
            if (resident.code.equals(code)) return resident;
        }
        return null;
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // Each id is written only when the form has that column.
        CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
        CoreEventRecords.setAnswer(values, "collectedMemberId", member.collectedId);
    }

    private void readAnswers(CollectedDataMap values, Death death) {
        death.memberCode = member.code;
        death.visitCode = visit.code;
        death.deathDate = CoreEventRecords.dateAnswer(values, Inputs.deathDate);
        // Age from birth to death date. With no birth date it stays null, and `endMember` then
        // falls back to the member's stored age.
        death.ageAtDeath = member.dob == null ? null : GeneralUtil.getAge(member.dob, death.deathDate);
        death.deathCause = DeathMappers.toDeathCause(answer(values, Inputs.deathCause));
        death.deathCauseOther = answer(values, Inputs.deathCauseOther);
        death.deathPlace = DeathMappers.toDeathPlace(answer(values, Inputs.deathPlace));
        death.deathPlaceOther = answer(values, Inputs.deathPlaceOther);
    }

    private void endMember(Death death) {
        // Re-read so the update starts from the stored member.
        member = boxMembers.get(member.id);
        member.endType = ResidencyEndType.DEATH;
        member.endDate = death.deathDate;
        member.status = MemberStatus.DECEASED;
        // Example: no birth date and a stored age of 67 give an age at death of 67.
        member.ageAtDeath = death.ageAtDeath == null ? member.age : death.ageAtDeath;
        boxMembers.put(member);
    }

    /** The residents' relationships to the dead head end; new ones to the new head open that day. */
    private void replaceHead(Member newHead, Date deathDate) {
        List<Member> others = otherResidents();
        // Row i is read for resident i below. The loop relies on the rows coming in the same order
        // as `others` and being at least as many.
        List<Map<String, String>> rows = NewHeadRelationships.rowsOnDeathOfHead(newHead, others, true);
        for (int i = 0; i < others.size(); i++) {
            // Each resident is changed in its stored copy.
            Member resident = boxMembers.get(others.get(i).id);
            HeadRelationship old = CoreEventRecords.openHeadRelationship(boxHeadRelationships, resident.code, household.code);
            if (old != null) {
                old.endType = HeadRelationshipEndType.DEATH;
                old.endDate = deathDate;
                boxHeadRelationships.put(old);
            }
            // A missing or unrecognised relationship type becomes `DONT_KNOW`.
            HeadRelationshipType type = HeadRelationshipType.getFrom(rows.get(i).get("newRelationshipType"));
            resident.headRelationshipType = type == null ? HeadRelationshipType.DONT_KNOW : type;
            boxMembers.put(resident);
            // Each resident's new relationship to the new head opens on the death date as
            // `NEW_HEAD_OF_HOUSEHOLD`.
            boxHeadRelationships.put(CoreEventRecords.newHeadRelationship(household.code, resident.code, newHead.code,
                    resident.headRelationshipType, HeadRelationshipStartType.NEW_HEAD_OF_HOUSEHOLD, deathDate));
        }
        // The household's head changes in its stored copy. The field is then replaced, so later
        // `isHead` checks compare against the new head.
        Household stored = boxHouseholds.get(household.id);
        stored.headCode = newHead.code;
        stored.headName = newHead.name;
        boxHouseholds.put(stored);
        household = stored;
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        Death death = new Death();
        readAnswers(values, death);
        // The form's "id" answer becomes the collected id, which later edits use to find the
        // record row and the form version.
        death.collectedId = answer(values, "id");
        death.recentlyCreated = true;
        death.recentlyCreatedUri = result.getFilename();
        // Storing the death gives it the id that the record row below links to.
        boxDeaths.put(death);

        // Whether the member was head, and whom the form names as the new head, are read before
        // any record is changed.
        boolean wasHead = isHead();
        Member newHead = wasHead ? newHead(values) : null;
        endMember(death);
        // Closes only the dead member's own residency and head relationship. The other residents'
        // relationships are handled by `replaceHead`.
        CoreEventRecords.closeStay(boxResidencies, boxHeadRelationships, member.code, household.code,
                ResidencyEndType.DEATH, HeadRelationshipEndType.DEATH, death.deathDate);
        if (newHead != null) {
            replaceHead(newHead, death.deathDate);
        }

        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.DEATH, death.id, member.code, member.name,
                death.collectedId, result);
        // Links the record row to the form extension for this form entity before it is stored.
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = death;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Reloaded by id, so fields the form does not set, such as the collected id, keep their
        // stored values.
        Death death = boxDeaths.get(entity.id);
        readAnswers(values, death);
        boxDeaths.put(death);
        endMember(death);
        // Moves the end date of the member's stay that this death closed, rather than closing it
        // again; a stay that is open is left open.
        CoreEventRecords.moveStayEnd(boxResidencies, boxHeadRelationships, member.code, household.code,
                ResidencyEndType.DEATH, HeadRelationshipEndType.DEATH, death.deathDate);

        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = death;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        // Without a listener, nothing is reported.
        if (listener == null) return;
        // An empty map: a death passes no extra data to its listener.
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

    /** Whether the form asks a question, by the rule its condition names; null for another function. */
    private static String questionAsked(String function, String[] params) {
        // Gives "true" or "false" as text, or null for any other function. Names are matched by
        // prefix. For `isPregnancyScreenApplicable`, the second parameter is read as a number, so
        // an age of "abc" passes null to the rule.
        if (function == null) return null;
        String first = params != null && params.length > 0 ? params[0] : null;
        if (function.startsWith("isPregnancyScreenApplicable")) {
            return String.valueOf(DeathMappers.isPregnancyScreenApplicable(first,
                    CoreEventRecords.number(params != null && params.length > 1 ? params[1] : null)));
        }
        if (function.startsWith("isAccidentAsked")) return String.valueOf(DeathMappers.isAccidentAsked(first));
        if (function.startsWith("isCauseConfirmationAsked")) return String.valueOf(DeathMappers.isCauseConfirmationAsked(first));
        return null;
    }

    @Override
    public String onFormCallMethod(String function, String[] params) {
        // Resolution order: the shared functions, then this form's question rules, then
        // `toHeadRelationshipType`. The first non-null result wins.
        String result = functions.resolve(function, params);
        if (result == null) result = questionAsked(function, params);
        // A null function, or one not named `toHeadRelationshipType`, returns whatever was found,
        // possibly null.
        if (result != null || function == null || !function.startsWith("toHeadRelationshipType")) return result;
        // The new relationships use the death form's own relation codes.
        return DeathMappers.quoted(DeathMappers.toHeadRelationshipType(params != null && params.length > 0 ? params[0] : null));
    }

    /** Warns first when the dying head leaves only minors in the household. */
    @Override
    protected void collectForm() {
        // Only a new death of the head is checked. `minorsOnly` gives 0 as soon as one adult
        // stays. Example: residents aged 12 and 9 besides the head give 2 and a warning, while
        // adding a 30-year-old gives 0.
        int minors = currentMode == Mode.CREATE && isHead() ? CoreEventRecords.minorsOnly(otherResidents(), member.code) : 0;
        if (minors > 0) {
            DialogFactory.createMessageInfo(context, context.getString(R.string.core_entity_death_lbl),
                    MinorsLeftWarning.onHeadDeath(context, minors), button -> pickNewHead()).show();
            return;
        }
        pickNewHead();
    }

    /** A new death of the head, with residents staying on, picks the new head before the form opens. */
    private void pickNewHead() {
        // In every other case, the form opens directly.
        if (currentMode != Mode.CREATE || !isHead() || otherResidents().isEmpty()) {
            executeCollectForm();
            return;
        }
        // The chosen head's code is preloaded before the form opens, so the form carries it and
        // `newHead` can find it among the residents.
        MemberChoice.newHead(context, fragmentManager, boxAppParams, context.getString(R.string.eventType_new_hoh),
                MemberEligibility.Purpose.NEW_HEAD_AFTER_DEATH, household.code, null, member, head -> {
                    preloadedMap.put(Inputs.newHeadCode, head.code);
                    executeCollectForm();
                }).show();
    }
}
