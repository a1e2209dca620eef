/*
 * Records a new proxy head for a visited household and keeps the household's proxy head fields in
 * step with it. In create mode, collectForm opens a member picker. Either a picked member or the
 * non-member action preloads the proxy head type before the form opens, and a picked member also
 * preloads the person's code and name. onFormValidate checks the answers in both modes.
 * readAnswers turns them into a HouseholdProxyHead for both create and edit. onModeCreate ends
 * every open proxy head of the household on the new start date, saves the new one and copies it
 * onto the household through takeOver. onModeEdit rewrites the saved proxy head and copies it onto
 * the household only while it is still open.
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
import org.zendazo.hds.explorer.database.MemberEligibility;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdProxyHead;
import org.zendazo.hds.explorer.model.HouseholdProxyHead_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.ProxyHeadChangeReason;
import org.zendazo.hds.explorer.model.enums.ProxyHeadRole;
import org.zendazo.hds.explorer.model.enums.ProxyHeadType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The proxy head form ("rawHouseholdProxyHead"): the person who answers for an institutional
 * household, a resident or someone from outside it. The household's previous proxy head ends
 * on the day the new one starts.
 */
public class ChangeProxyHeadFormUtil extends FormUtil<HouseholdProxyHead> {

    /**
     * These are the form's answer columns. The first four are preloaded, and proxyHeadType,
     * proxyHeadCode and proxyHeadName may also be preloaded by the picker in collectForm.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String oldProxyHeadName = "oldProxyHeadName";
        String proxyHeadType = "proxyHeadType";
        String proxyHeadCode = "proxyHeadCode";
        String proxyHeadName = "proxyHeadName";
        String proxyHeadRole = "proxyHeadRole";
        String eventDate = "eventDate";
        String reason = "reason";
        String reasonOther = "reasonOther";
    }

    private Visit visit;
    private Box<Member> boxMembers;
    private Box<Residency> boxResidencies;
    /**
     * Proxy heads are matched to their household by householdCode; an open one has no endDate.
     */
    private Box<HouseholdProxyHead> boxProxyHeads;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.CHANGE_PROXY_HEAD;
    }

    /** A new proxy head of the visited household. */
    public ChangeProxyHeadFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                   FormUtilListener<HouseholdProxyHead> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.CHANGE_PROXY_HEAD), listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        initialize();
    }

    public ChangeProxyHeadFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                   HouseholdProxyHead proxyHead, FormUtilListener<HouseholdProxyHead> listener) {
        // In edit mode the form is rebuilt from the answers saved under the proxy head's
        // collectedId. collectedData is loaded after the boxes and the household are ready.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.CHANGE_PROXY_HEAD, proxyHead.collectedId),
                proxyHead, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        initialize();
        collectedData = CoreEventRecords.recordOf(proxyHead.collectedId);
    }

    public static ChangeProxyHeadFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                      Household household, HouseholdProxyHead proxyHead,
                                                      FormUtilListener<HouseholdProxyHead> listener) {
        // Any mode other than CREATE or EDIT yields null.
        if (mode == Mode.CREATE) return new ChangeProxyHeadFormUtil(fragment, context, visit, household, listener);
        if (mode == Mode.EDIT) return new ChangeProxyHeadFormUtil(fragment, context, visit, household, proxyHead, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxProxyHeads = ObjectBoxDatabase.get().boxFor(HouseholdProxyHead.class);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Reloads the household by id so that the preloaded old proxy head name is the stored one.
        // A null household stays null.
        household = household == null ? null : boxHouseholds.get(household.id);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.householdName, household.name);
        // A household with no earlier proxy head shows an empty name.
        preloadedMap.put(Inputs.oldProxyHeadName, household.proxyHeadName == null ? "" : household.proxyHeadName);
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    /** The resident the answer names, of this household or, as the proxy head's picker allows, of another; or null. */
    private Member resident(String code) {
        // A blank or missing code gives null without a query; otherwise the code is trimmed before
        // the lookup.
        if (StringUtil.isBlank(code)) return null;
        Member named = Queries.getMemberByCode(boxMembers, code.trim());
        // The member must also have an open residency, which is requested with no household code.
        // A member who is found but has no open residency gives null, and both onFormValidate and
        // readAnswers treat that as no member.
        return named != null && CoreEventRecords.openResidency(boxResidencies, named.code, null) != null ? named : null;
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // The checks run in this order and the first problem found is returned: type, then person,
        // then reason text, then date. Unlike the head change forms, they run in edit mode too.
        ProxyHeadType type = ProxyHeadType.getFrom(answer(values, Inputs.proxyHeadType));
        // An answer that getFrom cannot map, giving null or INVALID_ENUM, counts as missing.
        if (type == null || type == ProxyHeadType.INVALID_ENUM) {
            return new ValidationResult(values.get(Inputs.proxyHeadType), context.getString(R.string.core_event_required_lbl));
        }
        // A resident is named by code, anyone else by name.
        if (type == ProxyHeadType.MEMBER ? resident(answer(values, Inputs.proxyHeadCode)) == null
                : StringUtil.isBlank(answer(values, Inputs.proxyHeadName))) {
            // The error goes on the column the type requires. For example, a MEMBER type with a
            // code of no resident flags proxyHeadCode, while any other type with a blank name
            // flags proxyHeadName.
            String column = type == ProxyHeadType.MEMBER ? Inputs.proxyHeadCode : Inputs.proxyHeadName;
            return new ValidationResult(values.get(column), context.getString(R.string.core_event_proxy_head_lbl));
        }
        // reasonOther is required only when the reason maps to OTHER.
        if (ProxyHeadChangeReason.getFrom(answer(values, Inputs.reason)) == ProxyHeadChangeReason.OTHER
                && StringUtil.isBlank(answer(values, Inputs.reasonOther))) {
            return new ValidationResult(values.get(Inputs.reasonOther), context.getString(R.string.core_event_specify_lbl));
        }
        // null is passed as the earlier date, where the head change forms pass the open
        // relationship's start date.
        ValidationResult dateProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.eventDate, null);
        return dateProblem != null ? dateProblem : ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
    }

    private void readAnswers(CollectedDataMap values, HouseholdProxyHead proxyHead) {
        proxyHead.proxyHeadType = ProxyHeadType.getFrom(answer(values, Inputs.proxyHeadType));
        // Only a MEMBER type looks the person up. For any other type, or a code that does not
        // resolve to a resident, the code is stored as null and the typed name is stored trimmed.
        Member member = proxyHead.proxyHeadType == ProxyHeadType.MEMBER ? resident(answer(values, Inputs.proxyHeadCode)) : null;
        proxyHead.proxyHeadCode = member == null ? null : member.code;
        proxyHead.proxyHeadName = member == null ? answer(values, Inputs.proxyHeadName).trim() : member.name;
        proxyHead.proxyHeadRole = ProxyHeadRole.getFrom(answer(values, Inputs.proxyHeadRole));
        proxyHead.startDate = CoreEventRecords.dateAnswer(values, Inputs.eventDate);
        proxyHead.reason = ProxyHeadChangeReason.getFrom(answer(values, Inputs.reason));
        // reasonOther is cleared for any reason other than OTHER, so an edit that changes the
        // reason drops the old text.
        proxyHead.reasonOther = proxyHead.reason == ProxyHeadChangeReason.OTHER ? answer(values, Inputs.reasonOther) : null;
    }

    /** The household answers through the proxy head from now on. */
    private void takeOver(HouseholdProxyHead proxyHead) {
        // Reloads the household by id, copies the four proxy head fields onto it and saves it. The
        // field then holds the stored copy.
        Household stored = boxHouseholds.get(household.id);
        stored.proxyHeadType = proxyHead.proxyHeadType;
        stored.proxyHeadCode = proxyHead.proxyHeadCode;
        stored.proxyHeadName = proxyHead.proxyHeadName;
        stored.proxyHeadRole = proxyHead.proxyHeadRole;
        boxHouseholds.put(stored);
        household = stored;
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        HouseholdProxyHead proxyHead = new HouseholdProxyHead();
        proxyHead.visitCode = visit.code;
        proxyHead.householdCode = household.code;
        // The answers are read before the loop because the new startDate becomes the end date of
        // the previous proxy heads.
        readAnswers(values, proxyHead);
        // Every proxy head of the household with no end date is closed, not just the first. The
        // new proxy head is not saved yet, so this query cannot close it.
        for (HouseholdProxyHead previous : boxProxyHeads.query(HouseholdProxyHead_.householdCode.equal(household.code)
                .and(HouseholdProxyHead_.endDate.isNull())).build().find()) {
            previous.endDate = proxyHead.startDate;
            boxProxyHeads.put(previous);
        }
        proxyHead.collectedId = answer(values, "id");
        proxyHead.recentlyCreated = true;
        proxyHead.recentlyCreatedUri = result.getFilename();
        // Saving assigns the id that newRecord receives below, and takeOver then makes this proxy
        // head the household's current one.
        boxProxyHeads.put(proxyHead);
        takeOver(proxyHead);

        // The record is coded with the household's code and named after the proxy head.
        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.CHANGE_PROXY_HEAD, proxyHead.id,
                household.code, proxyHead.proxyHeadName, proxyHead.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = proxyHead;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // The saved proxy head is reloaded by the entity's id, so the re-read answers overwrite
        // the stored copy.
        HouseholdProxyHead proxyHead = boxProxyHeads.get(entity.id);
        readAnswers(values, proxyHead);
        boxProxyHeads.put(proxyHead);
        // An ended proxy head is updated but not copied onto the household, whose fields then keep
        // describing the proxy head that replaced it.
        if (proxyHead.endDate == null) takeOver(proxyHead);

        // The record's name follows any change to the proxy head's name.
        collectedData.formEntityName = proxyHead.proxyHeadName;
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = proxyHead;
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

    /** A new proxy head is picked among the residents, the household's own first, or is someone from outside. */
    @Override
    protected void collectForm() {
        // An edit opens the form straight away with its saved answers; only a new proxy head goes
        // through the picker.
        if (currentMode != Mode.CREATE) {
            executeCollectForm();
            return;
        }
        // The current proxy head, when it has a member code, is looked up and handed to the
        // picker.
        Member current = household.proxyHeadCode == null ? null : Queries.getMemberByCode(boxMembers, household.proxyHeadCode);
        MemberChoice.newHead(context, fragmentManager, boxAppParams, context.getString(R.string.core_entity_change_proxy_head_lbl),
                MemberEligibility.Purpose.PROXY_HEAD, household.code, null, current, proxyHead -> {
                    // Picking a member preloads MEMBER with that member's code and name. The
                    // non-member action preloads only NON_MEMBER, which leaves the name to be
                    // typed and makes onFormValidate require it.
                    preloadedMap.put(Inputs.proxyHeadType, ProxyHeadType.MEMBER.code);
                    preloadedMap.put(Inputs.proxyHeadCode, proxyHead.code);
                    preloadedMap.put(Inputs.proxyHeadName, proxyHead.name);
                    executeCollectForm();
                }).action(context.getString(R.string.changeproxyhead_non_member_bt_lbl), () -> {
                    preloadedMap.put(Inputs.proxyHeadType, ProxyHeadType.NON_MEMBER.code);
                    executeCollectForm();
                }).show();
    }
}
