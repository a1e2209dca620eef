package org.zendazo.hds.explorer.main.details;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.model.Region;

/**
 * Counts households per hierarchy level.
 *
 * Every household's region is resolved to its nearest ancestor that is one of the levels being
 * counted, so a household contributes to at most one of them.
 */
public final class AreaHouseholdCounts {

    private AreaHouseholdCounts() {
    }

    /**
     * @param regions    all regions of the hierarchy (used to walk parent links)
     * @param levelCodes the households' region codes to count
     * @param levels     the region codes being summed
     * @return each counted level's total; every level present starts at 0
     */
    public static Map<String, Integer> count(Collection<Region> regions,
                                             Iterable<String> levelCodes,
                                             Collection<String> levels) {
        // Insertion order of the levels is kept, so callers can list the totals in the order the
        // levels were given.
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (levels == null) {
            return counts;
        }
        for (String level : levels) {
            // Null levels are skipped; a level given twice is counted once, since its key is only
            // reset to 0.
            if (level != null) {
                counts.put(level, 0);
            }
        }
        if (counts.isEmpty() || levelCodes == null) {
            return counts;
        }

        // Maps each region code to its parent code; a later region with the same code replaces the
        // earlier one.
        Map<String, String> parents = new HashMap<>();
        if (regions != null) {
            for (Region region : regions) {
                if (region != null && region.code != null) {
                    parents.put(region.code, region.parent);
                }
            }
        }

        // caches each region's resolved level
        Map<String, String> resolved = new HashMap<>();
        for (String householdRegion : levelCodes) {
            if (householdRegion == null) {
                continue;
            }
            // Caches misses as null too, so a region under no counted level is walked only once.
            String level = resolved.containsKey(householdRegion)
                    ? resolved.get(householdRegion)
                    : findAncestorIn(householdRegion, parents, counts.keySet());
            resolved.put(householdRegion, level);
            if (level != null) {
                // The level is always a key of counts, so the get never returns null here.
                counts.put(level, counts.get(level) + 1);
            }
        }
        return counts;
    }

    /** Walks up from the household's region to the first counted level above it. */
    private static String findAncestorIn(String regionCode,
                                         Map<String, String> parents,
                                         Set<String> levels) {
        // A code seen twice means a cycle; visited.add returns false and the walk ends with null.
        Set<String> visited = new HashSet<>();
        String current = regionCode;
        // stops on cycles in the parent links and on missing parents
        while (current != null && !current.isEmpty() && visited.add(current)) {
            // The household's own region counts when it is itself a level, so the nearest level
            // wins over any ancestor.
            if (levels.contains(current)) {
                return current;
            }
            // A region missing from the hierarchy gives null and ends the walk.
            current = parents.get(current);
        }
        return null;
    }
}
