/*
 * Runs the member enumeration form, from opening it to storing its result, for one visit and
 * household. The constructors load the ObjectBox boxes and then reload the household.
 * preloadValues and prepareFormInBackground fill in visit, household and a fresh member code, and
 * force, withdraw or leave open the head choice. onFormValidate checks the answers,
 * onBeforeFormFinished settles the code, and onModeCreate or onModeEdit write the Member, its
 * Residency and HeadRelationship, any change of household head, and the collected-data record. The
 * household field is replaced whenever the head changes, and entity, null until a member is
 * stored, decides what counts as another member's code.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mz.betainteractive.utilities.GeneralUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlCalls;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberEnumerationDraft;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The member enumeration form ("rawMemberEnu"): registers a person living in the visited
 * household, with the residency and head relationship that start with the enumeration. The first
 * person of a household that has no head yet is enumerated as its head.
 */
public class MemberEnumerationFormUtil extends FormUtil<Member> {

    /**
     * Keys under which answers are preloaded into and read back from the form, so each must equal
     * a column name of the member enumeration form definition.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String code = "code";
        String resides = "resides";
        String firstName = "firstName";
        String otherNames = "otherNames";
        String lastName = "lastName";
        String sex = "sex";
        String dob = "dob";
        String relationHead = "relationHead";
        String maritalStatusAnswer = "maritalStatusAnswer";
        String religionAnswer = "religionAnswer";
        String educationAnswer = "educationAnswer";
        String motherCode = "motherCode";
        String fatherCode = "fatherCode";
        String occupation = "occupation";
    }

    /**
     * Supplies the preloaded visit code, the start date of the new residency and head
     * relationship, the visits that EnumerationAfterBaseline looks at, and the drafts cleared
     * after a create.
     */
    private Visit visit;
    private Box<Member> boxMembers;
    private Box<Residency> boxResidencies;
    private Box<HeadRelationship> boxHeadRelationships;
    private Box<Visit> boxVisits;

    @Override
    protected String definitionFormId() {
        // Same id the create constructor passes to coreForm, so both refer to one definition.
        return CoreFormDefinitions.MEMBER_ENUMERATION;
    }

    /** A new member of the visited household. */
    public MemberEnumerationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                     FormUtilListener<Member> listener) {
        // Create mode passes no entity, so entity is null until onModeCreate stores the member,
        // and isTaken and headOffered treat every stored member as someone else.
        super(fragment, context, coreForm(CoreFormDefinitions.MEMBER_ENUMERATION), listener);
        this.visit = visit;
        this.household = household;
        // initBoxes must come before initialize, because initialize reloads the household through
        // boxHouseholds.
        initBoxes();
        initialize();
    }

    public MemberEnumerationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                     Member member, FormUtilListener<Member> listener) {
        // Edit mode reopens the form saved under the member's collectedId, so member.collectedId
        // must be set.
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.MEMBER_ENUMERATION, member.collectedId),
                member, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        initialize();
        // The record onModeEdit updates; it is found through the same collectedId as the form.
        collectedData = CoreEventRecords.recordOf(member.collectedId);
    }

    public static MemberEnumerationFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                        Household household, Member member,
                                                        FormUtilListener<Member> listener) {
        // The member argument is only used in EDIT; any other mode yields null, which callers must
        // handle.
        if (mode == Mode.CREATE) return new MemberEnumerationFormUtil(fragment, context, visit, household, listener);
        if (mode == Mode.EDIT) return new MemberEnumerationFormUtil(fragment, context, visit, household, member, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        // The base boxes come first, then the four this form reads and writes.
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxHeadRelationships = ObjectBoxDatabase.get().boxFor(HeadRelationship.class);
        boxVisits = ObjectBoxDatabase.get().boxFor(Visit.class);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Reloaded from the store so headCode, name and recentlyCreated are current rather than
        // the caller's copy; a null household stays null.
        household = household == null ? null : boxHouseholds.get(household.id);
    }

    /** Whether the member being enumerated is the household's head, or the household has none. */
    private boolean headOffered() {
        // installed is the code of the member being edited, or null in create mode; a blank
        // headCode is passed as null so an empty string counts as no head.
        String installed = entity == null ? null : entity.code;
        return EnumerationHead.offersHead(false, StringUtil.isBlank(household.headCode) ? null : household.headCode,
                installed);
    }

    /** The first person of a household with no head and no member yet must be its head. */
    private boolean firstPersonIsHead() {
        // Only CREATE can force the first person to be head; the resident list of the household
        // decides whether anyone lives there yet, and FirstPersonHead.applies combines it with
        // recentlyCreated and the head code.
        boolean householdHasMembers = !Queries.getHouseholdResidents(boxResidencies, boxMembers, household.code).isEmpty();
        return currentMode == Mode.CREATE
                && FirstPersonHead.applies(household.recentlyCreated, StringUtil.isBlank(household.headCode) ? null
                : household.headCode, householdHasMembers);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.householdName, household.name);
        // A fresh code is generated every time the form opens; it is checked again at save in
        // onBeforeFormFinished.
        preloadedMap.put(Inputs.code, newMemberCode());
        preloadedMap.put("modules", getUserModulesCodes());
        // Same test as prepareFormInBackground, so the preset answer and the held column agree.
        if (firstPersonIsHead()) {
            preloadedMap.put(Inputs.relationHead, HhlMappers.RELATION_HEAD_SELF);
        }
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    @Override
    protected void prepareFormInBackground() {
        super.prepareFormInBackground();
        // Three outcomes: the first person is held at head with an explanatory label; otherwise,
        // if no head may be chosen, the head option is removed; otherwise the relation column is
        // left as defined.
        if (firstPersonIsHead()) {
            FirstPersonHead.holdAtHead(form, context.getString(R.string.core_event_first_person_head_lbl));
        } else if (!headOffered()) {
            EnumerationHead.withdrawHead(form);
        }
        // Unless EnumerationAfterBaseline says this visit should ask about being missed earlier,
        // every column with that name, in every group, becomes read-only.
        if (!EnumerationAfterBaseline.asksMissedEarlier(visit, household, boxVisits)) {
            for (ColumnGroup group : form.getColumns()) {
                for (Column column : group.getColumns()) {
                    if (EnumerationAfterBaseline.COLUMN.equals(column.getName())) column.setReadOnly(true);
                }
            }
        }
    }

    private String newMemberCode() {
        // isTaken is passed so the generator skips codes already held by another member.
        return CoreEventRecords.memberCode(codeGenerator, household, this::isTaken);
    }

    private boolean isTaken(String code) {
        Member other = Queries.getMemberByCode(boxMembers, code);
        // In edit mode the member's own stored code is not taken, because the ids match; in create
        // mode entity is null, so any stored member with the code counts. Example: editing member
        // id 7, a lookup returning id 7 gives false, one returning id 9 gives true.
        return other != null && (entity == null || other.id != entity.id);
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // Checks run in a fixed order and only the first failure is returned, pointing at its
        // column.
        String required = context.getString(R.string.core_event_required_lbl);
        ColumnValue code = values.get(Inputs.code);
        // A blank code is not flagged here; only a code held by another member is.
        if (code != null && !StringUtil.isBlank(code.getValue()) && isTaken(code.getValue())) {
            return new ValidationResult(code, context.getString(R.string.core_event_code_taken_lbl, code.getValue()));
        }
        // Only a person who lives in the household is registered by the enumeration.
        if (!HhlMappers.isRegistered(answer(values, Inputs.resides))) {
            return new ValidationResult(values.get(Inputs.resides), context.getString(R.string.core_event_member_not_resident_lbl));
        }
        // First and last names are required; other names are optional.
        for (String name : new String[]{Inputs.firstName, Inputs.lastName}) {
            if (StringUtil.isBlank(answer(values, name))) return new ValidationResult(values.get(name), required);
        }
        // An answer that does not map to a gender is treated as missing.
        if (HhlMappers.toGender(answer(values, Inputs.sex)) == null) {
            return new ValidationResult(values.get(Inputs.sex), required);
        }
        Date dob = CoreEventRecords.dateAnswer(values, Inputs.dob);
        if (dob == null) return new ValidationResult(values.get(Inputs.dob), required);
        // Compared with the current moment, so a date of birth of today passes.
        if (dob.after(new Date())) {
            return new ValidationResult(values.get(Inputs.dob), context.getString(R.string.core_event_date_in_future_lbl));
        }
        HeadRelationshipType relation = HhlMappers.toHeadRelationshipType(answer(values, Inputs.relationHead));
        if (relation == null) return new ValidationResult(values.get(Inputs.relationHead), required);
        // Choosing head is rejected when headOffered is false, that is, when the household already
        // has a head other than this member.
        if (relation == HeadRelationshipType.HEAD_OF_HOUSEHOLD && !headOffered()) {
            return new ValidationResult(values.get(Inputs.relationHead), context.getString(R.string.core_event_head_taken_lbl));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // Only a new member's code is rechecked at save: a taken code is handed to CodeAtSave,
        // which may replace it through newMemberCode; an edited member keeps its code.
        if (currentMode == Mode.CREATE) {
            CoreEventRecords.setAnswer(values, Inputs.code,
                    CodeAtSave.finalCode(answer(values, Inputs.code), this::isTaken, this::newMemberCode));
        }
        // Set in both modes so the saved form carries the household's collected id.
        CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
    }

    /**
     * Shared by create and edit; it does not touch code, household or residency fields.
     */
    private void readAnswers(CollectedDataMap values, Member member) {
        // The names are trimmed, but otherNames is stored as answered.
        member.firstName = answer(values, Inputs.firstName).trim();
        member.middleName = answer(values, Inputs.otherNames);
        member.lastName = answer(values, Inputs.lastName).trim();
        member.name = HhlMappers.fullName(member.firstName, member.middleName, member.lastName);
        member.gender = HhlMappers.toGender(answer(values, Inputs.sex));
        member.dob = CoreEventRecords.dateAnswer(values, Inputs.dob);
        // Age is derived from the date of birth before marital status is mapped, because
        // toMaritalStatus takes the age too.
        member.age = GeneralUtil.getAge(member.dob);
        member.maritalStatus = HhlMappers.toMaritalStatus(answer(values, Inputs.maritalStatusAnswer), member.age);
        member.religion = HhlMappers.toReligionType(answer(values, Inputs.religionAnswer));
        member.education = HhlMappers.toEducationType(answer(values, Inputs.educationAnswer));
        member.occupation = answer(values, Inputs.occupation);
        // A blank parent code is replaced by the code of Member.getUnknownIndividual(), so the
        // fields are never left blank.
        member.motherCode = StringUtil.isBlank(answer(values, Inputs.motherCode)) ? Member.getUnknownIndividual().code
                : answer(values, Inputs.motherCode);
        member.fatherCode = StringUtil.isBlank(answer(values, Inputs.fatherCode)) ? Member.getUnknownIndividual().code
                : answer(values, Inputs.fatherCode);
        member.headRelationshipType = HhlMappers.toHeadRelationshipType(answer(values, Inputs.relationHead));
    }

    /** The member as the household's head, when enumerated as head. */
    private void takeHeadship(Member member) {
        // Reloads the stored household before writing so the other fields stored since are kept,
        // and replaces the household field so later reads of headCode see the new head.
        if (member.headRelationshipType != HeadRelationshipType.HEAD_OF_HOUSEHOLD) return;
        Household stored = boxHouseholds.get(household.id);
        stored.headCode = member.code;
        stored.headName = member.name;
        boxHouseholds.put(stored);
        household = stored;
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        // Order matters: the member is stored before newRecord, because newRecord takes member.id;
        // takeHeadship runs before the head relationship is built, so a new head gets their own
        // code as headCode.
        Member member = new Member();
        member.code = answer(values, Inputs.code);
        readAnswers(values, member);
        // The residency and head relationship start on the visit date, not on the date the form is
        // saved.
        Date start = CoreEventRecords.visitDate(visit);
        member.householdCode = household.code;
        member.householdName = household.name;
        member.startType = ResidencyStartType.ENUMERATION;
        member.startDate = start;
        member.endType = ResidencyEndType.NOT_APPLICABLE;
        member.status = MemberStatus.RESIDENT;
        // The form's own id answer; the edit constructor finds this member's form and record
        // through it.
        member.collectedId = answer(values, "id");
        member.recentlyCreated = true;
        // The saved form file, also matched against drafts below.
        member.recentlyCreatedUri = result.getFilename();
        boxMembers.put(member);

        takeHeadship(member);
        boxResidencies.put(CoreEventRecords.newResidency(household.code, member.code, ResidencyStartType.ENUMERATION, start));
        boxHeadRelationships.put(CoreEventRecords.newHeadRelationship(household.code, member.code, household.headCode,
                member.headRelationshipType, HeadRelationshipStartType.ENUMERATION, start));

        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.MEMBER_ENU, member.id, member.code,
                member.name, member.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);

        // The draft this enumeration was resumed from is done; its file is now the record's.
        for (MemberEnumerationDraft draft : MemberEnumerationDrafts.forVisit(visit)) {
            if (result.getFilename().equals(draft.formFilename)) {
                MemberEnumerationDrafts.remove(draft, result.getFilename());
            }
        }
        // Set last so onFinishedExtensionCollection hands the stored member to the listener.
        entity = member;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Reloads the member by id and rewrites only the answered fields; code, residency and
        // start date stay as first stored.
        Member member = boxMembers.get(entity.id);
        readAnswers(values, member);
        boxMembers.put(member);
        // A head who no longer answers head stops being head: the household's head is cleared
        // before takeHeadship, which sets it again only if the answer is still head.
        if (member.headRelationshipType != HeadRelationshipType.HEAD_OF_HOUSEHOLD
                && member.code.equals(household.headCode)) {
            Household stored = boxHouseholds.get(household.id);
            stored.headCode = null;
            stored.headName = null;
            boxHouseholds.put(stored);
            household = stored;
        }
        takeHeadship(member);
        // Only an open head relationship is updated, with the new type and current head code;
        // without one, nothing is changed. Example: head M edited to another relation leaves
        // headCode null on both household and relationship.
        HeadRelationship relationship = CoreEventRecords.openHeadRelationship(boxHeadRelationships, member.code,
                household.code);
        if (relationship != null) {
            relationship.relationshipType = member.headRelationshipType;
            relationship.headCode = household.headCode;
            boxHeadRelationships.put(relationship);
        }

        // The record's display name follows an edited name.
        collectedData.formEntityName = member.name;
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = member;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener == null) return;
        // The map passed to the listener is always empty; the mode alone decides which callback
        // runs.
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
        // Shared functions are tried first; HhlCalls answers only when they return null.
        String result = functions.resolve(function, params);
        return result != null ? result : HhlCalls.resolve(function, params);
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }
}
