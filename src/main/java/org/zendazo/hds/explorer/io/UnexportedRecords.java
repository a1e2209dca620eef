/*
 * Decides which locally stored records must survive a pull because the server has not settled the
 * forms that produced them. formsToAsk and idsToAsk pick the accepted or held forms and their
 * collected ids to send to the server, parseStates reads the server's id=STATE reply, and settle
 * rewrites the upload flags of those forms. The of method reads the same forms and the same state
 * map and gathers the codes of kept forms, open visits, and their households, members, regions and
 * locations into sets. The per-class rules, keeps and leaveOut filter incoming records against
 * those sets, and the clear methods delete stored rows that match none of them.
 */
package org.zendazo.hds.explorer.io;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.Property;
import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.zendazo.hds.explorer.data.status.HouseholdVisitStatus;
import org.zendazo.hds.explorer.main.details.RoundVisit;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.CoreFormDraft;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Death_;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.HeadRelationship_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdProxyHead;
import org.zendazo.hds.explorer.model.HouseholdProxyHead_;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.IncompleteVisit;
import org.zendazo.hds.explorer.model.IncompleteVisit_;
import org.zendazo.hds.explorer.model.Inmigration;
import org.zendazo.hds.explorer.model.Inmigration_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.MaritalRelationship;
import org.zendazo.hds.explorer.model.MaritalRelationship_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberUpdate;
import org.zendazo.hds.explorer.model.MemberUpdate_;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Outmigration;
import org.zendazo.hds.explorer.model.Outmigration_;
import org.zendazo.hds.explorer.model.PregnancyChild;
import org.zendazo.hds.explorer.model.PregnancyChild_;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyOutcome_;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;
import org.zendazo.hds.explorer.model.PregnancyVisit;
import org.zendazo.hds.explorer.model.PregnancyVisitChild;
import org.zendazo.hds.explorer.model.PregnancyVisitChild_;
import org.zendazo.hds.explorer.model.PregnancyVisit_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.RegionHeadRelationship;
import org.zendazo.hds.explorer.model.RegionHeadRelationship_;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/**
 * The records still on this device because their submission has not been settled yet - a pull must
 * keep them instead of replacing them.
 */
public final class UnexportedRecords {

    /** The states the server can report for a submission. */
    public enum State {
        WAITING, EXECUTED, EXPORTED, REFUSED, DISCARDED, UNKNOWN;

        /** Tolerant parse - an unknown state yields null, never an error. */
        static State from(String value) {
            try {
                // A null value becomes "", which valueOf rejects, so it yields null like any other
                // unknown word; trimming and upper-casing with Locale.ROOT lets " waiting\r" parse
                // as WAITING whatever the device language is.
                return State.valueOf(value == null ? "" : value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException notOne) {
                return null;
            }
        }
    }

    /** What settling the server's answers did to the forms. */
    public static final class Settlement {
        /**
         * Forms that were accepted but reported REFUSED by the server.
         */
        public int refused;
        /**
         * Forms that were accepted but reported UNKNOWN, so they are marked for sending again.
         */
        public int missing;

        /**
         * Any single refused or missing form is enough: refused 0 and missing 1 gives true.
         */
        public boolean blocksDownload() {
            return refused + missing > 0;
        }
    }

    /**
     * Ids of the forms whose state keeps them, filled only by of.
     */
    private final Set<Long> forms = new HashSet<>();
    /** Ids of the forms collected on the kept open visits. */
    private final Set<Long> openVisitForms = new HashSet<>();
    /** Codes of the kept open visits. */
    private final Set<String> openVisits = new HashSet<>();
    /**
     * Household codes from kept forms, their visits and the open visits; of then expands them into
     * locations, members and visits.
     */
    private final Set<String> households = new HashSet<>();
    /**
     * Member codes named by kept forms plus every member of a kept household.
     */
    private final Set<String> members = new HashSet<>();
    private final Set<String> regions = new HashSet<>();
    private final Set<String> locations = new HashSet<>();

    /** Codes of every visit in one of the kept households. */
    private final Set<String> visits = new HashSet<>();
    /**
     * Keyed by exact class, because keeps looks rules up with getClass, so a subclass of a
     * registered type matches no rule.
     */
    private final Map<Class<?>, Predicate<Object>> rules = new HashMap<Class<?>, Predicate<Object>>();

    /**
     * The lambdas read the sets only when they are tested, so the rules see whatever of adds to
     * the sets after construction.
     */
    private UnexportedRecords() {
        // regions and locations are not tied to a household, so they are matched by their own codes
        rule(Region.class, record -> record.code != null && regions.contains(record.code));
        rule(Location.class, record -> record.code != null && locations.contains(record.code));
        rule(RegionHeadRelationship.class, record -> record.regionCode != null && regions.contains(record.regionCode));

        rule(Household.class, record -> ofHousehold(record.code));
        rule(HouseholdProxyHead.class, record -> ofHousehold(record.householdCode));
        rule(Member.class, record -> ofMember(record.code) || ofHousehold(record.householdCode));
        rule(Residency.class, record -> ofHousehold(record.householdCode) || ofMember(record.memberCode));
        rule(HeadRelationship.class, record -> ofHousehold(record.householdCode) || ofMember(record.memberCode));
        rule(Visit.class, record -> ofHousehold(record.householdCode));
        // Matches against the visits of kept households only, not against the open visit codes.
        rule(IncompleteVisit.class, record -> ofVisit(record.visitCode));
        // A relationship is kept when either partner is a kept member.
        rule(MaritalRelationship.class, record -> ofMember(record.memberA_code) || ofMember(record.memberB_code));

        rule(PregnancyRegistration.class, record -> ofMember(record.motherCode));
        rule(PregnancyOutcome.class, record -> ofMember(record.motherCode));
        rule(PregnancyVisit.class, record -> ofMember(record.motherCode));
        rule(Death.class, record -> ofMember(record.memberCode));
        rule(Inmigration.class, record -> ofMember(record.memberCode));
        rule(Outmigration.class, record -> ofMember(record.memberCode));
        rule(MemberUpdate.class, record -> ofMember(record.memberCode));
    }

    /** Keeps nothing. */
    public static UnexportedRecords none() {
        // With every set empty, isEmpty is true, leaveOut removes nothing and clear without extra
        // ids returns false.
        return new UnexportedRecords();
    }

    /** Whether the form carries its own collected id to ask the server about; edited locations never do. */
    static boolean hasOwnId(CoreCollectedData data) {
        // A null or empty collectedId, or an edited-location form, gives false, so such forms are
        // never asked about, settled or kept by state.
        return data.formEntity != CoreFormEntity.EDITED_LOCATION
                && data.collectedId != null && !data.collectedId.isEmpty();
    }

    /** Whether the form is held back after an upload rejection. */
    private static boolean isHeld(CoreCollectedData data) {
        return UploadRejection.of(data) == UploadRejection.HELD;
    }

    /** The forms whose state is asked of the server: accepted ones and held ones. */
    public static List<CoreCollectedData> formsToAsk(BoxStore store) {
        // Loads every collected form and filters in memory.
        List<CoreCollectedData> out = new ArrayList<>();
        for (CoreCollectedData data : store.boxFor(CoreCollectedData.class).getAll()) {
            if (!hasOwnId(data)) continue;
            if (CoreUploadStatus.isAccepted(data) || isHeld(data)) out.add(data);
        }
        return out;
    }

    /** The identifiers to ask about, each once. */
    public static List<String> idsToAsk(BoxStore store) {
        // The linked set drops a collectedId shared by several forms while keeping the order in
        // which the ids were first seen.
        Set<String> ids = new LinkedHashSet<String>();
        for (CoreCollectedData data : formsToAsk(store)) ids.add(data.collectedId);
        return new ArrayList<String>(ids);
    }

    /** Parses {@code id=STATE} lines; lines without a known state are skipped. */
    public static Map<String, State> parseStates(String text) {
        // Keeps the reply's order; a repeated id keeps its first position but takes the later
        // state.
        Map<String, State> states = new LinkedHashMap<String, State>();
        // No reply text gives an empty map, so settle changes nothing and of keeps only open
        // visits.
        if (text == null) return states;
        // the state follows the last '='
        for (String line : text.split("\n")) {
            // Splitting at the last '=' lets ids contain '=': "a=b=WAITING" gives id "a=b" and
            // state WAITING.
            int eq = line.lastIndexOf('=');
            // Skips lines with no '=' at all and lines with an empty id such as "=WAITING".
            if (eq <= 0) continue;
            State state = State.from(line.substring(eq + 1));
            if (state != null) states.put(line.substring(0, eq).trim(), state);
        }
        return states;
    }

    /** Applies the server's answers to the forms that were asked about. */
    public static Settlement settle(BoxStore store, Map<String, State> states, String uploadedError) {
        Settlement result = new Settlement();
        Box<CoreCollectedData> box = store.boxFor(CoreCollectedData.class);
        for (CoreCollectedData data : formsToAsk(store)) {
            State state = states.get(data.collectedId);
            // A form the reply does not mention is left untouched.
            if (state == null) continue;

            // For accepted forms only REFUSED and UNKNOWN change anything; WAITING, EXECUTED,
            // EXPORTED and DISCARDED leave them as they are.
            if (CoreUploadStatus.isAccepted(data)) {
                // refused by the server: mark the form as not uploaded, with the given error
                if (state == State.REFUSED) {
                    // The upload date is left in place here; the class and messages are cleared so
                    // that only the given error text describes the refusal.
                    data.uploaded = false;
                    data.uploadedWithError = true;
                    data.uploadedError = uploadedError;
                    data.uploadedErrorClass = null;
                    data.uploadedErrorMessages = null;
                    box.put(data);
                    result.refused++;
                    continue;
                }

                // The error fields are left as they are; clearing uploaded and the date is what
                // marks the form for another upload.
                if (state == State.UNKNOWN) {
                    // the server does not know the form: it has to be sent again
                    data.uploaded = false;
                    data.uploadedDate = null;
                    box.put(data);
                    result.missing++;
                }
                continue;
            }

            // Forms reaching here are held ones; a final answer marks them uploaded and clears
            // every error field, while WAITING, REFUSED and UNKNOWN leave them held.
            if (state == State.EXECUTED || state == State.EXPORTED || state == State.DISCARDED) {
                data.uploaded = true;
                data.uploadedWithError = false;
                data.uploadedError = null;
                data.uploadedErrorClass = null;
                data.uploadedErrorMessages = null;
                box.put(data);
            }
        }
        return result;
    }

    /** Builds the keep-set from the store as it is right now. */
    public static UnexportedRecords of(BoxStore store, Map<String, State> states) {
        UnexportedRecords kept = new UnexportedRecords();
        Box<Visit> visits = store.boxFor(Visit.class);

        for (CoreCollectedData data : formsToAsk(store)) {
            State state = states.get(data.collectedId);
            // WAITING and EXECUTED always keep the form; a held form is also kept on REFUSED or
            // UNKNOWN, and EXPORTED, DISCARDED or no answer keep nothing.
            boolean keep = state == State.WAITING || state == State.EXECUTED || (isHeld(data) && (state == State.REFUSED || state == State.UNKNOWN));
            if (!keep) continue;

            kept.forms.add(data.id);

            // A visitId of zero or less means the form has no visit, so no lookup is made.
            Visit visit = data.visitId > 0 ? visits.get(data.visitId) : null;
            if (visit != null) add(kept.households, visit.householdCode);

            // a missing entity is treated as invalid so the switch cannot fail on null
            CoreFormEntity entity = data.formEntity == null ? CoreFormEntity.INVALID_ENUM : data.formEntity;
            switch (entity) {
                case VISIT:
                    // the visit's household was already kept above
                    break;
                case REGION:
                    add(kept.regions, data.formEntityCode);
                    break;
                case LOCATION:
                    add(kept.locations, data.formEntityCode);
                    break;
                case CHANGE_REGION_HEAD:
                    // the region is found through the relationship the form points at
                    RegionHeadRelationship rel = store.boxFor(RegionHeadRelationship.class).get(data.formEntityId);
                    if (rel != null) add(kept.regions, rel.regionCode);
                    addAll(kept.members, data.formEntityCode, data.formEntityCodes);
                    break;
                case PRE_HOUSEHOLD:
                case HOUSEHOLD:
                    add(kept.households, data.formEntityCode);
                    break;
                case HOUSEHOLD_RELOCATION:
                    add(kept.households, data.formEntityCode);
                    // Null is passed as the single code so the household code in formEntityCode is
                    // not added as a member.
                    addAll(kept.members, null, data.formEntityCodes);
                    break;
                case HOUSEHOLD_CORRECTION:
                    add(kept.households, data.formEntityCode);
                    break;
                default:
                    // Every other form kind is treated as naming members in formEntityCode and
                    // formEntityCodes.
                    addAll(kept.members, data.formEntityCode, data.formEntityCodes);
                    break;
            }
        }

        // Runs before the expansion below, so households found through open visits also keep their
        // locations, members and visits.
        kept.addOpenVisits(store);

        // a kept household keeps its location, its members and its visits
        if (!kept.households.isEmpty()) {
            Box<Household> households = store.boxFor(Household.class);
            // A property query returns only the location strings, so no Household objects are
            // built; null or empty values are dropped by add.
            for (String location : households.query(in(Household_.code, kept.households)).build().property(Household_.location).findStrings()) {
                add(kept.locations, location);
            }

            // The expansion goes one level: members found here do not add further households.
            for (Member member : store.boxFor(Member.class).query(in(Member_.householdCode, kept.households)).build().find()) {
                add(kept.members, member.code);
            }

            // These codes feed keepsVisit and the IncompleteVisit rule.
            for (Visit visit : visits.query(in(Visit_.householdCode, kept.households)).build().find()) {
                add(kept.visits, visit.code);
            }
        }

        return kept;
    }

    /** A visit that is open and not marked as not possible. */
    public static boolean isOpenHere(Visit visit) {
        return HouseholdVisitStatus.isOpen(visit) && !RoundVisit.isNotPossible(visit);
    }

    private void addOpenVisits(BoxStore store) {
        Box<Visit> visits = store.boxFor(Visit.class);
        List<Visit> open = new ArrayList<Visit>();

        // recently created visits that are not finished yet
        for (Visit visit : visits.query(Visit_.recentlyCreated.equal(true).and(Visit_.finished.equal(false))).build().find()) {
            if (isOpenHere(visit)) open.add(visit);
        }

        // visits that a saved draft belongs to
        Box<CoreFormDraft> drafts = store.boxFor(CoreFormDraft.class);
        for (CoreFormDraft draft : drafts.getAll()) {
            Visit visit = visits.get(draft.visitId);
            // A draft counts only when the visit stored under its visitId still has the draft's
            // visitCode; these visits are not checked with isOpenHere.
            if (visit != null && visit.code != null && visit.code.equals(draft.visitCode)) open.add(visit);
        }

        // every form collected on each open visit
        Box<CoreCollectedData> collectedBox = store.boxFor(CoreCollectedData.class);
        Set<String> seenVisits = new HashSet<String>();
        for (Visit visit : open) {
            // Visits without a household are skipped, so they join neither openVisits nor
            // households.
            if (visit.householdCode == null || visit.householdCode.isEmpty()) continue;
            // A visit found both as recent and through a draft, or through two drafts, is handled
            // once by its code.
            if (!seenVisits.add(visit.code)) continue;

            households.add(visit.householdCode);

            // Every form collected on the open visit is kept, whatever its upload state.
            for (long formId : collectedBox.query(CoreCollectedData_.visitId.equal(visit.id)).build().findIds()) {
                openVisitForms.add(formId);
            }
        }
        openVisits.addAll(seenVisits);
    }

    /**
     * Keeps null and empty strings out of the code sets, so no query is built with an empty code.
     */
    private static void add(Set<String> set, String value) {
        if (value != null && !value.isEmpty()) {
            set.add(value);
        }
    }

    /** Adds the single code and each of the ';'-separated codes. */
    private static void addAll(Set<String> set, String code, String codes) {
        add(set, code);
        if (codes != null) {
            // "M1; M2;;" yields M1 and M2; empty parts are dropped by add.
            for (String part : codes.split(";")) {
                add(set, part.trim());
            }
        }
    }

    private static <T> QueryCondition<T> in(Property<T> property, Set<String> values) {
        // Case-sensitive matching keeps the queries consistent with the HashSet lookups in the
        // rules, where "h1" and "H1" differ.
        return property.oneOf(values.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE);
    }

    public boolean keepsForm(CoreCollectedData data) {
        // A form is kept either by its own state or because it was collected on a kept open visit.
        return data != null && (forms.contains(data.id) || openVisitForms.contains(data.id));
    }

    public boolean keepsVisit(String code) {
        return code != null && (openVisits.contains(code) || visits.contains(code));
    }

    public boolean isEmpty() {
        // Every other set is filled only alongside a kept form or an open visit, so empty here
        // means nothing at all is kept.
        return forms.isEmpty() && openVisits.isEmpty();
    }

    public int count() {
        // Counts forms kept by state only; forms kept through open visits are not included.
        return forms.size();
    }

    public int openVisits() {
        return openVisits.size();
    }

    public Set<String> keptHouseholds() {
        // A read-only view over the live set, so it reflects anything added later.
        return DesugarCollections.unmodifiableSet(households);
    }

    private boolean ofHousehold(String code) {
        return code != null && households.contains(code);
    }

    private boolean ofMember(String code) {
        return code != null && members.contains(code);
    }

    private boolean ofVisit(String code) {
        return code != null && visits.contains(code);
    }

    private <T> void rule(Class<T> type, Predicate<T> predicate) {
        // The raw cast is sound only because each predicate is stored under the class it was
        // written for.
        rules.put(type, (Predicate) predicate);
    }

    /** Whether the record is one of the kept ones, by the rule for its class. */
    public <T> boolean keeps(T record) {
        if (record == null) return false;
        // Classes without a registered rule, such as pregnancy children, are never kept.
        Predicate<Object> rule = rules.get(record.getClass());
        return rule != null && rule.test(record);
    }

    public <T> void leaveOut(List<T> records) {
        if (isEmpty()) return;
        Iterator<T> it = records.iterator();
        while (it.hasNext()) {
            // Removes kept records from the caller's list through the iterator, so the list must
            // support removal.
            if (keeps(it.next())) it.remove();
        }
    }

    private <T> Set<Long> keptIds(BoxStore store, Class<T> type) {
        Set<Long> ids = new HashSet<>();
        // Returning before conditions also means an empty keep-set never throws for an unsupported
        // type.
        if (isEmpty()) return ids;

        // One query per condition; the set merges ids matched by several conditions, such as a
        // member matched both by household and by code.
        for (QueryCondition<T> condition : conditions(type)) {
            for (long id : store.boxFor(type).query(condition).build().findIds()) ids.add(id);
        }
        return ids;
    }

    private <T> List<QueryCondition<T>> conditions(Class<T> type) {
        // A raw list because byHousehold and byMember take a wildcard list, while the result is
        // typed per T.
        List list = new ArrayList<>();

        if (type == Region.class) {
            if (!regions.isEmpty()) list.add(in(Region_.code, regions));
        } else if (type == Location.class) {
            if (!locations.isEmpty()) list.add(in(Location_.code, locations));
        } else if (type == RegionHeadRelationship.class) {
            if (!regions.isEmpty()) list.add(in(RegionHeadRelationship_.regionCode, regions));

        } else if (type == Household.class) {
            byHousehold(list, Household_.code);
        } else if (type == HouseholdProxyHead.class) {
            byHousehold(list, HouseholdProxyHead_.householdCode);
        } else if (type == Member.class) {
            byHousehold(list, Member_.householdCode);
            byMember(list, Member_.code);
        } else if (type == Residency.class) {
            byHousehold(list, Residency_.householdCode);
            byMember(list, Residency_.memberCode);
        } else if (type == HeadRelationship.class) {
            byHousehold(list, HeadRelationship_.householdCode);
            byMember(list, HeadRelationship_.memberCode);
        } else if (type == Visit.class) {
            byHousehold(list, Visit_.householdCode);
        } else if (type == IncompleteVisit.class) {
            if (!visits.isEmpty()) list.add(in(IncompleteVisit_.visitCode, visits));
        } else if (type == MaritalRelationship.class) {
            byMember(list, MaritalRelationship_.memberA_code);
            byMember(list, MaritalRelationship_.memberB_code);

        } else if (type == PregnancyRegistration.class) {
            byMember(list, PregnancyRegistration_.motherCode);
        } else if (type == PregnancyOutcome.class) {
            byMember(list, PregnancyOutcome_.motherCode);
        } else if (type == PregnancyVisit.class) {
            byMember(list, PregnancyVisit_.motherCode);
        } else if (type == Death.class) {
            byMember(list, Death_.memberCode);
        } else if (type == Inmigration.class) {
            byMember(list, Inmigration_.memberCode);
        } else if (type == Outmigration.class) {
            byMember(list, Outmigration_.memberCode);
        } else if (type == MemberUpdate.class) {
            byMember(list, MemberUpdate_.memberCode);

        } else {
            // Any type not listed here makes clear fail, unless nothing is kept.
            throw new IllegalArgumentException("no rule for " + type.getSimpleName());
        }

        return list;
    }

    private <T> void byHousehold(List<QueryCondition<?>> list, Property<T> column) {
        if (!households.isEmpty()) list.add(in(column, households));
    }

    private <T> void byMember(List<QueryCondition<?>> list, Property<T> column) {
        if (!members.isEmpty()) list.add(in(column, members));
    }

    /**
     * Removes every row of the type except the kept ones and the given extra ids.
     *
     * <p>Returns {@code false}, removing nothing, when there is nothing to keep.
     */
    public <T> boolean clear(BoxStore store, Class<T> type, Property<T> idColumn, Collection<Long> ourIds) {
        // The kept ids come from the rules' queries, and ourIds adds rows the caller wants kept
        // besides.
        Set<Long> keep = keptIds(store, type);
        if (ourIds != null) keep.addAll(ourIds);
        // With nothing to keep no query runs and no row is removed; the caller learns this from
        // false.
        if (keep.isEmpty()) return false;
        // Removes every row whose id is not kept: with keep {3, 7} and rows 1 to 8, rows 1, 2, 4,
        // 5, 6 and 8 go.
        store.boxFor(type).query(idColumn.notOneOf(toArray(keep))).build().remove();
        return true;
    }

    public <T> boolean clear(BoxStore store, Class<T> type, Property<T> idColumn) {
        return clear(store, type, idColumn, null);
    }

    /** Removes the pregnancy children whose outcome is not kept. */
    public void clearPregnancyChildren(BoxStore store) {
        Box<PregnancyChild> children = store.boxFor(PregnancyChild.class);
        // Children follow their outcome: ids of kept outcomes are matched against each child's
        // outcomeId.
        Set<Long> keep = keptIds(store, PregnancyOutcome.class);
        // Unlike clear, an empty keep-set here removes every child.
        if (keep.isEmpty()) children.removeAll();
        else children.query(PregnancyChild_.outcomeId.notOneOf(toArray(keep))).build().remove();
    }

    /** Removes the pregnancy visit children whose visit is not kept. */
    public void clearPregnancyVisitChildren(BoxStore store) {
        Box<PregnancyVisitChild> children = store.boxFor(PregnancyVisitChild.class);
        // Children are matched by visitId against the ids of kept pregnancy visits, and all are
        // removed when none is kept.
        Set<Long> keep = keptIds(store, PregnancyVisit.class);
        if (keep.isEmpty()) children.removeAll();
        else children.query(PregnancyVisitChild_.visitId.notOneOf(toArray(keep))).build().remove();
    }

    private static long[] toArray(Collection<Long> ids) {
        // notOneOf takes a primitive long array, so the ids are copied into one.
        long[] out = new long[ids.size()];
        int i = 0;
        for (long id : ids) out[i++] = id;
        return out;
    }
}
