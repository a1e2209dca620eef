package org.zendazo.hds.explorer.fragment.search;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;

/**
 * Builds the member list for a search, within the selected areas or across the whole site.
 */
public final class MemberSearch {

    private MemberSearch() {}

    /** The most members one query returns. */
    public static final int LIMIT = 20_000;

    /**
     * The members of the households in the selected areas that match {@code filters},
     * sorted by household then code. Empty when no areas are selected.
     */
    public static List<Member> find(Box<Member> memberBox, Box<Household> householdBox,
                                    Set<String> regionScope, MemberSearchFilters filters,
                                    String appModuleCode, AreaScope scope) {
        // An empty area set returns early as well, because oneOf on an empty array is not used
        // here.
        if (regionScope == null || regionScope.isEmpty()) return Collections.emptyList();
        String[] codes = householdBox.query(Household_.region.oneOf(
                        regionScope.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().property(Household_.code).findStrings();
        // No households in the areas: use a code no household carries, so nothing matches.
        String[] inScope = codes.length == 0 ? new String[]{NO_HOUSEHOLD} : codes;
        // Members are matched by household code only, so a household code that appears in several
        // areas pulls in members from all of them.
        return query(memberBox, householdBox, Member_.householdCode.oneOf(inScope, QueryBuilder.StringOrder.CASE_SENSITIVE),
                filters, appModuleCode, scope);
    }

    /**
     * Whether a whole-site search has nothing to run on: neither a text nor a household
     * filter is set.
     */
    public static boolean isWholeSiteIdle(MemberSearchFilters filters) {
        return filters.text().isEmpty() && filters.household().isEmpty();
    }

    /** Whole-site search — {@link #find} without the selected areas or an area restriction. */
    public static List<Member> findWholeSite(Box<Member> memberBox, Box<Household> householdBox,
                                             MemberSearchFilters filters, String appModuleCode) {
        if (isWholeSiteIdle(filters)) return Collections.emptyList();
        // A null condition and a null scope mean no area narrowing at all.
        return query(memberBox, householdBox, null, filters, appModuleCode, null);
    }

    /** The query shared by the area and whole-site searches. */
    private static List<Member> query(Box<Member> memberBox, Box<Household> householdBox,
                                      QueryCondition<Member> condition,
                                      MemberSearchFilters filters, String appModuleCode,
                                      AreaScope scope) {
        // The name must contain every word of the text, or the code must start with the text.
        String text = filters.text();
        if (!text.isEmpty()) {
            // The text was trimmed by setText, so the split yields no leading empty word; "ana
            // silva" gives ["ana", "silva"].
            String[] words = text.split("\\s+");
            QueryCondition<Member> name = null;
            for (String word : words) {
                QueryCondition<Member> part = Member_.name.contains(word, QueryBuilder.StringOrder.CASE_INSENSITIVE);
                name = name == null ? part : name.and(part);
            }
            // The name words are combined with AND, while the code prefix uses the whole text,
            // spaces included.
            condition = and(condition, name.or(Member_.code.startsWith(text, QueryBuilder.StringOrder.CASE_INSENSITIVE)));
        }
        String household = filters.household();
        if (!household.isEmpty()) {
            // The household code prefix, or text within the household name.
            condition = and(condition,
                    Member_.householdCode.startsWith(household, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .or(Member_.householdName.contains(household, QueryBuilder.StringOrder.CASE_INSENSITIVE)));
        }
        String gender = filters.genderCode();   // single-sex shortcut (null for both)
        if (gender != null) {
            condition = and(condition, Member_.gender.equal(gender, QueryBuilder.StringOrder.CASE_SENSITIVE));
        }
        Integer ageFrom = filters.queryMinAge();
        Integer ageTo = filters.queryMaxAge();
        // Bounds come from the covering range of the bands; a gap between bands is removed later
        // by matches.
        if (ageFrom != null) condition = and(condition, Member_.age.greaterOrEqual(ageFrom));
        if (ageTo != null) condition = and(condition, Member_.age.lessOrEqual(ageTo));
        String[] endTypes = filters.endTypeCodes();
        // If every status is unselected, no end-type condition applies and members of every status
        // match.
        if (endTypes.length > 0) condition = and(condition, Member_.endType.oneOf(endTypes, QueryBuilder.StringOrder.CASE_SENSITIVE));
        if (appModuleCode != null) condition = and(condition, Member_.modules.contains(appModuleCode, QueryBuilder.StringOrder.CASE_SENSITIVE));

        QueryBuilder<Member> qb = (condition == null ? memberBox.query() : memberBox.query(condition))
                .order(Member_.householdCode).order(Member_.code);
        // Apply the area restriction in the query, before the cap.
        if (scope != null) scope.restrictMembers(qb, householdBox);
        // At most LIMIT rows are read; the age filter below can return fewer, even when more
        // members would match in total.
        List<Member> rows = qb.build().find(0, LIMIT);
        List<Member> result = new ArrayList<>(rows.size());
        for (Member m : rows) {
            // The query only bounds the age range; the exact age-band check runs here.
            if (filters.matches(m)) result.add(m);
        }
        return result;
    }

    /**
     * A household code no household carries, so an empty area matches nothing.
     */
    private static final String NO_HOUSEHOLD = "\0";

    private static QueryCondition<Member> and(QueryCondition<Member> a, QueryCondition<Member> b) {
        return a == null ? b : a.and(b);
    }

    /**
     * The first module of {@code appModules}, or {@code null} when there are none.
     */
    public static String firstModule(Collection<String> appModules) {
        // With several modules, this depends on the collection's iteration order.
        return appModules == null || appModules.isEmpty() ? null : appModules.iterator().next();
    }
}
