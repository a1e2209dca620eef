package org.zendazo.hds.explorer.fragment.search;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Region;

/**
 * Builds the household list for a search.
 * <p>
 * Modes, selected by the search text:
 * <ul>
 *   <li>{@code #} or {@code #new} → the recently created households;</li>
 *   <li>empty / 1-2 characters → every household in the chosen areas;</li>
 *   <li>3 or more characters → a typed lookup through {@link Queries#searchHouseholds}.</li>
 * </ul>
 */
public final class HouseholdSearch {

    private HouseholdSearch() {}

    /**
     * Typing this shows the recently created households.
     */
    private static final String NEW_TAG = "#new";

    /**
     * {@code true} once the search text is long enough to run a typed lookup — more than
     * 2 characters, trimmed — or when it starts with a {@code #} shortcut tag.
     */
    public static boolean isTypedSearch(String searchText) {
        if (searchText == null) return false;
        String trimmed = searchText.trim();
        // Examples: "ab" gives false, " abc " gives true, and "#" gives true because of the
        // shortcut prefix.
        return trimmed.length() > 2 || trimmed.startsWith("#");
    }

    /**
     * {@code true} when there is nothing to show: no areas are selected and the text
     * is too short for a typed lookup.
     */
    public static boolean isIdle(Set<String> regionScope, String searchText) {
        // An empty but non-null area set does not count as idle, so find still runs a region query
        // that matches nothing.
        return regionScope == null && !isTypedSearch(searchText);
    }

    /**
     * The households shown for the current state, ordered by code.
     *
     * @param regionScope the selected areas, or {@code null} when none are selected
     * @param searchText  the search-box text (may be empty)
     * @param modules     the module codes a household must carry one of
     * @param scope       area restriction applied to every household
     */
    public static List<Household> find(Box<Household> householdBox, Set<String> regionScope,
                                       String searchText, Collection<String> modules,
                                       AreaScope scope) {
        if (isIdle(regionScope, searchText)) {
            return Collections.emptyList();
        }
        // Null text is read as empty, so the tag checks below never dereference null and a null
        // search with areas selected falls through to the short-filter branch.
        String q = searchText == null ? "" : searchText.trim();

        // "#" and "#new" list the recently created households.
        List<Household> fromDb;
        // The tag match ignores case, so "#NEW" works too; any other text starting with "#" is
        // still a typed search and goes to Queries.searchHouseholds.
        if (q.equalsIgnoreCase("#") || q.equalsIgnoreCase(NEW_TAG)) {
            fromDb = householdBox.query(Household_.recentlyCreated.equal(true))
                    .order(Household_.code).filter(h -> StringUtil.containsAny(h.modules, modules)
                            && scope.allows(h)).build().find();
        } else if (isTypedSearch(q)) {
            // A typed lookup is not limited to the selected areas here; when areas are selected,
            // the loop below narrows the result to them.
            fromDb = Queries.searchHouseholds(householdBox, q, true, modules, scope);
        } else {
            // Short filter: every household in the selected areas, by code.
            fromDb = householdBox.query(Household_.region.oneOf(
                            regionScope.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                    .order(Household_.code)
                    .filter(h -> StringUtil.containsAny(h.modules, modules)
                            && scope.allows(h))
                    .build().find();
        }

        // No areas selected: the results are not narrowed further.
        if (regionScope == null) return fromDb;

        // Keep only the households under the selected areas.
        List<Household> filtered = new ArrayList<>();
        // The short-filter branch already queried by region, so for it this pass keeps every row;
        // it matters for the tag and typed branches.
        for (Household h : fromDb) {
            // A household with no region is dropped whenever areas are selected, even if the query
            // returned it.
            if (h.region != null && regionScope.contains(h.region)) filtered.add(h);
        }
        return filtered;
    }

    /**
     * The households a whole-site search shows for {@code searchText}: a typed query
     * (3+ chars, or a {@code #} shortcut) across the entire site, with no area selection.
     * Empty until a typed query is present.
     */
    public static List<Household> findWholeSite(Box<Household> householdBox, String searchText,
                                                Collection<String> modules) {
        if (!isTypedSearch(searchText)) return Collections.emptyList();
        // No selected areas and an unrestricted scope.
        return find(householdBox, null, searchText, modules, AreaScope.of(Collections.emptyList()));
    }

    /**
     * The position of the household with {@code code} in {@code list}, or {@code -1} if it
     * isn't there.
     */
    public static int indexOf(List<Household> list, String code) {
        if (list == null || code == null) return -1;
        // Linear scan; the first match wins if codes repeat.
        for (int i = 0; i < list.size(); i++) {
            if (code.equals(list.get(i).code)) return i;
        }
        return -1;
    }

    /**
     * Whether registering a household is permitted here: an area is selected and its level
     * holds households.
     */
    public static boolean canAddHousehold(AreaLevels levels, Region selectedArea) {
        return selectedArea != null && levels.holdsHouseholds(selectedArea);
    }

    /** Whether adding an area is permitted here: an area is selected, highlight mode is off, the area is at the lowest parent level, and the scope is not restricted. */
    public static boolean canAddArea(AreaLevels levels, Region selectedArea, AreaScope scope, boolean highlightMode) {
        return selectedArea != null && !highlightMode
                && levels.isLowestParent(selectedArea)
                && !scope.isRestricted();
    }

}
