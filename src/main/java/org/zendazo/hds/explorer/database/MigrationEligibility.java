package org.zendazo.hds.explorer.database;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.HeadRelationship_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Member searches for the migration screens, on ObjectBox.
 */
public final class MigrationEligibility {

    private MigrationEligibility() {}

    /**
     * Upper bound on a plausible age.
     */
    public static final int MAX_AGE = 120;

    /**
     * Current residents outside the given household (all current residents when it is null),
     * at least the given age and matching the pattern.
     */
    static List<Member> residentsElsewhere(Box<Member> members, String excludingHousehold,
                                           int minimumAge, String pattern) {
        QueryCondition<Member> condition = Member_.endType.equal(
                ResidencyEndType.NOT_APPLICABLE.code, QueryBuilder.StringOrder.CASE_SENSITIVE);

        if (excludingHousehold != null) {
            // Members whose household code is null are not matched by notEqual, under ObjectBox
            // null handling.
            condition = condition.and(Member_.householdCode.notEqual(excludingHousehold,
                    QueryBuilder.StringOrder.CASE_SENSITIVE));
        }
        return find(members, condition, minimumAge, pattern, LIMIT);
    }

    /**
     * Members whose residency ended by external outmigration, matching the pattern: those of
     * the given household first, then the others, up to {@link #LIMIT} in all.
     */
    public static List<Member> returningMembers(Box<Member> members,
                                                String householdCode, String pattern) {
        QueryCondition<Member> condition = Member_.endType.equal(
                ResidencyEndType.EXTERNAL_OUTMIGRATION.code, QueryBuilder.StringOrder.CASE_SENSITIVE);

        if (householdCode == null) {
            return find(members, condition, 0, pattern, LIMIT);
        }

        List<Member> mine = new ArrayList<>(
                find(members, condition.and(Member_.householdCode.equal(householdCode,
                        QueryBuilder.StringOrder.CASE_SENSITIVE)), 0, pattern, LIMIT));

        // When the household alone fills the limit, the other query is skipped so the total stays
        // within LIMIT.
        if (mine.size() >= LIMIT) return mine;

        List<Member> others = find(members,
                condition.and(Member_.householdCode.notEqual(householdCode,
                        QueryBuilder.StringOrder.CASE_SENSITIVE)),
                0, pattern, LIMIT - mine.size());
        mine.addAll(others);

        return mine;
    }

    /**
     * Maps each given member who currently heads a household to that household's code. Heads
     * who are the only current resident of the household they live in are left out.
     */
    public static Map<String, String> headsToChangeFirst(BoxStore db, Collection<Member> members) {
        Map<String, String> heads = new HashMap<>();
        Set<String> codes = new LinkedHashSet<>();
        if (members != null) {
            for (Member member : members) {
                if (member != null && member.code != null) codes.add(member.code);
            }
        }
        if (codes.isEmpty()) return heads;

        for (HeadRelationship head : db.boxFor(HeadRelationship.class).query(
                HeadRelationship_.memberCode.oneOf(codes.toArray(new String[0]),
                        QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(HeadRelationship_.relationshipType.equal(
                                HeadRelationshipType.HEAD_OF_HOUSEHOLD.code,
                                QueryBuilder.StringOrder.CASE_SENSITIVE))
                        .and(HeadRelationship_.endType.equal(
                                HeadRelationshipEndType.NOT_APPLICABLE.code,
                                QueryBuilder.StringOrder.CASE_SENSITIVE)))
                .build().find()) {
            // If a member heads more than one household, the last row read is the one kept.
            heads.put(head.memberCode, head.householdCode);
        }
        if (heads.isEmpty()) return heads;

        // The household each head currently resides in.
        Box<Residency> residencies = db.boxFor(Residency.class);
        Map<String, String> homeOf = new HashMap<>();
        // Looks up the household each head lives in, which may differ from the household they
        // head.
        for (Residency resident : residencies.query(
                Residency_.memberCode.oneOf(heads.keySet().toArray(new String[0]),
                        QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(Residency_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code,
                                QueryBuilder.StringOrder.CASE_SENSITIVE)))
                .build().find()) {
            homeOf.put(resident.memberCode, resident.householdCode);
        }
        // Current residents per distinct household, counted in one query.
        Map<String, Integer> residentsOf = new HashMap<>();
        Set<String> housesToWeigh = new LinkedHashSet<>();
        for (String home : homeOf.values()) {
            if (home != null) housesToWeigh.add(home);
        }
        if (!housesToWeigh.isEmpty()) {
            for (Residency resident : residencies.query(
                    Residency_.householdCode.oneOf(housesToWeigh.toArray(new String[0]),
                            QueryBuilder.StringOrder.CASE_SENSITIVE)
                            .and(Residency_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code,
                                    QueryBuilder.StringOrder.CASE_SENSITIVE)))
                    .build().find()) {
                // Counts current residents per household in one query. For example, three open
                // residencies give a count of 3.
                residentsOf.merge(resident.householdCode, 1, Integer::sum);
            }
        }
        for (Map.Entry<String, String> entry : homeOf.entrySet()) {
            Integer residents = entry.getValue() == null ? null : residentsOf.get(entry.getValue());
            // A head who is the only resident of their home is dropped; heads with no current
            // residency stay in the map.
            if (residents != null && residents == 1) heads.remove(entry.getKey());
        }
        return heads;
    }

    /**
     * Current residents of other households (all current residents when no household is given)
     * matching the pattern.
     */
    public static List<Member> internalInMigrants(Box<Member> members, String excludingHousehold, String pattern) {
        return residentsElsewhere(members, excludingHousehold, 0, pattern);
    }

    /** Bounds every list at a plausible number of rows rather than an absurd one. */
    public static final int LIMIT = 20000;

    private static List<Member> find(Box<Member> members, QueryCondition<Member> condition,
                                     int minimumAge, String pattern, int limit) {
        // A negative minimum age is raised to 0.
        condition = condition.and(Member_.age.greaterOrEqual(Math.max(0, minimumAge)))
                .and(Member_.age.lessOrEqual(MAX_AGE));

        QueryCondition<Member> name = matching(pattern);
        if (name != null) {
            condition = condition.and(name);
        }

        return members.query(condition)
                .order(Member_.name)
                .build()
                .find(0, limit);
    }

    /**
     * The search condition for a pattern: every whitespace-separated word contained in the
     * name, or the code starting with the whole pattern, ignoring case. Null for a blank
     * pattern.
     */
    static QueryCondition<Member> matching(String pattern) {
        String soFar = pattern == null ? "" : pattern.trim();
        if (soFar.isEmpty()) return null;

        QueryCondition<Member> by = null;
        // Every word must appear in the name, in any order. For example, "ana mar" matches
        // "Mariana".
        for (String word : soFar.split("\\s+")) {
            QueryCondition<Member> part = Member_.name.contains(word,
                    QueryBuilder.StringOrder.CASE_INSENSITIVE);
            by = by == null ? part : by.and(part);
        }
        // The code alternative uses the whole trimmed pattern, spaces included, and is ORed with
        // all the name words together.
        return by.or(Member_.code.startsWith(soFar, QueryBuilder.StringOrder.CASE_INSENSITIVE));
    }
}
