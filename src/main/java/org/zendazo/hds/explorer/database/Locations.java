package org.zendazo.hds.explorer.database;

import io.objectbox.BoxStore;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;

/**
 * Location lookups on ObjectBox. A household refers to its location by the location's code;
 * the methods here resolve those codes, in bulk where a whole page is asked for.
 */
public final class Locations {

    private final BoxStore store;

    public Locations(BoxStore store) {
        this.store = store;
    }

    public static Locations get() {
        return new Locations(ObjectBoxDatabase.get());
    }

    /** The location with the given code, or null when there is none. */
    public Location byCode(String code) {
        // An empty code is treated like a missing one, so a household with a blank location never
        // runs a query.
        if (code == null || code.isEmpty()) return null;

        // Codes are compared case-sensitively, so "L1" and "l1" are different locations; findFirst
        // returns one match even if a code is stored twice.
        return store.boxFor(Location.class)
                .query(Location_.code.equal(code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build()
                .findFirst();
    }

    /** The location a household lives at, or null. */
    public Location of(Household household) {
        if (household == null) return null;

        return byCode(household.location);
    }

    /** Where a member's current household is, or null. */
    public Location of(Member member) {
        if (member == null || member.householdCode == null || member.householdCode.isEmpty()) {
            return null;
        }

        // A member whose household code matches no household passes null on, which the overload
        // turns into a null result.
        return of(store.boxFor(Household.class)
                .query(Household_.code.equal(member.householdCode, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build()
                .findFirst());
    }

    /**
     * Resolve the members' households to their locations in two queries, keyed by household
     * code. Households without a location, or whose location is not found, have no entry.
     */
    public Map<String, Location> ofHouseholdsOf(Collection<Member> members) {
        Map<String, Location> resolved = new HashMap<>();
        if (members == null || members.isEmpty()) return resolved;

        // A set removes duplicates, so ten members of one household put a single code into the
        // query.
        Set<String> householdCodes = new HashSet<>();
        for (Member member : members) {
            if (member != null && member.householdCode != null && !member.householdCode.isEmpty()) {
                householdCodes.add(member.householdCode);
            }
        }
        if (householdCodes.isEmpty()) return resolved;

        Map<String, String> locationCodeOfHousehold = new HashMap<>();
        Query<Household> households = store.boxFor(Household.class)
                .query(Household_.code.oneOf(householdCodes.toArray(new String[0]),
                        QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build();
        for (Household household : households.find()) {
            if (household.location != null && !household.location.isEmpty()) {
                // If two households shared a code the later one read would win; blank location
                // codes are skipped so they never reach the second query.
                locationCodeOfHousehold.put(household.code, household.location);
            }
        }
        // Stops before the second query when no household has a usable location.
        if (locationCodeOfHousehold.isEmpty()) return resolved;

        Map<String, Location> locationOfCode = new HashMap<>();
        Query<Location> locations = store.boxFor(Location.class)
                .query(Location_.code.oneOf(
                        new HashSet<>(locationCodeOfHousehold.values()).toArray(new String[0]),
                        QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build();
        for (Location location : locations.find()) {
            locationOfCode.put(location.code, location);
        }

        // Joins the two results in memory: household code to location code, then location code to
        // location.
        for (Map.Entry<String, String> entry : locationCodeOfHousehold.entrySet()) {
            Location location = locationOfCode.get(entry.getValue());
            if (location != null) {
                resolved.put(entry.getKey(), location);
            }
        }
        return resolved;
    }

    /** Locations in a region, ordered by code. */
    public List<Location> in(Region region) {
        // A region with a null code yields an empty, modifiable list rather than a query on null.
        if (region == null || region.code == null) return new ArrayList<>();

        return store.boxFor(Location.class)
                .query(Location_.region.equal(region.code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .order(Location_.code)
                .build()
                .find();
    }

    /** Locations inside any of the given areas. WHERE region IN. */
    public List<Location> inAreas(Collection<String> areaCodes) {
        // An empty list of areas returns no locations; it does not mean every area.
        if (areaCodes == null || areaCodes.isEmpty()) return new ArrayList<>();

        return store.boxFor(Location.class)
                .query(Location_.region.oneOf(areaCodes.toArray(new String[0]),
                        QueryBuilder.StringOrder.CASE_SENSITIVE))
                .order(Location_.code)
                .build()
                .find();
    }

    /** Households at a location, ended ones included, ordered by code. */
    public List<Household> householdsIn(Location location) {
        if (location == null || location.code == null) return new ArrayList<>();

        return store.boxFor(Household.class)
                .query(Household_.location.equal(location.code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .order(Household_.code)
                .build()
                .find();
    }

    /** True when no current household lives at the location; false for a missing location. */
    public boolean isEmpty(Location location) {
        // A missing location counts as not empty, so callers never treat an unknown location as
        // vacant.
        if (location == null || location.code == null) return false;

        // A household counts as current only while its end date is null.
        return store.boxFor(Household.class)
                .query(Household_.location.equal(location.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(Household_.endDate.isNull()))
                .build()
                .count() == 0;
    }

    /** Whether every household in the collection has ended; true for none. */
    public static boolean noneLivedIn(Collection<Household> currentHouseholds) {
        // A null collection counts as none lived in; a null element inside it would throw.
        if (currentHouseholds == null) return true;
        for (Household household : currentHouseholds) {
            if (!household.hasEnded()) return false;
        }
        return true;
    }

    /**
     * How many current households each location has, as one query rather than a count per
     * location. Locations without current households have no entry.
     */
    public Map<String, Integer> householdCounts(Collection<Location> locations) {
        Map<String, Integer> counts = new HashMap<>();
        if (locations == null || locations.isEmpty()) return counts;

        Set<String> codes = new HashSet<>();
        for (Location location : locations) {
            // Locations with a null code are skipped, but a null location in the collection would
            // throw.
            if (location.code != null) codes.add(location.code);
        }

        // Only the location column is fetched, one string per current household, and the strings
        // are tallied here. For example, [A, B, A] gives A=2 and B=1.
        for (String at : store.boxFor(Household.class)
                .query(Household_.location.oneOf(codes.toArray(new String[0]),
                                QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(Household_.endDate.isNull()))
                .build()
                .property(Household_.location)
                .findStrings()) {
            counts.merge(at, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * The households whose location has coordinates, with those locations, in the order the
     * households came in.
     */
    public Map<Household, Location> positioned(Collection<Household> households) {
        // Every location that has a point, by code.
        Map<String, Location> located = new HashMap<>();
        // The query keeps only locations with both coordinates; hasPoint then applies whatever
        // further check the model makes.
        for (Location location : store.boxFor(Location.class)
                .query(Location_.gpsLatitude.notNull().and(Location_.gpsLongitude.notNull()))
                .build()
                .find()) {
            if (location.hasPoint()) {
                located.put(location.code, location);
            }
        }

        // LinkedHashMap keeps the households' order.
        Map<Household, Location> positioned = new LinkedHashMap<>();
        // A null collection throws here; households at an unknown or unpositioned location are
        // left out of the map.
        for (Household household : households) {
            Location location = household.location == null ? null : located.get(household.location);
            if (location != null) {
                positioned.put(household, location);
            }
        }
        return positioned;
    }

}
