/*
 * Records a change of household head for a visited household and keeps the stored relationships in
 * line with it. collectForm first warns when only minors would remain besides the current head.
 * pickNewHead then lets the user choose the new head and preloads that code before the form opens.
 * In create mode, onFormValidate requires the answer to name a resident other than the current
 * head, and checks the event date. onModeCreate calls replaceHead, which rewrites every resident's
 * relationship to the head and saves the household with its new head. It returns the new head's
 * own relationship, which becomes the collected record's entity; edit mode only stamps the
 * existing record.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.MemberEligibility;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The change of head form ("rawChangeHead"): another resident becomes the household's head. The
 * residents' relationships to the old head end and new ones to the new head open that day; a
 * relationship opened when a member was just enumerated is moved to the new head instead.
 */
public class ChangeHeadFormUtil extends FormUtil<HeadRelationship> {

    /**
     * These are the form's answer columns. The first five are filled in before the form opens, and
     * newHeadCode comes from the member picker.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String oldHeadCode = "oldHeadCode";
        String oldHeadName = "oldHeadName";
        String newHeadCode = "newHeadCode";
        String eventDate = "eventDate";
        String reason = "reason";
    }

    /**
     * Set only by the constructors. Its code is preloaded into the form, and onModeCreate attaches
     * the new record to it.
     */
    private Visit visit;
    private Box<Member> boxMembers;
    private Box<Residency> boxResidencies;
    private Box<HeadRelationship> boxHeadRelationships;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.CHANGE_HEAD;
    }

    /** A new head of the visited household. */
    public ChangeHeadFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                              FormUtilListener<HeadRelationship> listener) {
        // initBoxes runs before initialize so that the boxes are open when initialize reads the
        // household back through boxHouseholds.
        super(fragment, context, coreForm(CoreFormDefinitions.CHANGE_HEAD), listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        initialize();
    }

    public ChangeHeadFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                              HeadRelationship newHeadRelationship, FormUtilListener<HeadRelationship> listener) {
        // In edit mode the form is rebuilt from the answers saved under the relationship's
        // collectedId. collectedData is loaded last, once the boxes and the household are ready.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.CHANGE_HEAD, newHeadRelationship.collectedId),
                newHeadRelationship, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        initialize();
        collectedData = CoreEventRecords.recordOf(newHeadRelationship.collectedId);
    }

    public static ChangeHeadFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                 Household household, HeadRelationship newHeadRelationship,
                                                 FormUtilListener<HeadRelationship> listener) {
        // Any mode other than CREATE or EDIT yields null, so callers must check the result.
        if (mode == Mode.CREATE) return new ChangeHeadFormUtil(fragment, context, visit, household, listener);
        if (mode == Mode.EDIT) return new ChangeHeadFormUtil(fragment, context, visit, household, newHeadRelationship, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxHeadRelationships = ObjectBoxDatabase.get().boxFor(HeadRelationship.class);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Reloads the household by id, so headCode and headName are the stored values rather than
        // those of the caller's copy. A null household stays null.
        household = household == null ? null : boxHouseholds.get(household.id);
    }

    private List<Member> residents() {
        // Residents are looked up by household code on every call, so replaceHead, newHead and
        // collectForm each see the current residencies.
        return Queries.getHouseholdResidents(boxResidencies, boxMembers, household.code);
    }

    /** The resident named as the new head, or null when the answer names none of them. */
    private Member newHead(CollectedDataMap values) {
        String code = answer(values, Inputs.newHeadCode);
        for (Member resident : residents()) {
            // The answer is trimmed before comparing. With no answer the code is null, equals
            // never matches, and the method returns null, which onFormValidate reports on the
            // newHeadCode column.
            if (resident.code.equals(code == null ? null : code.trim())) return resident;
        }
        return null;
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.householdName, household.name);
        // A household with no head yet gets empty strings rather than null in the form.
        preloadedMap.put(Inputs.oldHeadCode, household.headCode == null ? "" : household.headCode);
        preloadedMap.put(Inputs.oldHeadName, household.headName == null ? "" : household.headName);
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // Only a new change is checked. An edited change keeps its head and date, since onModeEdit
        // does not read them.
        if (currentMode != Mode.CREATE) return ValidationResult.noErrors();
        Member newHead = newHead(values);
        // The new head must be a current resident and must differ from the recorded head. For
        // example, picking the head already stored fails with the new-head message.
        if (newHead == null || newHead.code.equals(household.headCode)) {
            return new ValidationResult(values.get(Inputs.newHeadCode), context.getString(R.string.core_event_new_head_lbl));
        }
        // If the new head has an open relationship to this household, its start date goes to
        // eventDateProblem together with the event date; with none, null is passed.
        HeadRelationship current = CoreEventRecords.openHeadRelationship(boxHeadRelationships, newHead.code, household.code);
        ValidationResult dateProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.eventDate,
                current == null ? null : current.startDate);
        return dateProblem != null ? dateProblem : ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // Stores the household's collectedId among the answers, so the saved form carries the
        // household's record id.
        CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
    }

    /**
     * Every resident relates to the new head from the day of the change: the spouse who becomes
     * head makes the old head a spouse and the children stay children; other relations are not known.
     */
    private HeadRelationship replaceHead(Member newHead, Date date, String collectedId, String uri) {
        // rows is read with the same index as residents, so rowsOnChangeOfHead must return one row
        // per resident in the same order.
        List<Member> residents = residents();
        List<Map<String, String>> rows = NewHeadRelationships.rowsOnChangeOfHead(newHead, residents, true);
        HeadRelationship newHeads = null;
        for (int i = 0; i < residents.size(); i++) {
            // Each resident is reloaded by id before its relationship type is changed and saved.
            Member resident = boxMembers.get(residents.get(i).id);
            HeadRelationshipType type = HeadRelationshipType.getFrom(rows.get(i).get("newRelationshipType"));
            // A code that getFrom does not map, giving null, is saved as DONT_KNOW.
            resident.headRelationshipType = type == null ? HeadRelationshipType.DONT_KNOW : type;
            boxMembers.put(resident);
            HeadRelationship old = CoreEventRecords.openHeadRelationship(boxHeadRelationships, resident.code, household.code);
            HeadRelationship now;
            // Each resident takes one of two paths. When carriesOverOnChangeOfHead is false, the
            // open relationship is reused: it is pointed at the new head and keeps no end date.
            // Otherwise the open relationship, if any, is closed with the change's date and end
            // type, and a new one opens from that same date.
            if (old != null && !NewHeadRelationships.carriesOverOnChangeOfHead(resident, old)) {
                // A relationship opened at this member's enumeration moves to the new head.
                old.headCode = newHead.code;
                old.relationshipType = resident.headRelationshipType;
                now = old;
            } else {
                if (old != null) {
                    old.endType = HeadRelationshipEndType.CHANGE_OF_HEAD_OF_HOUSEHOLD;
                    old.endDate = date;
                    boxHeadRelationships.put(old);
                }
                now = CoreEventRecords.newHeadRelationship(household.code, resident.code, newHead.code,
                        resident.headRelationshipType, HeadRelationshipStartType.NEW_HEAD_OF_HOUSEHOLD, date);
            }
            // Only the new head's relationship carries the form's id and file, and that one is
            // returned. For example, with residents A, B and C and B as new head, all three now
            // relate to B, but only B's relationship is marked recently created.
            if (resident.code.equals(newHead.code)) {
                now.collectedId = collectedId;
                now.recentlyCreated = true;
                now.recentlyCreatedUri = uri;
                newHeads = now;
            }
            boxHeadRelationships.put(now);
        }
        // The household is saved after the loop with the new head's code and name. The field is
        // then swapped for the stored copy, so later reads such as formEntityCodes see the change.
        Household stored = boxHouseholds.get(household.id);
        stored.headCode = newHead.code;
        stored.headName = newHead.name;
        boxHouseholds.put(stored);
        household = stored;
        return newHeads;
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        // The new head is found again from the answers, by the same lookup onFormValidate checks,
        // and replaceHead runs with the answered event date.
        Member newHead = newHead(values);
        HeadRelationship relationship = replaceHead(newHead, CoreEventRecords.dateAnswer(values, Inputs.eventDate),
                answer(values, "id"), result.getFilename());

        // relationship.id is read after replaceHead has saved the relationship, so the record
        // points at a stored row. The record is named after the new head.
        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.CHANGE_HOUSEHOLD_HEAD, relationship.id,
                newHead.code, newHead.name, relationship.collectedId, result);
        collectedData.formEntityCodes = household.code;
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = relationship;
    }

    /** The change itself stands; reopening it keeps its other answers ({@link Inputs#reason}). */
    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Only the record's update time changes; no relationship, member or household is
        // rewritten.
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener == null) return;
        // An empty map is passed in both modes. CREATE reports a new entity, and any other mode
        // reports an edit.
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

    /** Warns first when the old head leaves only minors besides himself; a new change picks the new head. */
    @Override
    protected void collectForm() {
        // Minors are counted only for a new change, passing the current head's code to minorsOnly.
        // In edit mode the count stays 0 and the form opens at once.
        int minors = currentMode == Mode.CREATE ? CoreEventRecords.minorsOnly(residents(), household.headCode) : 0;
        if (minors > 0) {
            DialogFactory.createMessageInfo(context, context.getString(R.string.core_entity_change_head_lbl),
                    MinorsLeftWarning.onChangeOfHead(context, minors), button -> pickNewHead()).show();
            // Returning here defers the picker until the warning's button is pressed; without it
            // the picker would open alongside the warning.
            return;
        }
        if (currentMode == Mode.CREATE) pickNewHead(); else executeCollectForm();
    }

    private void pickNewHead() {
        // The current head, looked up by code when the household has one, is passed to the picker.
        // The chosen member's code is preloaded as newHeadCode before the form opens, so the
        // picker's choice is the one onFormValidate checks.
        MemberChoice.newHead(context, fragmentManager, boxAppParams, context.getString(R.string.eventType_new_hoh),
                MemberEligibility.Purpose.NEW_HEAD, household.code, null,
                household.headCode == null ? null : Queries.getMemberByCode(boxMembers, household.headCode), head -> {
                    preloadedMap.put(Inputs.newHeadCode, head.code);
                    executeCollectForm();
                }).show();
    }
}
