package org.zendazo.hds.explorer.fragment.search;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;

/**
 * Builds the location list for a search, the twin of {@link HouseholdSearch}: {@code #} lists
 * the locations created on this tablet, 3 or more characters look up codes and names, and
 * anything shorter lists every location in the chosen areas.
 */
public final class LocationSearch {

    private LocationSearch() {}

    /** The locations a search found, ordered by code. */
    public static final class Found {
        public final List<Location> locations;

        Found(List<Location> locations) {
            this.locations = locations;
        }
    }

    /** Whether the text runs a typed lookup: more than 2 characters, trimmed, or a {@code #} tag. */
    public static boolean isTypedSearch(String searchText) {
        return HouseholdSearch.isTypedSearch(searchText);
    }

    /** Whether there is nothing to show: no areas chosen and no typed lookup. */
    public static boolean isIdle(Set<String> areaCodes, String searchText) {
        return areaCodes == null && !isTypedSearch(searchText);
    }

    /**
     * The locations for the current state, in the chosen areas ({@code null} for none) and the
     * user's scope.
     */
    public static Found find(BoxStore store, Set<String> areaCodes, String searchText, AreaScope scope) {
        if (isIdle(areaCodes, searchText)) return new Found(Collections.emptyList());
        Box<Location> box = store.boxFor(Location.class);
        // Null text is treated as empty, so it lists the chosen areas.
        String q = searchText == null ? "" : searchText.trim();
        QueryBuilder<Location> query;
        // The tag is tested first because isTypedSearch also accepts it. Otherwise "#" would be
        // looked up as a code or a name.
        if (q.startsWith("#")) {
            query = box.query(Location_.recentlyCreated.equal(true));
        } else if (isTypedSearch(q)) {
            query = box.query(Location_.code.startsWith(q, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .or(Location_.name.contains(q, QueryBuilder.StringOrder.CASE_INSENSITIVE)));
        } else {
            // areaCodes is non-null here: when it is null and the text is not typed, isIdle has
            // already returned.
            query = box.query(Location_.region.oneOf(areaCodes.toArray(new String[0]),
                    QueryBuilder.StringOrder.CASE_SENSITIVE));
        }
        List<Location> found = new ArrayList<>();
        // Sorted by code before filtering, so the filtered list keeps code order.
        for (Location location : query.order(Location_.code).build().find()) {
            // Typed and tag lookups run site-wide; the chosen areas narrow them here.
            if (!scope.allows(location)) continue;
            // When areas are chosen, a location with no region is left out.
            if (areaCodes == null || (location.region != null && areaCodes.contains(location.region))) {
                found.add(location);
            }
        }
        return new Found(found);
    }
}
