/*
 * Saves and restores a household's region, location and eight hierarchy codes around a relocation.
 * `previous` snapshots the current values into a string map, with nulls stored as empty strings.
 * `apply` writes the chosen location's code and region, and takes the hierarchies from a
 * RegionHierarchy. `restore` writes a snapshot back and turns empty strings into null. Both
 * `isPrevious` and `restore` recognise a snapshot only by its region key.
 */
package org.zendazo.hds.explorer.main.hdsforms.relocation;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Region;

/**
 * The known previous location of a household and the change where it takes the new one.
 */
public final class HouseholdMove {

    private static final String REGION = "region";
    private static final String LOCATION = "location";

    private HouseholdMove() {
    }

    /** The household’s current region, location and hierarchies, keyed so they can be restored. */
    public static Map<String, String> previous(Household household) {
        Map<String, String> previous = new HashMap<>();
        previous.put(REGION, text(household.region));
        previous.put(LOCATION, text(household.location));
        String[] hierarchies = hierarchiesOf(household);
        for (int i = 0; i < hierarchies.length; i++) {
            // The i-th key of Region.ALL_HIERARCHIES names hierarchy i+1, and `restore` reads the
            // value back with the same key.
            previous.put(Region.ALL_HIERARCHIES.get(i), text(hierarchies[i]));
        }
        return previous;
    }

    /** Carry the household to the chosen location and the matching region and hierarchies. */
    public static void apply(Household household, Location location, RegionHierarchy region) {
        if (region == null) {
            // A missing hierarchy is replaced by RegionHierarchy.empty(), so the loop below can
            // still call getCode.
            region = RegionHierarchy.empty();
        }
        String[] hierarchies = new String[8];
        for (int i = 0; i < hierarchies.length; i++) {
            hierarchies[i] = blankToNull(region.getCode(Region.ALL_HIERARCHIES.get(i)));
        }
        household.location = location.code;
        // The region comes from the location, not from the RegionHierarchy argument.
        household.region = location.region;
        setHierarchies(household, hierarchies);
    }

    /** Whether the map holds a previous location saved by {@link #previous}. */
    public static boolean isPrevious(Map<String, String> previous) {
        return previous != null && previous.containsKey(REGION);
    }

    /** Put the household back where {@link #previous} found it. */
    public static void restore(Household household, Map<String, String> previous) {
        // A map without the region key is not a snapshot, so the household is left untouched.
        if (previous == null || !previous.containsKey(REGION)) {
            return;
        }
        String[] hierarchies = new String[8];
        for (int i = 0; i < hierarchies.length; i++) {
            hierarchies[i] = blankToNull(previous.get(Region.ALL_HIERARCHIES.get(i)));
        }
        // An empty string saved by text becomes null again, so a null field survives a round trip;
        // an originally empty field also comes back as null.
        household.region = blankToNull(previous.get(REGION));
        household.location = blankToNull(previous.get(LOCATION));
        setHierarchies(household, hierarchies);
    }

    private static String[] hierarchiesOf(Household household) {
        return new String[]{household.hierarchy1, household.hierarchy2, household.hierarchy3,
                household.hierarchy4, household.hierarchy5, household.hierarchy6, household.hierarchy7,
                household.hierarchy8};
    }

    /**
     * h[0] goes to hierarchy1 through h[7] to hierarchy8, the same order hierarchiesOf reads them
     * in.
     */
    private static void setHierarchies(Household household, String[] h) {
        household.hierarchy1 = h[0];
        household.hierarchy2 = h[1];
        household.hierarchy3 = h[2];
        household.hierarchy4 = h[3];
        household.hierarchy5 = h[4];
        household.hierarchy6 = h[5];
        household.hierarchy7 = h[6];
        household.hierarchy8 = h[7];
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String blankToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
