/*
 * Records the start of a union between the form's member and a chosen partner, or the end of their
 * open union, and sets both partners' marital status and spouse. In create mode collectForm first
 * opens a spouse picker, preloads the chosen partner and then opens the form. onFormValidate
 * branches on whether the end-status answer is a real end. onModeCreate either closes the open
 * union between the two or creates a new one, fills it through readAnswers and saves it.
 * updatePartners then applies the result to both members. The static currentUnion and
 * statusAfterClosing hold the rules for choosing a member's deciding union and the status a
 * union's end leaves.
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

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.eligibility.VisitContext;
import org.zendazo.hds.explorer.fragment.MemberPickerDialog;
import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.MaritalRelationship;
import org.zendazo.hds.explorer.model.MaritalRelationship_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;
import org.zendazo.hds.explorer.model.enums.MaritalStartStatus;
import org.zendazo.hds.explorer.model.enums.MaritalStatus;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The marital relationship form ("rawMaritalRelationship"): a member's union with a partner
 * starts, or the open union between them ends; both partners' marital status follows. Its rules
 * on unions (which union is the current one, what status closing one leaves) are shared with the
 * member correction.
 */
public class MaritalRelationshipFormUtil extends FormUtil<MaritalRelationship> {

    /**
     * Answer keys of the form; memberB receives the partner chosen in the picker before the form
     * opens.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String memberA = "memberA";
        String memberAName = "memberAName";
        String memberB = "memberB";
        String startStatus = "startStatus";
        String startDate = "startDate";
        String endStatus = "endStatus";
        String endDate = "endDate";
        String isPolygamic = "isPolygamic";
    }

    private Visit visit;
    /**
     * Side A of the union: the member passed in on creation, or the union's memberA_code on edit.
     */
    private Member member;
    private Box<Member> boxMembers;
    private Box<MaritalRelationship> boxUnions;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.MARITAL_RELATIONSHIP;
    }

    /** A union of the member, started or ended. */
    public MaritalRelationshipFormUtil(Fragment fragment, Context context, Visit visit, Household household, Member member,
                                       FormUtilListener<MaritalRelationship> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.MARITAL_RELATIONSHIP), listener);
        this.visit = visit;
        this.household = household;
        // Unlike the edit constructor, this keeps the caller's member object as passed.
        this.member = member;
        initBoxes();
        initialize();
    }

    /**
     * The edit path sets no household; it needs only the visit and the union's side-A member.
     */
    public MaritalRelationshipFormUtil(Fragment fragment, Context context, Visit visit, MaritalRelationship union,
                                       FormUtilListener<MaritalRelationship> listener) {
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.MARITAL_RELATIONSHIP, union.collectedId),
                union, listener);
        this.visit = visit;
        initBoxes();
        member = Queries.getMemberByCode(boxMembers, union.memberA_code);
        initialize();
        collectedData = CoreEventRecords.recordOf(union.collectedId);
    }

    public static MaritalRelationshipFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                          Household household, Member member, MaritalRelationship union,
                                                          FormUtilListener<MaritalRelationship> listener) {
        if (mode == Mode.CREATE) return new MaritalRelationshipFormUtil(fragment, context, visit, household, member, listener);
        if (mode == Mode.EDIT) return new MaritalRelationshipFormUtil(fragment, context, visit, union, listener);
        // Any mode other than CREATE or EDIT yields null.
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxUnions = ObjectBoxDatabase.get().boxFor(MaritalRelationship.class);
    }

    /** The member's unions, open and closed. */
    private List<MaritalRelationship> unionsOf(String code) {
        // Matches unions with the code on either side, because a member can be side A or side B.
        return boxUnions.query(MaritalRelationship_.memberA_code.equal(code)
                .or(MaritalRelationship_.memberB_code.equal(code))).build().find();
    }

    /** The open union of the two members, or null. */
    private MaritalRelationship openUnion(String a, String b) {
        // Keeps only the unions of a that have b on either side, so the argument order does not
        // matter. The deciding union among these is returned only if it is open. For example, an
        // earlier closed union and a later open one between the pair yield the open one, while
        // only closed unions yield null.
        List<MaritalRelationship> between = new ArrayList<>();
        for (MaritalRelationship union : unionsOf(a)) {
            if (b.equals(union.memberA_code) || b.equals(union.memberB_code)) between.add(union);
        }
        MaritalRelationship current = currentUnion(between);
        return current != null && isOpen(current) ? current : null;
    }

    /** Whether the member has an open union with someone other than the partner. */
    private boolean inOtherUnion(String code, String partner) {
        // Unions with the partner are skipped; any other open union counts, whichever side the
        // member is on.
        for (MaritalRelationship union : unionsOf(code)) {
            if (isOpen(union) && !partner.equals(union.memberA_code) && !partner.equals(union.memberB_code)) return true;
        }
        return false;
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.memberA, member.code);
        preloadedMap.put(Inputs.memberAName, member.name);
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        String partnerCode = answer(values, Inputs.memberB);
        // The partner code is trimmed before lookup; a blank or unknown code, or one equal to the
        // member's own code, is rejected.
        Member partner = StringUtil.isBlank(partnerCode) ? null : Queries.getMemberByCode(boxMembers, partnerCode.trim());
        if (partner == null || partner.code.equals(member.code)) {
            return new ValidationResult(values.get(Inputs.memberB), context.getString(R.string.core_event_partner_lbl));
        }
        MaritalEndStatus end = MaritalEndStatus.getFrom(answer(values, Inputs.endStatus));
        // Only a real end status makes this an ending. A missing answer, NOT_APPLICABLE or
        // INVALID_ENUM means a union is being started.
        boolean ending = end != null && end != MaritalEndStatus.NOT_APPLICABLE && end != MaritalEndStatus.INVALID_ENUM;
        if (ending) {
            // At creation an end needs an open union between the two; in edit mode the union
            // already exists.
            if (currentMode == Mode.CREATE && openUnion(member.code, partner.code) == null) {
                return new ValidationResult(values.get(Inputs.endStatus), context.getString(R.string.core_event_no_union_lbl));
            }
            // The end path returns here, so start status, start date and the open-union rule are
            // not checked when ending.
            ValidationResult endProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.endDate, null);
            return endProblem != null ? endProblem : ValidationResult.noErrors();
        }
        if (MaritalStartStatus.getFrom(answer(values, Inputs.startStatus)) == null) {
            return new ValidationResult(values.get(Inputs.startStatus), context.getString(R.string.core_event_required_lbl));
        }
        ValidationResult dateProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.startDate, null);
        if (dateProblem != null) return dateProblem;
        // Only a polygamous union may be started while another union of a partner is open.
        if (currentMode == Mode.CREATE && !HhlMappers.isYes(answer(values, Inputs.isPolygamic))) {
            // Checks both sides, each against the other as partner. If the member already has an
            // open union with someone else and the new one is not polygamous, the error names the
            // member.
            for (Member one : new Member[]{member, partner}) {
                if (inOtherUnion(one.code, one == member ? partner.code : member.code)) {
                    return new ValidationResult(values.get(Inputs.memberB), context.getString(R.string.core_event_union_open_lbl, one.name));
                }
            }
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        CoreEventRecords.setAnswer(values, "collectedMemberId", member.collectedId);
    }

    /** Both partners take the status the union leaves them in, and each other as spouse while it is open. */
    private void updatePartners(MaritalRelationship union) {
        // A start of LIVING_TOGHETER gives that status; any other start status, null included,
        // gives MARRIED.
        MaritalStatus whenOpen = union.startStatus == MaritalStartStatus.LIVING_TOGHETER
                ? MaritalStatus.LIVING_TOGHETER : MaritalStatus.MARRIED;
        // SEPARATED, DIVORCED and WIDOWED ends set the matching status; an open union leaves
        // whenOpen.
        MaritalStatus status = statusAfterClosing(union.endStatus, whenOpen);
        for (String code : new String[]{union.memberA_code, union.memberB_code}) {
            Member partner = Queries.getMemberByCode(boxMembers, code);
            // A code with no stored member is skipped, so the other side is still updated.
            if (partner == null) continue;
            Member other = Queries.getMemberByCode(boxMembers, code.equals(union.memberA_code) ? union.memberB_code : union.memberA_code);
            partner.maritalStatus = status;
            // The spouse fields are set only while the union is open; closing it clears them on
            // both sides.
            partner.spouseCode = isOpen(union) && other != null ? other.code : null;
            partner.spouseName = isOpen(union) && other != null ? other.name : null;
            boxMembers.put(partner);
        }
    }

    private void readAnswers(CollectedDataMap values, MaritalRelationship union) {
        MaritalEndStatus end = MaritalEndStatus.getFrom(answer(values, Inputs.endStatus));
        // An end answer writes only the end fields and returns, so closing a union keeps its start
        // data as recorded.
        if (end != null && end != MaritalEndStatus.NOT_APPLICABLE && end != MaritalEndStatus.INVALID_ENUM) {
            union.endStatus = end;
            union.endDate = CoreEventRecords.dateAnswer(values, Inputs.endDate);
            return;
        }
        union.startStatus = MaritalStartStatus.getFrom(answer(values, Inputs.startStatus));
        union.startDate = CoreEventRecords.dateAnswer(values, Inputs.startDate);
        union.isPolygamic = HhlMappers.isYes(answer(values, Inputs.isPolygamic));
        // The start's answers, saved again, leave an end recorded since in place.
        if (union.endStatus == null) union.endStatus = MaritalEndStatus.NOT_APPLICABLE;
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        // Trimmed as in validation, which already rejected a blank code, so the lookup matches the
        // validated partner.
        String partnerCode = answer(values, Inputs.memberB).trim();
        // An answer that ends the union closes the open one between them; otherwise a new one starts.
        MaritalEndStatus end = MaritalEndStatus.getFrom(answer(values, Inputs.endStatus));
        boolean ending = end != null && end != MaritalEndStatus.NOT_APPLICABLE && end != MaritalEndStatus.INVALID_ENUM;
        // If no open union is found, a new union is created and readAnswers still records the end
        // on it.
        MaritalRelationship union = ending ? openUnion(member.code, partnerCode) : null;
        if (union == null) {
            union = new MaritalRelationship();
            union.memberA_code = member.code;
            union.memberB_code = partnerCode;
            union.visitCode = visit.code;
            // Only a new union takes this form's id. A closed existing union keeps its own
            // collectedId, while the collected record below uses this form's id.
            union.collectedId = answer(values, "id");
            union.recentlyCreated = true;
            union.recentlyCreatedUri = result.getFilename();
        }
        readAnswers(values, union);
        // Saved before updatePartners and newRecord, so the union has an id for the record.
        boxUnions.put(union);
        updatePartners(union);

        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.MARITAL_RELATIONSHIP, union.id, member.code,
                member.name, answer(values, "id"), result);
        // The partner's code is stored with the collected record alongside side A's code.
        collectedData.formEntityCodes = partnerCode;
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = union;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // An edit reapplies the answers to the stored union and then repeats the partner update.
        MaritalRelationship union = boxUnions.get(entity.id);
        readAnswers(values, union);
        boxUnions.put(union);
        updatePartners(union);

        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = union;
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

    /** A new record picks the partner first, among the members the spouse rule allows. */
    @Override
    protected void collectForm() {
        // Editing reopens the form directly, without the picker.
        if (currentMode != Mode.CREATE) {
            executeCollectForm();
            return;
        }
        // Gender is checked unless the site turns it off.
        String genderChecking = Queries.getApplicationParamValue(boxAppParams, "hds.explorer.constraints.gender.checking");
        MemberPickerDialog.forSpouse(context, fragmentManager, visit.householdCode, member, null,
                genderChecking == null || Boolean.parseBoolean(genderChecking),
                Queries.intParam(boxAppParams, "hds.explorer.constraints.spouse.age.min", VisitContext.DEFAULT_MINIMUM_AGE),
                MemberChoice.then(partner -> {
                    // The chosen partner's code is preloaded as memberB and the form then opens; a
                    // cancelled picker opens nothing.
                    preloadedMap.put(Inputs.memberB, partner.code);
                    executeCollectForm();
                })).show();
    }

    /**
     * The union that decides a member's status: an open union before a closed one, then the one
     * started last, since a member's later union replaces the earlier.
     * @return null for no unions
     */
    public static MaritalRelationship currentUnion(List<MaritalRelationship> unions) {
        // Keeps the highest-ranked union. Because rank must be strictly positive to replace, ties
        // keep the earlier one in list order, and an empty list returns null. For open unions with
        // start times 100 and 200, the one at 200 wins.
        MaritalRelationship current = null;
        for (MaritalRelationship union : unions) {
            if (current == null || rank(union, current) > 0) {
                current = union;
            }
        }
        return current;
    }

    /**
     * The status a union's end leaves its members in; an end that is not applicable leaves
     * {@code whenOpen}, the status the member had while the union was open.
     */
    public static MaritalStatus statusAfterClosing(MaritalEndStatus endStatus, MaritalStatus whenOpen) {
        // A null end status means the union is open; the default branch covers NOT_APPLICABLE,
        // INVALID_ENUM and any other value.
        if (endStatus == null) return whenOpen;
        switch (endStatus) {
            case SEPARATED: return MaritalStatus.SEPARATED;
            case DIVORCED:  return MaritalStatus.DIVORCED;
            case WIDOWED:   return MaritalStatus.WIDOWED;
            default:        return whenOpen;
        }
    }

    /**
     * Positive when a should win over b: an open union beats a closed one, otherwise the later
     * start wins.
     */
    private static int rank(MaritalRelationship a, MaritalRelationship b) {
        boolean aOpen = isOpen(a), bOpen = isOpen(b);
        if (aOpen != bOpen) return aOpen ? 1 : -1;
        return Long.compare(time(a.startDate), time(b.startDate));
    }

    private static boolean isOpen(MaritalRelationship union) {
        // INVALID_ENUM counts as closed here, since only null and NOT_APPLICABLE mean open.
        return union.endStatus == null || union.endStatus == MaritalEndStatus.NOT_APPLICABLE;
    }

    private static long time(Date date) {
        // A null start date ranks below any real date, so a dated union is preferred to an undated
        // one.
        return date == null ? Long.MIN_VALUE : date.getTime();
    }
}
