/*
 * Answers status questions for households, members, pregnancies and follow-up lists. It runs
 * ObjectBox queries over one BoxStore and hands the rows to helpers such as HouseholdVisitStatus,
 * OpenPregnancies, HouseholdResidents, MemberDue and FollowUpEntries, which make the decisions.
 * Batch methods first clean their input codes with distinct, then query with oneOf, then build a
 * result keyed by each requested code in input order. Single-item methods wrap the batch versions
 * with a one-element list. The store is the only shared state and each call builds fresh queries,
 * so methods can be called in any order.
 */
package org.zendazo.hds.explorer.data.status;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.sync.PendingUploads;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyOutcome_;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;
import org.zendazo.hds.explorer.model.PregnancyVisit;
import org.zendazo.hds.explorer.model.PregnancyVisit_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.followup.TrackingList;
import org.zendazo.hds.explorer.model.followup.TrackingList_;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList_;

/**
 * Facade over the per-entity status layer: it runs the queries each status
 * evaluator needs and feeds the rows in, so callers get a household's visit
 * state, pregnancy reminders, resident counts, follow-up dues and similar
 * statuses with one call each.
 *
 * <p><b>Batching.</b> {@link #householdVisitStatuses} answers a whole list in
 * one query and {@link #memberDues} answers a whole list in one pass over the
 * follow-up tables, so a long list costs one pass, not one pass per entry.
 */
public final class SubjectStatuses {

    /**
     * Every query is built from this store; it is set once at construction and never replaced.
     */
    private final BoxStore store;

    public SubjectStatuses(BoxStore store) {
        this.store = store;
    }

    /**
     * Builds a new instance on each call over the store returned by ObjectBoxDatabase.get(), so
     * instances share that store but hold no other state.
     */
    public static SubjectStatuses get() {
        return new SubjectStatuses(ObjectBoxDatabase.get());
    }

    /** Visit status for each household code, based on its latest visit (one query). */
    public Map<String, HouseholdVisitStatus> householdVisitStatuses(Collection<String> householdCodes) {
        // A LinkedHashMap keeps the results in the order of the distinct input codes.
        Map<String, HouseholdVisitStatus> out = new LinkedHashMap<>();
        String[] codes = distinct(householdCodes);
        // Returning here avoids a oneOf query with an empty array; a null or empty input gives an
        // empty map.
        if (codes.length == 0) return out;
        // Loads all visits of all requested households in one query; lastVisitByHousehold then
        // reduces them to the latest visit per household.
        List<Visit> visits = store.boxFor(Visit.class)
                .query(Visit_.householdCode.oneOf(codes, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find();
        Map<String, Visit> latest = HouseholdVisitStatus.lastVisitByHousehold(visits);
        // Loops over the requested codes rather than the found visits, so a household with no
        // visit still gets an entry built from a null latest visit. Example: codes [H1, H2] with
        // visits only for H1 give H1 a status from its latest visit and H2 the status of(null)
        // returns.
        for (String code : codes) {
            out.put(code, HouseholdVisitStatus.of(latest.get(code)));
        }
        return out;
    }

    /** Single-household convenience; {@link HouseholdVisitStatus#NONE} for a null code. */
    public HouseholdVisitStatus householdVisitStatus(String householdCode) {
        if (householdCode == null) return HouseholdVisitStatus.NONE;
        // The code is non-null, so distinct keeps it and the batch map always holds this key.
        return householdVisitStatuses(Collections.singletonList(householdCode)).get(householdCode);
    }

    /** Worklist built from every visit of the given round. */
    public RoundWorklist roundWorklist(int currentRound) {
        // Loads every visit whose roundNumber equals the given round in one query, and the whole
        // list goes to RoundWorklist.
        List<Visit> total = store.boxFor(Visit.class)
                .query(Visit_.roundNumber.equal(currentRound)).build().find();
        return new RoundWorklist(total);
    }

    /**
     * Pregnancy reminders for a list of mothers (one query per table): the
     * registrations of the given mothers are checked against their outcomes
     * and against the pregnancy visits recorded for the given visit.
     *
     * @param roundCode non-null to run the pregnancy-visited lookup; null
     *        means no visit at hand, so nothing is considered visited
     */
    public Map<String, PregnancyRegistration> pregnancyReminders(Collection<String> motherCodes,
                                                                 String roundCode) {
        // Null and repeated mother codes are dropped; when none are left, no query runs and an
        // empty map is returned.
        String[] mothers = distinct(motherCodes);
        if (mothers.length == 0) return new LinkedHashMap<>();

        List<PregnancyRegistration> recs = store.boxFor(PregnancyRegistration.class)
                .query(PregnancyRegistration_.motherCode
                        .oneOf(mothers, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find();
        // Without registrations there is nothing to check against outcomes or visits, so the later
        // queries are skipped.
        if (recs.isEmpty()) return new LinkedHashMap<>();

        List<String> recCodes = new ArrayList<>();
        for (PregnancyRegistration rec : recs) recCodes.add(rec.code);
        // Registration codes are de-duplicated once here and used as the oneOf filter for both the
        // outcome query and the pregnancy-visit query.
        String[] recCodeArr = distinct(recCodes);

        // Fetches only the code property of matching outcomes; a registration whose code is in
        // this set has an outcome record.
        Set<String> outcomed = new HashSet<>(Arrays.asList(
                store.boxFor(PregnancyOutcome.class)
                        .query(PregnancyOutcome_.code
                                .oneOf(recCodeArr, QueryBuilder.StringOrder.CASE_SENSITIVE))
                        .build()
                        .property(PregnancyOutcome_.code)
                        .findStrings()));

        // With a null roundCode the visited set stays empty and is passed on that way.
        Set<String> visited = new HashSet<>();
        if (roundCode != null) {
            // Matches pregnancy visits that were recorded under this visit code and belong to one
            // of the registrations; both comparisons are case-sensitive.
            visited.addAll(Arrays.asList(
                    store.boxFor(PregnancyVisit.class)
                            .query(PregnancyVisit_.visitCode.equal(
                                            roundCode, QueryBuilder.StringOrder.CASE_SENSITIVE)
                                    .and(PregnancyVisit_.code
                                            .oneOf(recCodeArr, QueryBuilder.StringOrder.CASE_SENSITIVE)))
                            .build()
                            .property(PregnancyVisit_.code)
                            .findStrings()));
        }
        return OpenPregnancies.toRemind(recs, outcomed, visited, roundCode);
    }

    /**
     * Rows of the open-pregnancy register: registrations of mothers with a
     * PREGNANT or DELIVERED pregnancy, restricted to mothers still resident
     * whose household passes the scope and module filters.
     */
    public List<OpenPregnancies.Row> openPregnancies(AreaScope scope, Collection<String> scopeModules,
                                                     Date newVisitDate) {
        // Both status codes are compared case-sensitively against the stored registration status.
        String[] statuses = {PregnancyStatus.PREGNANT.code, PregnancyStatus.DELIVERED.code};
        // The first pass fetches only the distinct mother codes of registrations in either status.
        String[] mothers = store.boxFor(PregnancyRegistration.class)
                .query(PregnancyRegistration_.status
                        .oneOf(statuses, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build()
                .property(PregnancyRegistration_.motherCode)
                .distinct()
                .findStrings();
        if (mothers.length == 0) {
            return new ArrayList<>();
        }
        // The second pass loads every registration of those mothers with no status filter, so the
        // helper sees each mother's other registrations as well.
        List<PregnancyRegistration> recArr = store.boxFor(PregnancyRegistration.class)
                .query(PregnancyRegistration_.motherCode
                        .oneOf(mothers, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find();

        List<String> recCodes = new ArrayList<>();
        for (PregnancyRegistration rec : recArr) recCodes.add(rec.code);
        // Holds the outcome codes for those registrations, that is, the registrations that have an
        // outcome record.
        Set<String> outcomed = new HashSet<>(Arrays.asList(
                store.boxFor(PregnancyOutcome.class)
                        .query(PregnancyOutcome_.code
                                .oneOf(distinct(recCodes), QueryBuilder.StringOrder.CASE_SENSITIVE))
                        .build()
                        .property(PregnancyOutcome_.code)
                        .findStrings()));

        Map<String, Member> mothersByCode = new HashMap<>();
        Set<String> householdCodes = new LinkedHashSet<>();
        // Only mothers whose endType equals NOT_APPLICABLE are loaded; a mother without such a row
        // does not appear in mothersByCode.
        for (Member m : store.boxFor(Member.class)
                .query(Member_.code.oneOf(mothers, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(Member_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code,
                                QueryBuilder.StringOrder.CASE_SENSITIVE)))
                .build().find()) {
            mothersByCode.put(m.code, m);
            // Null household codes are skipped so that the household oneOf array holds no nulls.
            if (m.householdCode != null) householdCodes.add(m.householdCode);
        }
        // Each early return in this chain stops as soon as a stage keeps nothing, so the next
        // query never runs on an empty set.
        if (mothersByCode.isEmpty()) {
            return new ArrayList<>();
        }

        Map<String, Household> householdByCode = new HashMap<>();
        Set<String> regionCodes = new LinkedHashSet<>();
        for (Household h : store.boxFor(Household.class)
                .query(Household_.code.oneOf(
                        householdCodes.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find()) {
            // A null scope or a null module collection means that filter is not applied.
            if (scope != null && !scope.allows(h)) continue;
            // households carrying none of the caller's modules are dropped
            if (scopeModules != null
                    && !StringUtil.containsAny(h.modules, scopeModules)) continue;
            householdByCode.put(h.code, h);
            // Only the regions of kept households are looked up later.
            if (h.region != null) regionCodes.add(h.region);
        }
        if (householdByCode.isEmpty()) {
            return new ArrayList<>();
        }

        // Maps region codes to names; a region code with no Region row gets no entry.
        Map<String, String> regionNameByCode = new HashMap<>();
        for (Region r : store.boxFor(Region.class)
                .query(Region_.code.oneOf(
                        regionCodes.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find()) {
            regionNameByCode.put(r.code, r.name);
        }

        // OpenPregnancies.list gets every lookup built above together with newVisitDate and builds
        // the rows from them.
        return OpenPregnancies.list(recArr, outcomed, mothersByCode, householdByCode,
                regionNameByCode, newVisitDate);
    }

    /**
     * Household-resident count for each code (0 for a household with
     * nobody resident).
     */
    public Map<String, Integer> residentCounts(Collection<String> householdCodes) {
        Map<String, Integer> out = new LinkedHashMap<>();
        String[] codes = distinct(householdCodes);
        if (codes.length == 0) return out;
        // Counts a residency as active when its endType equals NOT_APPLICABLE; one query covers
        // all requested households.
        List<Residency> actives = store.boxFor(Residency.class)
                .query(Residency_.householdCode.oneOf(codes, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(Residency_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code)))
                .build().find();
        Set<String> memberCodes = new LinkedHashSet<>();
        for (Residency r : actives) {
            // Collects the member codes of active residents, dropping nulls and merging
            // duplicates.
            if (r.memberCode != null) memberCodes.add(r.memberCode);
        }
        // With no member codes the member query is skipped and an empty set is used; otherwise the
        // set holds the residency member codes that have a Member row.
        Set<String> alive = memberCodes.isEmpty() ? Collections.<String>emptySet()
                : new HashSet<>(Arrays.asList(
                        store.boxFor(Member.class)
                                .query(Member_.code
                                        .oneOf(memberCodes.toArray(new String[0]),
                                                QueryBuilder.StringOrder.CASE_SENSITIVE))
                                .build()
                                .property(Member_.code)
                                .findStrings()));
        // HouseholdResidents.count combines the residencies with that member set, and its map may
        // leave some households out.
        Map<String, Integer> counted = HouseholdResidents.count(actives, alive);
        for (String code : codes) {
            // A household missing from counted gets 0. Example: codes [H1, H2] and counted {H1=3}
            // give {H1=3, H2=0}.
            out.put(code, counted.containsKey(code) ? counted.get(code) : 0);
        }
        return out;
    }

    /** Single-household convenience; 0 for a null code. */
    public int residentCount(String householdCode) {
        if (householdCode == null) return 0;
        // The loop above puts every distinct code into the map, so a non-null code always has a
        // value and unboxing the get result does not meet null.
        return residentCounts(Collections.singletonList(householdCode)).get(householdCode);
    }

    /**
     * Due state for each member, decided in one pass: the follow-up tables
     * are read once per call and every member is settled out of them.
     */
    public Map<String, MemberDue> memberDues(Collection<Member> members, Collection<String> roleModules) {
        Map<String, MemberDue> out = new LinkedHashMap<>();
        // A null or empty collection returns an empty map without any query.
        if (members == null || members.isEmpty()) return out;
        List<String> codes = new ArrayList<>();
        for (Member m : members) {
            // Members that are null or have a null code are left out of the query codes.
            if (m != null && m.code != null) codes.add(m.code);
        }
        String[] codeArr = distinct(codes);
        if (codeArr.length == 0) return out;

        // All tracking slots of all members are read in one query.
        List<TrackingSubjectList> slots = store.boxFor(TrackingSubjectList.class)
                .query(TrackingSubjectList_.subjectCode
                        .oneOf(codeArr, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find();
        // The empty defaults stay in place when no member has a slot, so the list and record
        // queries are skipped.
        List<TrackingList> bases = Collections.emptyList();
        List<AddOnCollectedData> records = Collections.emptyList();
        if (!slots.isEmpty()) {
            Set<Long> trackingIds = new LinkedHashSet<>();
            // A LinkedHashSet merges repeated trackingIds before they become the id filter.
            for (TrackingSubjectList slot : slots) trackingIds.add(slot.trackingId);
            bases = store.boxFor(TrackingList.class)
                    .query(TrackingList_.id.oneOf(toLongs(trackingIds)))
                    .build().find();
            // Records are loaded once here and shared by every member's decision.
            records = followUpRecords();
        }
        for (Member m : members) {
            // The containsKey check decides a member that appears twice in the input only once, at
            // its first occurrence; null members and null codes are skipped as above.
            if (m == null || m.code == null || out.containsKey(m.code)) continue;
            // Each decision gets the member's own code plus the same shared slots, lists, records
            // and roleModules.
            out.put(m.code, MemberDue.decide(m.code, slots, bases, records, roleModules));
        }
        return out;
    }

    /** Single-member convenience; NOT_DUE for a null member or code. */
    public MemberDue memberDue(Member member, Collection<String> roleModules) {
        if (member == null || member.code == null) return MemberDue.NOT_DUE;
        // A non-null member code is always put into the batch result, so get returns the decided
        // value for it.
        return memberDues(Collections.singletonList(member), roleModules).get(member.code);
    }

    /** The follow-up due rows for one member of a household. */
    public List<FollowUpEntries.Due> followUpDues(String householdCode, String memberCode,
                                                 Collection<String> roleModules) {
        // Both codes must be non-null, but householdCode takes part only in this check and not in
        // the queries.
        if (householdCode == null || memberCode == null) return new ArrayList<>();
        // Runs the same lookup as memberDues, first slots and then their lists, for a single
        // member code.
        List<TrackingSubjectList> slots = store.boxFor(TrackingSubjectList.class)
                .query(TrackingSubjectList_.subjectCode
                        .equal(memberCode, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find();
        if (slots.isEmpty()) return new ArrayList<>();
        Set<Long> trackingIds = new LinkedHashSet<>();
        for (TrackingSubjectList slot : slots) trackingIds.add(slot.trackingId);
        List<TrackingList> bases = store.boxFor(TrackingList.class)
                .query(TrackingList_.id.oneOf(toLongs(trackingIds)))
                .build().find();
        // Passes TYPE_MEMBER and the member code, with freshly loaded follow-up records, to
        // dueFor.
        return FollowUpEntries.dueFor(TrackingSubjectList.TYPE_MEMBER, memberCode, slots, bases,
                followUpRecords(), roleModules);
    }

    /** Every collected record that belongs to a follow-up entry. */
    public List<AddOnCollectedData> followUpRecords() {
        // Selects records by a non-null followUpEntry. The result is not cached, so each method
        // that needs it runs this query again.
        return store.boxFor(AddOnCollectedData.class)
                .query(AddOnCollectedData_.followUpEntry.notNull())
                .build().find();
    }

    /** The completion percentage of one follow-up list. */
    public int followUpCompletion(TrackingList tracking) {
        // A null list counts as 0 without any query.
        if (tracking == null) return 0;
        // Slots are selected by the list's id, so the count covers every subject of that one list.
        List<TrackingSubjectList> slots = store.boxFor(TrackingSubjectList.class)
                .query(TrackingSubjectList_.trackingId.equal(tracking.id))
                .build().find();
        return FollowUpEntries.completion(tracking, slots, followUpRecords());
    }

    /** The household's reusable open visit, or null when none. */
    public Visit openVisit(String householdCode) {
        if (householdCode == null) return null;
        // Loads every visit of the household and reuses lastVisitByHousehold to pick the latest
        // one; a household with no visits hands FollowUpVisit.open a null.
        List<Visit> visits = store.boxFor(Visit.class)
                .query(Visit_.householdCode.equal(
                        householdCode, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find();
        return FollowUpVisit.open(HouseholdVisitStatus.lastVisitByHousehold(visits)
                .get(householdCode));
    }

    /** Total records awaiting upload; 0 when counting fails. */
    public long pendingUploadCount() {
        // Any exception from counting is caught and 0 is returned, so to the caller a failed count
        // looks the same as an empty queue.
        try {
            return PendingUploads.counts(store).total();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Null-dropped, de-duplicated, order-preserving; safe for {@code oneOf}. */
    private static String[] distinct(Collection<String> codes) {
        // Null input yields an empty array. Example: [A, null, B, A] gives [A, B].
        if (codes == null) return new String[0];
        Set<String> unique = new LinkedHashSet<>();
        for (String code : codes) {
            if (code != null) unique.add(code);
        }
        return unique.toArray(new String[0]);
    }

    /**
     * Unboxes each id, in iteration order, into the primitive array that the long oneOf condition
     * takes; callers pass sets built from slot trackingIds.
     */
    private static long[] toLongs(Collection<Long> ids) {
        long[] out = new long[ids.size()];
        int i = 0;
        for (Long id : ids) out[i++] = id;
        return out;
    }
}
