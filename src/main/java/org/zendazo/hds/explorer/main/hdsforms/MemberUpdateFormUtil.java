/*
 * Drives the form that updates one member's religion, education, occupation and phone answers
 * during a visit. One constructor serves create mode and reloads the given member from the
 * database. The other serves edit mode and looks the member up by the update's member code. Both
 * open the boxes and find the visit's household before preloadValues fills the form from the
 * visit, household and member. When the form finishes, onModeCreate or onModeEdit reads the
 * answers into a MemberUpdate, applies them to the member and stores the update, the member and a
 * CoreCollectedData row. onFinishedExtensionCollection then reports the result to the listener.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlCalls;
import org.zendazo.hds.explorer.main.hdsforms.memberupdate.MemberUpdates;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberUpdate;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * Handles the demographic update of one member, the "rawMemberUpdate" flow.
 */
public class MemberUpdateFormUtil extends FormUtil<MemberUpdate> {

    /**
     * Definition id passed to coreForm by both constructors and returned by definitionFormId.
     */
    static final String FORM_ID = "rawMemberUpdate";

    private Visit visit;
    private Member member;

    private Box<Member> boxMembers;
    private Box<MemberUpdate> boxMemberUpdates;

    /**
     * Field ids shared by preloading and by readAnswers, so a key renamed here changes both where
     * a value is preloaded and where it is read back.
     */
    private interface Inputs {

        String visitCode    = "visitCode";
        String householdCode         = "householdCode";
        String householdName         = "householdName";
        String memberCode         = "memberCode";
        String memberName         = "memberName";

        String dob                  = "dob";

        String religionAnswer                 = "religionAnswer";
        String otherReligion                  = "otherReligion";
        String religion                       = "religion";

        String everattendedSchool             = "everattendedSchool";
        String preSchool                      = "preSchool";

        String eduStatus                      = "eduStatus";
        String education                      = "education";
        String occupation                     = "occupation";
        String otherOccupation                = "otherOccupation";

        String hasPhoneNumbers                = "hasPhoneNumbers";
        String phonePrimary                   = "phonePrimary";
        String phoneAlternative               = "phoneAlternative";
    }

    @Override
    protected String definitionFormId() {
        return FORM_ID;
    }

    /**
     * When member is null no lookup is made and this.member stays null, which onFormValidate
     * reports as a member not found.
     */
    public MemberUpdateFormUtil(Fragment fragment, Context context, Visit visit, Member member, FormUtilListener<MemberUpdate> listener) {
        super(fragment, context, coreForm(FORM_ID), listener);
        this.visit = visit;

        // initialize queries the household box, so the boxes are opened first.
        initBoxes();
        initialize();

        //reload the member from the database, keeping the given one when it is not stored
        Member storedMember = (member != null) ? boxMembers.get(member.id) : null;
        this.member = (storedMember != null) ? storedMember : member;
    }

    /**
     * The member is found by the code stored in the update; findFirst gives null when no stored
     * member has that code.
     */
    public MemberUpdateFormUtil(Fragment fragment, Context context, Visit visit, MemberUpdate entity, FormUtilListener<MemberUpdate> listener) {
        super(fragment, context, coreForm(FORM_ID, entity), entity, listener);

        this.visit = visit;

        initBoxes();
        initialize();

        member = boxMembers.query(Member_.code.equal(entity.memberCode)).build().findFirst();

    }

    /**
     * Member is used only for CREATE and entity only for EDIT; any other mode returns null.
     */
    public static MemberUpdateFormUtil newInstance(FormUtil.Mode mode, Fragment fragment, Context context, Visit visit, Member member, MemberUpdate entity, FormUtilListener<MemberUpdate> listener) {
        if (mode == FormUtil.Mode.CREATE) {
            return new MemberUpdateFormUtil(fragment, context, visit, member, listener);
        } else if (mode == FormUtil.Mode.EDIT) {
            return new MemberUpdateFormUtil(fragment, context, visit, entity, listener);
        }

        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();

        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxMemberUpdates = ObjectBoxDatabase.get().boxFor(MemberUpdate.class);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // findFirst gives null when no household has the visit's household code; preloadValues and
        // onBeforeFormFinished then use an empty name and a null collected id.
        household = boxHouseholds.query(Household_.code.equal(visit.householdCode)).build().findFirst();

    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, visit.householdCode);
        preloadedMap.put(Inputs.householdName, household == null ? "" : household.name);
        preloadedMap.put(Inputs.memberCode, member.code);
        preloadedMap.put(Inputs.memberName, member.name);

        // An unknown date of birth is preloaded as an empty string rather than left out.
        preloadedMap.put(Inputs.dob, member.dob != null ? DateUtil.formatGregorianYMD(member.dob) : "");

        preloadedMap.put("modules", getUserModulesCodes());
        preloadedMap.putAll(registerPreloads(member));

    }

    /**
     * Preloads the member's current religion, education, occupation and phone answers.
     *
     * @param member the member being updated
     * @return the preloaded values
     */
    static PreloadMap registerPreloads(Member member) {
        PreloadMap hashMap = new PreloadMap();

        // putIfKnown leaves a field out when the derived answer is blank, so the form keeps its
        // own default; everattendedSchool and eduStatus are both derived from the single
        // member.education value.
        putIfKnown(hashMap, Inputs.religionAnswer, MemberUpdates.religionAnswerOf(member.religion));

        putIfKnown(hashMap, Inputs.everattendedSchool, MemberUpdates.everattendedSchoolOf(member.education));

        putIfKnown(hashMap, Inputs.eduStatus, MemberUpdates.eduStatusOf(member.education));

        putIfKnown(hashMap, Inputs.occupation, member.occupation);
        putIfKnown(hashMap, Inputs.otherOccupation, member.otherOccupation);

        //phone numbers are preloaded only when the member has any
        hashMap.put(Inputs.hasPhoneNumbers, "" + member.hasPhoneNumbers());

        // hasPhoneNumbers is put just above as the text "true" or "false"; the two numbers are
        // preloaded only in the "true" case, and phoneAlternative may still be null there.
        if (member.hasPhoneNumbers()) {
            hashMap.put(Inputs.phonePrimary, member.phonePrimary);
            hashMap.put(Inputs.phoneAlternative, member.phoneAlternative);
        }

        return hashMap;
    }

    //only when value is present
    private static void putIfKnown(PreloadMap hashMap, String id, String value) {
        if (!StringUtil.isBlank(value)) {
            hashMap.put(id, value);
        }
    }


    @Override
    protected void preloadUpdatedValues() {


    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap elements) {

        ColumnValue colCode = elements.get(Inputs.visitCode);
        ColumnValue colMemberCode = elements.get(Inputs.memberCode);

        // The visit code is checked first, so when both codes are blank only the visit code error
        // is shown; a member code with text but no stored member still fails on the member code
        // field.
        if (StringUtil.isBlank(colCode.getValue())) {
            return new ValidationResult(colCode, context.getString(R.string.member_update_visit_code_empty_lbl));

        } else if (StringUtil.isBlank(colMemberCode.getValue()) || member == null) {
            return new ValidationResult(colMemberCode, context.getString(R.string.member_update_member_not_found_lbl));
        }

        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap elements) {

        //register entity collected ids (household and member) in the collected data map
        ColumnValue householdUID = elements.get("collectedHouseholdId");
        ColumnValue memberUID = elements.get("collectedMemberId");

        // A missing household writes a null collected id, while the member's collected id is read
        // directly from the member.
        String colHouseholdId = household == null ? null : household.collectedId;
        String colMemberId = member.collectedId;

        householdUID.setValue(colHouseholdId);
        memberUID.setValue(colMemberId);
    }

    /**
     * Shared by create and edit, it overwrites only answer fields; roundNumber, collectedId and
     * the recently created flags keep the values set at creation.
     */
    private void readAnswers(CollectedDataMap elements, MemberUpdate entity) {
        entity.visitCode    = elements.get(Inputs.visitCode).getValue();
        entity.memberCode   = elements.get(Inputs.memberCode).getValue();

        // Religion
        entity.religionAnswer = elements.get(Inputs.religionAnswer).getValue();
        entity.otherReligion  = elements.get(Inputs.otherReligion).getValue();
        entity.religion       = elements.get(Inputs.religion).getValue();

        // Education
        entity.everattendedSchool = elements.get(Inputs.everattendedSchool).getValue();
        entity.preSchool          = elements.get(Inputs.preSchool).getValue();
        entity.eduStatus          = elements.get(Inputs.eduStatus).getValue();
        entity.education          = elements.get(Inputs.education).getValue();

        // Occupation
        entity.occupation        = elements.get(Inputs.occupation).getValue();
        entity.otherOccupation   = elements.get(Inputs.otherOccupation).getValue();

        // Phone
        boolean hasPhoneNumbers = StringUtil.getBooleanValue(elements.get(Inputs.hasPhoneNumbers).getValue());
        // When hasPhoneNumbers is read as false, both numbers are stored as null even if the phone
        // fields still hold text, so a member whose phones were removed ends with none.
        entity.phonePrimary      = hasPhoneNumbers ? elements.get(Inputs.phonePrimary).getValue() : null;
        entity.phoneAlternative  = hasPhoneNumbers ? elements.get(Inputs.phoneAlternative).getValue() : null;
    }

    @Override
    protected void onModeCreate(CollectedDataMap elements, XmlFormResult result) {
        MemberUpdate entity = new MemberUpdate();

        //read result from elements into entity
        readAnswers(elements, entity);

        //collect additional information needed by entity
        entity.roundNumber = visit.roundNumber;
        entity.collectedId = elements.get("id").getValue();
        entity.recentlyCreated = true;
        entity.recentlyCreatedUri = result.getFilename();

        // keepPrevious runs before apply, while member still holds its values from before the
        // update; edit mode later calls restore with that same entity.
        MemberUpdates.keepPrevious(entity, member);
        MemberUpdates.apply(entity, member);

        //Save in database
        boxMemberUpdates.put(entity);
        // The member is stored after apply so the database holds the updated religion, education,
        // occupation and phones.
        boxMembers.put(member);

        //Register CoreCollectedData extra information
        collectedData = new CoreCollectedData();
        collectedData.visitId = visit.id;
        collectedData.formEntity = CoreFormEntity.MEMBER_UPDATE;
        collectedData.formEntityId = entity.id;
        collectedData.formEntityCode = member.code;
        collectedData.formEntityName = member.name;
        collectedData.formUuid = result.getFormUuid();
        collectedData.formFilename = result.getFilename();
        collectedData.createdDate = new Date();
        collectedData.collectedId = entity.collectedId;
        // The form extension is chosen by the MEMBER_UPDATE form entity set just above.
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));

        boxCoreCollectedData.put(collectedData);

        this.entity = entity;
    }

    @Override
    protected void onModeEdit(CollectedDataMap elements, XmlFormResult result) {
        // Both the update and the member are re-read from their boxes, so restore and apply work
        // on the stored state rather than on the copies held since construction.
        MemberUpdate entity = boxMemberUpdates.get(this.entity.id);
        member = boxMembers.get(member.id);

        //undo what was applied when the update was first registered, then read and apply the new answers
        MemberUpdates.restore(entity, member);
        // Between restore and apply, the member is back at its values from before the update, so
        // the new answers are applied to those values rather than on top of the old update.
        readAnswers(elements, entity);
        MemberUpdates.apply(entity, member);

        //Save in database
        boxMemberUpdates.put(entity);
        boxMembers.put(member);

        //Register Updates in CoreCollectedData collectedData
        collectedData.formEntityCode = member.code;
        collectedData.formEntityName = member.name;
        collectedData.updatedDate = new Date();

        boxCoreCollectedData.put(collectedData);

        this.entity = entity;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener != null) {
            // Both callbacks receive an empty map, and modes other than CREATE and EDIT notify
            // nothing.
            if (currentMode == FormUtil.Mode.CREATE) {
                listener.onNewEntityCreated(entity, new HashMap<>());
            } else if (currentMode == FormUtil.Mode.EDIT) {
                listener.onEntityEdited(entity, new HashMap<>());
            }
        }
    }

    @Override
    public void onFormCancelled() {
        if (listener != null) {
            listener.onFormCancelled();
        }
    }

    @Override
    public String onFormCallMethod(String function, String[] params) {
        // The shared form functions are tried first; HhlCalls resolves a call only when they
        // return null.
        String result = functions.resolve(function, params);
        if (result != null) return result;

        return HhlCalls.resolve(function, params);
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }
}
