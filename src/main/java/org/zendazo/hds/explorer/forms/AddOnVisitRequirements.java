package org.zendazo.hds.explorer.forms;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.eligibility.Eligibility;
import org.zendazo.hds.explorer.eligibility.EligibilityEvaluator;
import org.zendazo.hds.explorer.eligibility.HouseholdFacts;
import org.zendazo.hds.explorer.eligibility.Subject;
import org.zendazo.hds.explorer.eligibility.VisitContext;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Member;

/**
 * Builds the eligibility data model from tablet entities, runs the shared {@link VisitForms}
 * resolver and turns its answer into the per-member statuses and outstanding requirements the
 * pickers and counts need.
 *
 * @see VisitForms
 */
public final class AddOnVisitRequirements {

    private AddOnVisitRequirements() {
    }

    /** Whether a member has anything still owing, or has been fully covered. */
    public enum MemberAddOnStatus { NOT_ELIGIBLE, OUTSTANDING, DRAFT, COLLECTED }

    /** One member/household-level add-on requirement. */
    public static final class Outstanding {
        /** Exactly one of {@link #member} and {@link #householdCode} is set. */
        public final Member member;
        public final String householdCode;
        public final Form form;

        public Outstanding(Member member, Form form) {
            this.member = member;
            this.householdCode = null;
            this.form = form;
        }

        public Outstanding(String householdCode, Form form) {
            this.member = null;
            this.householdCode = householdCode;
            this.form = form;
        }

        /** A short label: the member's name and code, or the household code, then the form name. */
        public String describe() {
            return member == null
                ? householdCode + ": " + form.formName
                : member.name + " (" + member.code + "): " + form.formName;
        }
    }

    // ----------------------------------------------------------------- status by member

    /**
     * The status per member: the least complete state among the add-on forms offered to that
     * member. With {@code requiredOnly}, only required-per-visit forms count.
     */
    public static Map<String, MemberAddOnStatus> statusByMember(VisitForms forms, HouseholdFacts household,
                                                                List<Member> residents, boolean requiredOnly) {
        Map<String, MemberAddOnStatus> byMember = new HashMap<>();
        // Null inputs give an empty map rather than an exception; a member missing from the map is
        // not the same as NOT_ELIGIBLE.
        if (forms == null || residents == null) return byMember;
        for (Member m : residents) {
            // Members without a code cannot be keyed in the map, so they are skipped.
            if (m == null || m.code == null) continue;
            MemberAddOnStatus status = MemberAddOnStatus.NOT_ELIGIBLE;
            for (VisitForms.Entry entry : forms.forMember(EligibilityFacts.of(m), household)) {
                // Tile entries such as SES and verbal autopsy are left out; only plain offered
                // add-on forms set a member's status.
                if (!isOfferedToMember(entry)) continue;
                if (requiredOnly && !entry.facts.requiredPerVisit) continue;
                VisitContext.Collected state = entry.collected;
                // Collected state maps to status: COMPLETED gives COLLECTED, DRAFT gives DRAFT,
                // and anything else, including NOTHING, gives OUTSTANDING.
                MemberAddOnStatus next = state == VisitContext.Collected.COMPLETED
                        ? MemberAddOnStatus.COLLECTED
                        : (state == VisitContext.Collected.DRAFT
                        ? MemberAddOnStatus.DRAFT : MemberAddOnStatus.OUTSTANDING);
                // Starts from NOT_ELIGIBLE, so a member with no offered forms stays NOT_ELIGIBLE;
                // for example one draft form and one completed form give DRAFT.
                status = leastComplete(status, next);
            }
            byMember.put(m.code, status);
        }
        return byMember;
    }

    /** Tablet entity convenience: builds household facts from the residents, then defers to the above. */
    public static Map<String, MemberAddOnStatus> statusByMember(List<Form> addOnForms, List<Member> residents,
                                                                List<AddOnCollectedData> collected) {
        if (addOnForms == null || residents == null) return new HashMap<>();
        // A null visit date means today; every resident is passed, but householdOf counts only
        // current residents.
        return statusByMember(visitForms(addOnForms, collected, null), householdOf(residents), residents, false);
    }

    /** The least-complete of two member statuses: outstanding > draft > collected > not-eligible. */
    private static MemberAddOnStatus leastComplete(MemberAddOnStatus a, MemberAddOnStatus b) {
        // Checked in priority order, so OUTSTANDING wins over everything and NOT_ELIGIBLE only
        // results when both inputs are NOT_ELIGIBLE.
        if (a == MemberAddOnStatus.OUTSTANDING || b == MemberAddOnStatus.OUTSTANDING) {
            return MemberAddOnStatus.OUTSTANDING;
        }
        if (a == MemberAddOnStatus.DRAFT || b == MemberAddOnStatus.DRAFT) {
            return MemberAddOnStatus.DRAFT;
        }
        if (a == MemberAddOnStatus.COLLECTED || b == MemberAddOnStatus.COLLECTED) {
            return MemberAddOnStatus.COLLECTED;
        }
        return MemberAddOnStatus.NOT_ELIGIBLE;
    }

    // ----------------------------------------------------------------- single-form eligibility (pickers)

    /**
     * Whether {@code form} may be collected for {@code member} on {@code visitDate}; a null date
     * means today.
     */
    public static Eligibility eligibility(Form form, Member member, Date visitDate) {
        // Checks only form, member and date, without household or already-collected state.
        return EligibilityEvaluator.gate(
            EligibilityFacts.of(form),
            EligibilityFacts.of(member),
            EligibilityFacts.visitDay(visitDate));
    }

    public static boolean isEligible(Form form, Member member, Date visitDate) {
        return eligibility(form, member, visitDate).isAvailable();
    }

    public static boolean isEligible(Form form, Member member) {
        return isEligible(form, member, null);
    }

    // ----------------------------------------------------------------- the plan

    /** The forms marked as required per visit. */
    public static List<Form> requiredFormsIn(List<Form> addOnForms) {
        ArrayList<Form> required = new ArrayList<>();
        if (addOnForms == null) return required;
        for (Form form : addOnForms) {
            if (form != null && form.requiredPerVisit) {
                required.add(form);
            }
        }
        return required;
    }

    /**
     * Every requirement still owing, given what has been collected: the residents against their
     * member forms, the household against its household forms, and the resident head against
     * the SES tile.
     */
    public static List<Outstanding> outstanding(VisitForms forms, HouseholdFacts household, List<Member> residents) {
        List<Outstanding> outstanding = new ArrayList<>();
        // Null inputs give an empty list rather than an exception.
        if (forms == null || residents == null) return outstanding;

        for (Member resident : residents) {
            // Former residents owe no member forms.
            if (!isResident(resident)) continue;
            for (VisitForms.Entry entry : forms.forMember(EligibilityFacts.of(resident), household)) {
                if (isOfferedToMember(entry) && entry.isOwed()) {
                    outstanding.add(new Outstanding(resident, entry.form));
                }
            }
        }

        if (household != null && household.code != null) {
            for (VisitForms.Entry entry : forms.forHousehold(household)) {
                // Tile entries are excluded here; the SES tile is handled separately below against
                // the head.
                if (entry.form == null || entry.tile() != null) continue;
                if (entry.facts.householdForm && entry.isOwed()) {
                    outstanding.add(new Outstanding(household.code, entry.form));
                }
            }
        }

        if (household != null && household.residentHead != null) {
            // The head is matched by code among the residents, so that the Outstanding carries the
            // full Member; without a match no SES requirement is listed.
            Member head = null;
            for (Member resident : residents) {
                if (resident != null && resident.code != null
                        && resident.code.equals(household.residentHead.code)) head = resident;
            }
            for (VisitForms.Entry entry : forms.forHousehold(household)) {
                if (head != null && entry.tile() == CoreTile.SES
                        && entry.form != null && entry.isOwed()) {
                    outstanding.add(new Outstanding(head, entry.form));
                }
            }
        }
        return outstanding;
    }

    /** Tablet entity convenience: converts what is already collected and defers to the above. */
    public static List<Outstanding> outstanding(List<Form> addOnForms, List<Member> residents,
                                                List<AddOnCollectedData> collected) {
        if (addOnForms == null || residents == null) return new ArrayList<>();
        return outstanding(visitForms(addOnForms, collected, null), householdOf(residents), residents);
    }

    private static boolean isOfferedToMember(VisitForms.Entry entry) {
        return entry.form != null && entry.tile() == null && entry.isOffered();
    }

    // ----------------------------------------------------------------- adaptation

    /**
     * Builds the {@link VisitForms} for the given forms, with what has been collected read from
     * {@code collected}; a null date means today.
     */
    public static VisitForms visitForms(List<Form> forms, List<AddOnCollectedData> collected, Date visitDate) {
        VisitContext context = new VisitContext(EligibilityFacts.visitDay(visitDate));
        context.collected = collectedLookup(collected);
        return new VisitForms(forms, null, null, null, context);
    }

    /**
     * Answers from the collected rows, matched on form id and subject; completed is checked
     * before draft.
     */
    public static VisitContext.CollectedLookup collectedLookup(List<AddOnCollectedData> collected) {
        Set<String> completed = new HashSet<>();
        Set<String> drafted = new HashSet<>();
        if (collected != null) {
            for (AddOnCollectedData data : collected) {
                if (data == null) continue;
                // Household rows are keyed under the household prefix so that a household code
                // cannot collide with a member code for the same form.
                String subject = HouseholdRecords.isHouseholds(data)
                    ? householdKey(data.householdCode) : data.memberCode;
                // Completed wins if a row reports both; a draft row and a completed row for the
                // same key still answer COMPLETED at lookup time.
                if (data.isCompleted()) {
                    completed.add(key(data.formId, subject));
                } else if (data.isDraft()) {
                    drafted.add(key(data.formId, subject));
                }
                // Rows in any other state are ignored.
            }
        }
        // The key must be built the same way as above: form id, a space, then the subject key.
        return (facts, subject) -> {
            // A household form is keyed by the household; other forms asked about a household
            // are keyed by its resident head, when known.
            String who = subject.type == Subject.Type.HOUSEHOLD && facts.householdForm
                ? householdKey(subject.code())
                : (subject.type == Subject.Type.HOUSEHOLD && subject.household != null
                    && subject.household.residentHead != null ? subject.household.residentHead.code
                    : subject.code());
            String k = key(facts.formId, who);
            if (completed.contains(k)) return VisitContext.Collected.COMPLETED;
            if (drafted.contains(k)) return VisitContext.Collected.DRAFT;
            return VisitContext.Collected.NOTHING;
        };
    }

    /** Household shape derived from its residents: the resident count and the head's facts. */
    private static HouseholdFacts householdOf(List<Member> residents) {
        HouseholdFacts household = new HouseholdFacts();
        for (Member resident : residents) {
            if (!isResident(resident)) continue;
            // Counts only current residents; if several claim headship, the last one wins.
            household.residentCount++;
            if (resident.isHouseholdHead()) {
                household.residentHead = EligibilityFacts.of(resident);
            }
        }
        return household;
    }

    public static boolean isResident(Member member) {
        return EligibilityFacts.isResident(member);
    }

    private static String key(String formId, String subjectCode) {
        // For example, form "ses" and member "M1" give the key "ses M1"; null parts become the
        // text "null".
        return formId + " " + subjectCode;
    }

    /** The subject key of a household. */
    private static String householdKey(String householdCode) {
        return "household:" + householdCode;
    }
}
