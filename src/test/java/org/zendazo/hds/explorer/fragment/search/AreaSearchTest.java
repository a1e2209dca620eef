/*
 * Seeds the shared ObjectBox store with two level names, a region tree of one district RG over
 * villages RG01 and RG02, three households and two locations, before each test. It then checks how
 * AreaLevels builds and narrows a chain of chosen regions, and how HouseholdSearch and
 * LocationSearch limit results to a set of region codes. All three tests read the same records
 * through ObjectBoxDatabase.get().
 */
package org.zendazo.hds.explorer.fragment.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.objectbox.BoxStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.User;

/**
 * Picking an area on the levels, and the household and location searches within it.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaSearchTest {

    /**
     * Module set given to the user and passed to the household searches; it matches the "DSS" tag
     * the helpers put on every region and household.
     */
    private final Set<String> dss = Collections.singleton("DSS");
    private BoxStore store;
    private User user;

    @Before
    public void fill() {
        store = ObjectBoxDatabase.get();
        // Regions name their level by these keys, so "hierarchy2" becomes level index 1, which the
        // first test reads as "Village".
        store.boxFor(ApplicationParam.class).put(Arrays.asList(new ApplicationParam("hierarchy1", "string", "District"),
                new ApplicationParam("hierarchy2", "string", "Village")));
        // RG is the only region with a null parent, which makes it the sole district; RG01 and
        // RG02 hang under it.
        store.boxFor(Region.class).put(Arrays.asList(region("RG", "hierarchy1", null), region("RG01", "hierarchy2", "RG"),
                region("RG02", "hierarchy2", "RG")));
        // Two households are named Banda in different villages, so a name search shows whether it
        // stays inside the chosen area.
        store.boxFor(Household.class).put(Arrays.asList(household("RG01-001-001", "Banda", "RG01"),
                household("RG01-002-001", "Phiri", "RG01"), household("RG02-001-001", "Banda", "RG02")));
        store.boxFor(Location.class).put(Arrays.asList(location("RG01-001", "Plot 1", "RG01"), location("RG02-001", "Plot 9", "RG02")));
        user = new User();
        // The user gets a mutable copy, because dss is an immutable singleton.
        user.selectedModules = new HashSet<>(dss);
    }

    @Test
    public void pickingAnAreaGoesDownTheLevels() {
        AreaLevels levels = AreaLevels.load(user);
        assertEquals("Village", levels.get(1).name);
        // One district: it is picked for the user, the village is theirs to choose.
        List<Region> chain = levels.startChain();
        assertEquals(1, chain.size());
        assertEquals(2, levels.choices(chain, 1).size());
        chain = levels.choose(chain, 1, levels.choices(chain, 1).get(1));
        Region village = chain.get(1);
        assertEquals("RG02", village.code);
        // Only the lowest level holds households; the district at chain index 0 does not.
        assertTrue(levels.holdsHouseholds(village) && levels.isWorkingArea(village));
        assertFalse(levels.holdsHouseholds(chain.get(0)));
        // codesWithin includes the region's own code as well as those of its children.
        assertEquals(new HashSet<>(Arrays.asList("RG", "RG01", "RG02")), levels.codesWithin(chain.get(0)));
        assertEquals("RG02", levels.restore(village, chain).code);
    }

    @Test
    public void householdsAreFoundByNameAndByCodeInTheArea() {
        AreaScope everywhere = AreaScope.of(Collections.emptyList());
        // Lower-case "band" matches "Banda" in RG01 only; the RG02 household of the same name is
        // outside the given codes.
        List<Household> byName = HouseholdSearch.find(store.boxFor(Household.class),
                Collections.singleton("RG01"), "band", dss, everywhere);
        assertEquals(1, byName.size());
        assertEquals("RG01-001-001", byName.get(0).code);
        // A whole-site search takes no region set and matches a lower-case code prefix.
        List<Household> byCode = HouseholdSearch.findWholeSite(store.boxFor(Household.class), "rg01-002", dss);
        assertEquals("Phiri", byCode.get(0).name);
        // With no region set, a two-letter name search returns nothing.
        assertTrue(HouseholdSearch.find(store.boxFor(Household.class), null, "ba", dss, everywhere).isEmpty());
    }

    @Test
    public void locationsAreListedPerAreaAndTypedSearchesStayInIt() {
        AreaScope everywhere = AreaScope.of(Collections.emptyList());
        // Empty text with an area lists that area's one location.
        assertEquals(1, LocationSearch.find(store, Collections.singleton("RG02"), "", everywhere).locations.size());
        assertEquals("RG01-001", LocationSearch.find(store, Collections.singleton("RG01"), "plot", everywhere)
                .locations.get(0).code);
        // A typed search with a null region set reaches both locations, one in each village.
        assertEquals(2, LocationSearch.find(store, null, "plot", everywhere).locations.size());
        // Two letters and no area leave the location search idle.
        assertTrue(LocationSearch.isIdle(null, "pl"));
        assertNull(AreaLevels.load(user).codesWithin(null));
    }

    /**
     * Each region's name equals its code, and it gets its own mutable module set.
     */
    private static Region region(String code, String level, String parent) {
        Region region = new Region();
        region.code = code;
        region.name = code;
        region.level = level;
        region.parent = parent;
        region.modules = new HashSet<>(Collections.singleton("DSS"));
        return region;
    }

    private static Household household(String code, String name, String region) {
        Household household = new Household();
        household.code = code;
        household.name = name;
        household.region = region;
        household.modules = new HashSet<>(Collections.singleton("DSS"));
        return household;
    }

    /**
     * Locations get no module set, unlike regions and households.
     */
    private static Location location(String code, String name, String region) {
        Location location = new Location();
        location.code = code;
        location.name = name;
        location.region = region;
        return location;
    }
}
