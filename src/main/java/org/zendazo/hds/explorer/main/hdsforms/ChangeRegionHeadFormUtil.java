/*
 * Records a new head for a region, optionally within a visit, and keeps the region and its head
 * relationships in step. In create mode, collectForm opens a member picker for the region and
 * preloads the chosen code before the form opens. onFormValidate, in create mode only, requires a
 * known member other than the current head and checks the date against the current head's start.
 * onModeCreate closes the open relationship that currentHead finds and opens the new one linked
 * back to it. It then saves the region with its new head and records the collected data. Edit mode
 * only stamps the existing record.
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
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.RegionHeadRelationship;
import org.zendazo.hds.explorer.model.RegionHeadRelationship_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadEndType;
import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadStartType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The change of region head form ("rawChangeRegionHead"): a member becomes the head of an area.
 * The previous head's relationship to the area ends that day.
 */
public class ChangeRegionHeadFormUtil extends FormUtil<RegionHeadRelationship> {

    /**
     * These are the form's answer columns. All but newHeadCode and eventDate are preloaded from
     * the visit and the region, and newHeadCode comes from the picker.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String regionCode = "regionCode";
        String regionName = "regionName";
        String oldHeadCode = "oldHeadCode";
        String oldHeadName = "oldHeadName";
        String newHeadCode = "newHeadCode";
        String eventDate = "eventDate";
    }

    /**
     * The region whose head changes. onModeCreate replaces it with the stored copy once it has
     * saved the new head.
     */
    private Region region;
    /**
     * May be null; preloadValues then gives an empty visit code.
     */
    private Visit visit;
    private Box<Member> boxMembers;
    private Box<Region> boxRegions;
    private Box<RegionHeadRelationship> boxRegionHeads;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.CHANGE_REGION_HEAD;
    }

    /** A new head of the area. */
    public ChangeRegionHeadFormUtil(Fragment fragment, Context context, Region region, Visit visit, Household household,
                                    FormUtilListener<RegionHeadRelationship> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.CHANGE_REGION_HEAD), listener);
        this.region = region;
        this.visit = visit;
        this.household = household;
        initBoxes();
        initialize();
    }

    public ChangeRegionHeadFormUtil(Fragment fragment, Context context, Region region, Visit visit, Household household,
                                    RegionHeadRelationship relationship, FormUtilListener<RegionHeadRelationship> listener) {
        // In edit mode the form is rebuilt from the answers saved under the relationship's
        // collectedId, and collectedData is loaded after the boxes are ready.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.CHANGE_REGION_HEAD, relationship.collectedId),
                relationship, listener);
        this.region = region;
        this.visit = visit;
        this.household = household;
        initBoxes();
        initialize();
        collectedData = CoreEventRecords.recordOf(relationship.collectedId);
    }

    public static ChangeRegionHeadFormUtil newInstance(Mode mode, Fragment fragment, Context context, Region region,
                                                       Visit visit, Household household, RegionHeadRelationship relationship,
                                                       FormUtilListener<RegionHeadRelationship> listener) {
        // Any mode other than CREATE or EDIT yields null.
        if (mode == Mode.CREATE) return new ChangeRegionHeadFormUtil(fragment, context, region, visit, household, listener);
        if (mode == Mode.EDIT) return new ChangeRegionHeadFormUtil(fragment, context, region, visit, household, relationship, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxRegions = ObjectBoxDatabase.get().boxFor(Region.class);
        boxRegionHeads = ObjectBoxDatabase.get().boxFor(RegionHeadRelationship.class);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit == null ? "" : visit.code);
        preloadedMap.put(Inputs.regionCode, region.code);
        preloadedMap.put(Inputs.regionName, region.name);
        preloadedMap.put(Inputs.oldHeadCode, region.headCode == null ? "" : region.headCode);
        preloadedMap.put(Inputs.oldHeadName, region.headName == null ? "" : region.headName);
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    /**
     * Any member with the code qualifies; unlike the household forms, no residency is checked
     * here. A blank or missing code gives null without a query.
     */
    private Member newHead(CollectedDataMap values) {
        String code = answer(values, Inputs.newHeadCode);
        return StringUtil.isBlank(code) ? null : Queries.getMemberByCode(boxMembers, code.trim());
    }

    /**
     * The region's open head is the relationship whose endType is NOT_APPLICABLE. findFirst gives
     * null when there is none, and the first match when several are open.
     */
    private RegionHeadRelationship currentHead() {
        return boxRegionHeads.query(RegionHeadRelationship_.regionCode.equal(region.code)
                .and(RegionHeadRelationship_.endType.equal(RegionHeadEndType.NOT_APPLICABLE.code))).build().findFirst();
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // Only a new change is checked, since an edit does not touch the head or the date.
        if (currentMode != Mode.CREATE) return ValidationResult.noErrors();
        Member newHead = newHead(values);
        if (newHead == null) {
            // String.valueOf puts the typed code into the not-found message, or the word null when
            // there is no answer.
            return new ValidationResult(values.get(Inputs.newHeadCode), context.getString(
                    R.string.core_event_member_not_found_lbl, String.valueOf(answer(values, Inputs.newHeadCode))));
        }
        // Choosing the region's current head again is rejected.
        if (newHead.code.equals(region.headCode)) {
            return new ValidationResult(values.get(Inputs.newHeadCode), context.getString(R.string.core_event_new_head_lbl));
        }
        RegionHeadRelationship current = currentHead();
        // The open relationship's start date, or null when there is none, goes to eventDateProblem
        // together with the event date.
        ValidationResult dateProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.eventDate,
                current == null ? null : current.startDate);
        return dateProblem != null ? dateProblem : ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        Member newHead = newHead(values);
        Date date = CoreEventRecords.dateAnswer(values, Inputs.eventDate);
        RegionHeadRelationship relationship = new RegionHeadRelationship();
        // The previous head is found before the new relationship is saved, so the query cannot
        // return the new one.
        RegionHeadRelationship previous = currentHead();
        if (previous != null) {
            previous.endType = RegionHeadEndType.CHANGE_OF_HEAD_OF_REGION;
            previous.endDate = date;
            boxRegionHeads.put(previous);
            // The new relationship keeps the id of the one it replaces; when there is no previous
            // head, this field is not set.
            relationship.oldHeadRelationshipId = previous.id;
        }
        Member oldHead = region.headCode == null ? null : Queries.getMemberByCode(boxMembers, region.headCode);
        // oldHeadId is 0 when the region has no head code or no member matches it.
        relationship.oldHeadId = oldHead == null ? 0 : oldHead.id;
        relationship.regionCode = region.code;
        relationship.headCode = newHead.code;
        relationship.startType = RegionHeadStartType.NEW_HEAD_OF_REGION;
        relationship.startDate = date;
        // NOT_APPLICABLE marks the new relationship as open, which is what currentHead looks for
        // on the next change.
        relationship.endType = RegionHeadEndType.NOT_APPLICABLE;
        relationship.collectedId = answer(values, "id");
        relationship.recentlyCreated = true;
        relationship.recentlyCreatedUri = result.getFilename();
        boxRegionHeads.put(relationship);

        // The region is reloaded, given the new head's code and name, and saved. The field then
        // holds the stored copy, whose code goes into the record below.
        Region stored = boxRegions.get(region.id);
        stored.headCode = newHead.code;
        stored.headName = newHead.name;
        boxRegions.put(stored);
        region = stored;

        // relationship.id was assigned by the save above. The record is coded with the region and
        // named after the new head.
        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.CHANGE_REGION_HEAD, relationship.id,
                region.code, newHead.name, relationship.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = relationship;
    }

    /** The change itself stands; reopening it keeps its other answers. */
    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Only the record's update time changes; neither the relationships nor the region are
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

    /** A new head is picked among the area's residents first, leaving out the head replaced. */
    @Override
    protected void collectForm() {
        // An edit opens the form straight away with its saved answers; only a new change goes
        // through the picker.
        if (currentMode != Mode.CREATE) {
            executeCollectForm();
            return;
        }
        Member current = region.headCode == null ? null : Queries.getMemberByCode(boxMembers, region.headCode);
        // The picker receives the region code, no household code and the current head. The chosen
        // member's code is preloaded as newHeadCode, which onFormValidate then checks.
        MemberChoice.newHead(context, fragmentManager, boxAppParams, context.getString(R.string.eventType_new_hor),
                MemberEligibility.Purpose.REGION_HEAD, null, region.code, current, head -> {
                    preloadedMap.put(Inputs.newHeadCode, head.code);
                    executeCollectForm();
                }).show();
    }
}
