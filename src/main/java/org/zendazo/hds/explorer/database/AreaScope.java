package org.zendazo.hds.explorer.database;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.User;

/**
 * Decides how much of the site a user may reach, from the user's assigned areas.
 * Assignment is by region code; what they may see flows downward through the
 * region hierarchy.
 *
 * <ul>
 *   <li>No assignment (null/empty) — unrestricted.</li>
 *   <li>Assigned areas are region codes; every region below one is covered too.</li>
 * </ul>
 *
 * Households and locations are judged by their own region. Members have no region
 * of their own, so they are judged by the region of their household
 * (Member.householdCode → Household.region).
 */
public final class AreaScope {

    /**
     * A code no household is expected to carry, used so an empty IN list still matches nothing
     * rather than being skipped.
     */
    private static final String NO_HOUSEHOLD = "\0";

    private final Set<String> assigned;   // region codes as assigned
    private final Set<String> covered;    // assigned + every descendant

    private AreaScope(Set<String> assigned, Set<String> covered) {
        this.assigned = assigned;
        this.covered = covered;
    }

    /** Unrestricted — matches everything. */
    private static final AreaScope EVERYWHERE = new AreaScope(Collections.emptySet(), Collections.emptySet());

    public static AreaScope of(User user) {
        return user == null ? EVERYWHERE : of(user.getAssignedAreas(), ObjectBoxDatabase.get());
    }

    public static AreaScope of(Collection<String> assignedAreas) {
        return of(assignedAreas, null);
    }

    public static AreaScope of(Collection<String> assignedAreas, BoxStore store) {
        Set<String> assigned = new HashSet<>();
        if (assignedAreas != null) {
            for (String code : assignedAreas) {
                if (code != null && !code.trim().isEmpty()) assigned.add(code.trim());
            }
        }
        // A list of only nulls or blanks counts as no assignment, so it gives the unrestricted
        // scope.
        if (assigned.isEmpty()) return EVERYWHERE;

        // Without a store (the single-argument overload) nothing below the assigned codes is
        // covered, only the codes themselves.
        Set<String> covered = new HashSet<>(assigned);
        if (store != null) {
            Box<Region> regions = store.boxFor(Region.class);
            // walk downward: every region whose parent is already covered
            Set<String> frontier = assigned;
            while (!frontier.isEmpty()) {
                Set<String> next = new HashSet<>();
                // Each pass fetches the children of the previous frontier in one query; a
                // three-level tree under an assigned district takes three passes plus one that
                // finds nothing.
                for (String child : regions.query(Region_.parent.oneOf(
                        frontier.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                        .build().property(Region_.code).findStrings()) {
                    // Only codes not yet covered go on to the next frontier, which ends the walk
                    // even when parent links form a cycle.
                    if (child != null && covered.add(child)) next.add(child);
                }
                frontier = next;
            }
        }
        // Codes are stored trimmed, so lookups compare against trimmed values and
        // case-sensitively.
        return new AreaScope(
                Collections.unmodifiableSet(assigned),
                Collections.unmodifiableSet(covered));
    }

    /** True when the user actually has an assignment. */
    public boolean isRestricted() {
        return !assigned.isEmpty();
    }

    /** Whether this user may work on the household, judged by its region. */
    public boolean allows(Household household) {
        if (!isRestricted()) return true;
        // A household with a null region is never allowed once the scope is restricted.
        return household != null && covered.contains(household.region);
    }

    /** Whether this user may work on the location, judged by its region. */
    public boolean allows(Location location) {
        if (!isRestricted()) return true;
        return location != null && covered.contains(location.region);
    }

    /**
     * For the site tree: which regions the user may see. Every assigned region and
     * its ancestors are shown (the tree must reach it), as is every region below an
     * assigned one.
     */
    public Predicate<Region> areaFilter(Collection<Region> allRegions) {
        if (!isRestricted()) return region -> true;

        Map<String, Region> byCode = new HashMap<>();
        for (Region region : allRegions) byCode.put(region.code, region);

        Set<String> visible = new HashSet<>();
        // every assigned region and its ancestors
        for (String code : assigned) {
            Region current = byCode.get(code);
            // The add check stops the climb at a region already visited, so a parent cycle cannot
            // loop forever.
            while (current != null && visible.add(current.code)) {
                current = current.parent == null ? null : byCode.get(current.parent);
            }
        }
        // descendants of assigned regions, at any depth
        for (Region region : allRegions) {
            // Regions with a null code are skipped; the returned filter also rejects a null
            // region.
            if (region.code != null && isBelowAssigned(region, byCode)) visible.add(region.code);
        }
        return region -> region != null && visible.contains(region.code);
    }

    private boolean isBelowAssigned(Region region, Map<String, Region> byCode) {
        Set<String> seen = new HashSet<>();
        Region current = region.parent == null ? null : byCode.get(region.parent);
        // The seen set guards against parent cycles; the region itself is not tested, only its
        // ancestors.
        while (current != null && seen.add(current.code)) {
            if (assigned.contains(current.code)) return true;
            current = current.parent == null ? null : byCode.get(current.parent);
        }
        return false;
    }

    /**
     * Add the scope to a Member query. Members have no region of their own, so
     * they are restricted by the codes of the households in the covered areas.
     */
    public void restrictMembers(QueryBuilder<Member> builder, Box<Household> householdBox) {
        if (!isRestricted()) return;
        // The household codes are read once when this is called; households added later are not in
        // the restriction.
        builder.in(Member_.householdCode, householdCodes(householdBox), QueryBuilder.StringOrder.CASE_SENSITIVE);
    }

    /**
     * For in-memory member lists: the same restriction as {@link #restrictMembers}.
     */
    public Predicate<Member> memberFilter(Box<Household> householdBox) {
        if (!isRestricted()) return member -> true;
        // Like restrictMembers, the codes are captured when the filter is built, not on each test.
        Set<String> codes = new HashSet<>(Arrays.asList(householdCodes(householdBox)));
        return member -> member != null && codes.contains(member.householdCode);
    }

    private String[] householdCodes(Box<Household> householdBox) {
        // codes of all households in the covered areas
        String[] codes = householdBox.query(Household_.region.oneOf(
                        covered.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().property(Household_.code).findStrings();
        // with no households, a code no household has keeps the restriction matching nothing
        return codes.length == 0 ? new String[]{NO_HOUSEHOLD} : codes;
    }
}
