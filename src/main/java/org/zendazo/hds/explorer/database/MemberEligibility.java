package org.zendazo.hds.explorer.database;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.MaritalRelationship;
import org.zendazo.hds.explorer.model.MaritalRelationship_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Member eligibility for the relationship purposes, on ObjectBox.
 *
 * <p>{@link Criteria} names the purpose, the household or region the search is anchored to,
 * and its exclusions. {@link #find} runs the one query for it.
 */
public final class MemberEligibility {

    private MemberEligibility() {}

    /** Upper bound on a plausible age. */
    public static final int MAX_AGE = 120;

    public static Criteria criteria(Purpose purpose) {
        return new Criteria(purpose);
    }

    /**
     * The purposes a member may be searched for, each with its reach, the sex it selects,
     * whether married women are left out, and the statuses it allows (the first is the default).
     */
    public enum Purpose {

        /** Resident or outmigrated, of the opposite sex, not already in an open union. */
        SPOUSE(Reach.HOUSEHOLD_FIRST, Sex.OPPOSITE, true, Status.RESIDENT, Status.OUTMIGRATED),

        /** Any status. */
        FATHER(Reach.HOUSEHOLD_FIRST, Sex.MALE, false, Status.values()),
        MOTHER(Reach.HOUSEHOLD_FIRST, Sex.FEMALE, false, Status.values()),

        /** Residents of the household only. */
        NEW_HEAD(Reach.HOUSEHOLD_ONLY, Sex.ANY, false, Status.RESIDENT),

        /** Same roster as {@link #NEW_HEAD}. */
        NEW_HEAD_AFTER_DEATH(Reach.HOUSEHOLD_ONLY, Sex.ANY, false, Status.RESIDENT),

        /** Residents, the household's own first. */
        PROXY_HEAD(Reach.HOUSEHOLD_FIRST, Sex.ANY, false, Status.RESIDENT),

        /** Same roster and reach as {@link #PROXY_HEAD}. */
        REGION_HEAD(Reach.HOUSEHOLD_FIRST, Sex.ANY, false, Status.RESIDENT);

        /** How far the search may go beyond the household or region it is anchored to. */
        public final Reach reach;

        /** The statuses a member may be searched under. */
        public final List<Status> statuses;

        /** The status used when the requested one is missing or not allowed. */
        public final Status status;

        /** Whether the purpose allows only one status. */
        public final boolean statusLocked;

        public final Sex sex;

        /** Whether women already in an open union are left out. */
        public final boolean excludeMarriedWomen;

        /**
         * The first allowed status is the default, and a purpose with only one allowed status is
         * locked to it. For example, SPOUSE defaults to RESIDENT and is not locked.
         */
        Purpose(Reach reach, Sex sex, boolean excludeMarriedWomen, Status... allowed) {
            this.reach = reach;
            this.statuses = java.util.Collections.unmodifiableList(Arrays.asList(allowed));
            this.status = allowed[0];
            this.statusLocked = allowed.length == 1;
            this.sex = sex;
            this.excludeMarriedWomen = excludeMarriedWomen;
        }
    }

    /** The sex a purpose selects. */
    public enum Sex {
        /** No gender filter. */
        ANY,
        /** Men only. */
        MALE,
        /** Women only. */
        FEMALE,
        /** The opposite of the other spouse's gender, when gender checking is on. */
        OPPOSITE
    }

    /** How far a search may reach beyond its anchor. */
    public enum Reach {
        /** The household's own members only. */
        HOUSEHOLD_ONLY,
        /** The household's members, and everyone else once a search pattern is given. */
        HOUSEHOLD_FIRST,
        /** Everyone, from the start. */
        WHOLE_SITE
    }

    /**
     * Who a relationship screen may offer, and how the search is scoped.
     */
    public static final class Criteria {

        public final Purpose purpose;

        /** The household the search is anchored to. */
        private String householdCode;

        /** The region searched when no household is given. */
        private String regionCode;

        private int minimumAge;

        /** The other partner's gender, read by {@link Sex#OPPOSITE}. */
        private Gender otherSpouse;
        private boolean genderChecking = true;

        /** Member codes the search leaves out. */
        private final Set<String> excluded = new LinkedHashSet<>();

        private Criteria(Purpose purpose) {
            this.purpose = purpose;
        }

        public Criteria household(String householdCode) {
            this.householdCode = householdCode;
            return this;
        }

        public Criteria region(String regionCode) {
            this.regionCode = regionCode;
            return this;
        }

        public Criteria minimumAge(int years) {
            this.minimumAge = years;
            return this;
        }

        /** The other spouse's gender for {@link Sex#OPPOSITE}, and whether gender is checked at
         * all; with checking off no sex is selected. */
        public Criteria otherSpouse(Gender spouse, boolean genderChecking) {
            this.otherSpouse = spouse;
            this.genderChecking = genderChecking;
            return this;
        }

        public Criteria exclude(Member... members) {
            if (members != null) {
                for (Member member : members) if (member != null && member.code != null) excluded.add(member.code);
            }
            return this;
        }

        public Criteria exclude(Collection<Member> members) {
            if (members != null) return exclude(members.toArray(new Member[0]));
            return this;
        }

        /** As {@link #exclude(Member...)}, but by member code. */
        public Criteria excludeCode(String code) {
            if (code != null) excluded.add(code);
            return this;
        }

        public String householdCode() { return householdCode; }

        public String regionCode() { return regionCode; }

        public int minimumAge() { return minimumAge; }

        /** The gender the purpose selects, or null for none — {@link Sex#OPPOSITE} with no
         * other spouse, or with gender checking off, selects none. */
        public Gender gender() {
            switch (purpose.sex) {
                case MALE: return Gender.MALE;
                case FEMALE: return Gender.FEMALE;
                case OPPOSITE:
                    // Every gender other than MALE, including any value beyond the two, maps to
                    // MALE as the opposite.
                    return (genderChecking && otherSpouse != null)
                            ? (otherSpouse == Gender.MALE ? Gender.FEMALE : Gender.MALE)
                            : null;
                default: return null;
            }
        }

        /** Whether women already in an open union must be left out. */
        public boolean excludesMarried() {
            // Only applies when the selected gender is female, so OPPOSITE with a female other
            // spouse, or no gender at all, never excludes anyone.
            return purpose.excludeMarriedWomen && gender() == Gender.FEMALE;
        }

        /** Whether the search goes beyond the anchor household or region: always for
         * {@link Reach#WHOLE_SITE}, never for {@link Reach#HOUSEHOLD_ONLY}, and for
         * {@link Reach#HOUSEHOLD_FIRST} once a search pattern is given. */
        boolean reachesBeyondAnchor(String pattern) {
            switch (purpose.reach) {
                case WHOLE_SITE: return true;
                case HOUSEHOLD_ONLY: return false;
                // HOUSEHOLD_FIRST widens the search only when the pattern is non-blank, using the
                // same rule the query uses to build its name condition.
                default: return MigrationEligibility.matching(pattern) != null;
            }
        }
    }

    /** Ids of the members who are in an open union. */
    static long[] inOpenUnions(Box<Member> members) {
        BoxStore db = members.getStore();
        io.objectbox.Box<MaritalRelationship> unions = db.boxFor(MaritalRelationship.class);
        java.util.Set<String> married = new java.util.LinkedHashSet<>();
        // An open union is one whose end status is NOT_APPLICABLE; both partners are collected,
        // and the set removes duplicates.
        for (MaritalRelationship union : unions.query(
                MaritalRelationship_.endStatus.equal(MaritalEndStatus.NOT_APPLICABLE.code,
                        QueryBuilder.StringOrder.CASE_SENSITIVE)).build().find()) {
            if (union.memberA_code != null) married.add(union.memberA_code);
            if (union.memberB_code != null) married.add(union.memberB_code);
        }
        // Returns early because oneOf with no values is not needed when nobody is married.
        if (married.isEmpty()) return new long[0];
        return members.query(Member_.code.oneOf(married.toArray(new String[0]),
                QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findIds();
    }

    /** The members the predicate accepts, followed by the rest, each group in its original
     * order. */
    public static List<Member> anchorFirst(List<Member> matching, Predicate<Member> own) {
        java.util.List<Member> ordered = new java.util.ArrayList<>(matching.size());
        // The list is built in two passes over the input, so the predicate runs twice for each
        // member.
        for (Member member : matching) if (own.test(member)) ordered.add(member);
        for (Member member : matching) if (!own.test(member)) ordered.add(member);
        return ordered;
    }

    /**
     * The residency status a member is searched under.
     */
    public enum Status {

        /** Every status. */
        ALL,

        /** Residency ended by death. */
        DEAD,

        /** Residency ended by external outmigration. */
        OUTMIGRATED,

        /** Residency not ended. */
        RESIDENT;

        /** The stored value this status selects, when it selects one. */
        ResidencyEndType endType() {
            switch (this) {
                case RESIDENT:     return ResidencyEndType.NOT_APPLICABLE;
                case DEAD:         return ResidencyEndType.DEATH;
                case OUTMIGRATED:  return ResidencyEndType.EXTERNAL_OUTMIGRATION;
                default:           return null;
            }
        }
    }

    /**
     * Age is capped at MAX_AGE and floored at the criteria's minimum age; the result is ordered by
     * name and capped at LIMIT.
     */
    public static List<Member> find(Box<Member> members, Box<Household> households, Criteria criteria,
                                    String pattern, Status requested) {
        QueryCondition<Member> condition = Member_.age.greaterOrEqual(criteria.minimumAge)
                .and(Member_.age.lessOrEqual(MAX_AGE));

        Gender gender = criteria.gender();
        if (gender != null) {
            condition = condition.and(Member_.gender.equal(gender.code,
                    QueryBuilder.StringOrder.CASE_SENSITIVE));
        }

        // The requested status when the purpose allows it, otherwise the purpose's default.
        Status status = (requested != null && criteria.purpose.statuses.contains(requested))
                ? requested : criteria.purpose.status;

        // ALL has no end type, so no status condition is added.
        ResidencyEndType ended = status.endType();
        if (ended != null) {
            condition = condition.and(Member_.endType.equal(ended.code,
                    QueryBuilder.StringOrder.CASE_SENSITIVE));
        }

        // Each excluded code adds its own notEqual condition, so the query grows with the number
        // of exclusions.
        for (String code : criteria.excluded) {
            condition = condition.and(Member_.code.notEqual(code,
                    QueryBuilder.StringOrder.CASE_SENSITIVE));
        }

        // Members in an open union are excluded by id.
        if (criteria.excludesMarried()) {
            long[] married = inOpenUnions(members);
            if (married.length > 0) {
                // Exclusion is done by id because the union query returns member ids.
                condition = condition.and(Member_.id.notOneOf(married));
            }
        }

        QueryCondition<Member> matches = MigrationEligibility.matching(pattern);
        if (matches != null) {
            condition = condition.and(matches);
        }

        boolean beyond = criteria.reachesBeyondAnchor(pattern);

        // Without a household, a region narrows the search to the members of its households.
        AreaScope scope = (criteria.householdCode == null && criteria.regionCode != null)
                ? AreaScope.of(Collections.singletonList(criteria.regionCode), members.getStore())
                : null;
        if (!beyond && criteria.householdCode != null) {
            condition = condition.and(Member_.householdCode.equal(criteria.householdCode,
                    QueryBuilder.StringOrder.CASE_SENSITIVE));
        } else if (!beyond && scope == null) {
            // Returns nothing instead of running an unscoped search across the whole site.
            return new ArrayList<>();     // an anchored search with no household or region
        }

        QueryBuilder<Member> query = members.query(condition).order(Member_.name);
        if (!beyond && scope != null) {
            // The region is applied to the query builder after the condition, because it joins
            // through households.
            scope.restrictMembers(query, households);
        }
        List<Member> found = query.build().find(0, MigrationEligibility.LIMIT);

        if (!beyond) return found;
        if (criteria.householdCode != null) {
            // A search that reaches beyond the anchor still lists the anchor household's members
            // ahead of the rest of the capped result.
            return anchorFirst(found, m -> criteria.householdCode.equals(m.householdCode));
        }
        // A wider search of a region lists the region's own members first.
        return scope != null ? anchorFirst(found, scope.memberFilter(households)) : found;
    }
}
