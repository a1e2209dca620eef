/*
 * Opens the form recording why one member was not seen on a visit, and saves it as an
 * IncompleteVisit with its collected-data record. The create constructor takes the visit,
 * household and member; the edit constructor takes the saved record and finds the member by its
 * code and the collected-data record by its collectedId. Validation requires a known reason and a
 * text for OTHER; onBeforeFormFinished then adds the household and member collected ids.
 * onModeCreate or onModeEdit persists, and the listener gets the record with an empty data map.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.IncompleteVisit;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The member-not-visited form ("rawIncompleteVisit") filled by hand for one resident: why the
 * member could not be seen on the visit. The same form is saved silently for every member left
 * at the visit's end ({@link NotVisitedAtFinish}).
 */
public class IncompleteVisitFormUtil extends FormUtil<IncompleteVisit> {

    /**
     * Field names in the incomplete-visit form definition, used to preload and read answers.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String memberCode = "memberCode";
        String memberName = "memberName";
        String reason = "reason";
        String reasonOther = "reasonOther";
    }

    private Visit visit;
    /**
     * Given in create mode, looked up by code in edit mode; preloadValues, onBeforeFormFinished
     * and onModeCreate all dereference it.
     */
    private Member member;
    private Box<Member> boxMembers;
    private Box<IncompleteVisit> boxIncompleteVisits;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.INCOMPLETE_VISIT;
    }

    /** The resident not seen on the visit. */
    public IncompleteVisitFormUtil(Fragment fragment, Context context, Visit visit, Household household, Member member,
                                   FormUtilListener<IncompleteVisit> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.INCOMPLETE_VISIT), listener);
        this.visit = visit;
        this.household = household;
        this.member = member;
        initBoxes();
        initialize();
    }

    public IncompleteVisitFormUtil(Fragment fragment, Context context, Visit visit, IncompleteVisit incompleteVisit,
                                   FormUtilListener<IncompleteVisit> listener) {
        // This constructor does not set household, which onBeforeFormFinished checks before using
        // it.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.INCOMPLETE_VISIT, incompleteVisit.collectedId),
                incompleteVisit, listener);
        this.visit = visit;
        initBoxes();
        // Needs boxMembers, so it must follow initBoxes.
        member = Queries.getMemberByCode(boxMembers, incompleteVisit.memberCode);
        initialize();
        collectedData = CoreEventRecords.recordOf(incompleteVisit.collectedId);
    }

    public static IncompleteVisitFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                      Household household, Member member, IncompleteVisit incompleteVisit,
                                                      FormUtilListener<IncompleteVisit> listener) {
        if (mode == Mode.CREATE) return new IncompleteVisitFormUtil(fragment, context, visit, household, member, listener);
        if (mode == Mode.EDIT) return new IncompleteVisitFormUtil(fragment, context, visit, incompleteVisit, listener);
        // Any mode other than CREATE or EDIT gives null.
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxIncompleteVisits = ObjectBoxDatabase.get().boxFor(IncompleteVisit.class);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        // Taken from the visit, so it is filled in whether or not a household was given.
        preloadedMap.put(Inputs.householdCode, visit.householdCode);
        preloadedMap.put(Inputs.memberCode, member.code);
        preloadedMap.put(Inputs.memberName, member.name);
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    private static IncompleteVisitReason reasonOf(CollectedDataMap values) {
        IncompleteVisitReason reason = IncompleteVisitReason.getFrom(answer(values, Inputs.reason));
        // Any answer that maps to INVALID_ENUM becomes null, so validation treats it as no reason
        // given.
        return reason == IncompleteVisitReason.INVALID_ENUM ? null : reason;
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        IncompleteVisitReason reason = reasonOf(values);
        if (reason == null) {
            return new ValidationResult(values.get(Inputs.reason), context.getString(R.string.core_event_required_lbl));
        }
        // Choosing OTHER without a text fails, with the error placed on the free-text column.
        if (reason == IncompleteVisitReason.OTHER && StringUtil.isBlank(answer(values, Inputs.reasonOther))) {
            return new ValidationResult(values.get(Inputs.reasonOther), context.getString(R.string.core_event_specify_lbl));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // The household collected id is written only when a household is set; the member's is
        // always written.
        if (household != null) CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
        CoreEventRecords.setAnswer(values, "collectedMemberId", member.collectedId);
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        IncompleteVisit incompleteVisit = IncompleteVisitRecords.incompleteVisit(visit.code, member.code, reasonOf(values),
                answer(values, Inputs.reasonOther), answer(values, "id"), result.getFilename());
        boxIncompleteVisits.put(incompleteVisit);

        // The collected-data record is tied to the visit by its id and labelled with the member's
        // code and name.
        collectedData = IncompleteVisitRecords.collectedData(visit.id, incompleteVisit, member.code, member.name,
                result.getFormUuid(), result.getFilename());
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = incompleteVisit;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Reloads the stored copy by id and changes only the reason fields.
        IncompleteVisit incompleteVisit = boxIncompleteVisits.get(entity.id);
        incompleteVisit.reason = reasonOf(values);
        // Switching away from OTHER clears the old free text; it is kept only while the reason is
        // OTHER.
        incompleteVisit.reasonOther = incompleteVisit.reason == IncompleteVisitReason.OTHER
                ? answer(values, Inputs.reasonOther) : null;
        boxIncompleteVisits.put(incompleteVisit);

        // Only the updated date of the collected-data record changes on edit.
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = incompleteVisit;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener == null) return;
        // The map handed to the listener is always empty.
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
    protected void collectForm() {
        executeCollectForm();
    }
}
