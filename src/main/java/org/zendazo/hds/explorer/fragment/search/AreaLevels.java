package org.zendazo.hds.explorer.fragment.search;

import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import mz.betainteractive.utilities.StringUtil;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.fragment.AreaSelection;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.User;

/**
 * The area hierarchy a user can choose from, one {@link Level} per hierarchy level, top first,
 * with the chain logic of {@link AreaSelection} applied to it. The last level is the one that
 * holds households.
 */
public final class AreaLevels {

    /** One hierarchy level: its display name and the regions offered on it. */
    public static final class Level {
        /** The level's name, the value of its "hierarchyN" parameter (the key when unnamed). */
        public final String name;
        /**
         * The list is mutable and shared: build() filters the last one in place, add() appends to
         * it, and all() wraps only the outer list of levels.
         */
        public final List<Region> regions;
        /**
         * Matched against Region.level; this is the hierarchy key, which can differ from the
         * display name.
         */
        private final String key;

        Level(String key, String name, List<Region> regions) {
            this.key = key;
            this.name = name;
            this.regions = regions;
        }
    }

    private final List<Level> levels;

    private AreaLevels(List<Level> levels) {
        this.levels = levels;
    }

    /**
     * The levels the user may work in: the regions in the user's assigned areas, and on the last
     * level only those of the user's selected modules (households are kept per module).
     */
    public static AreaLevels load(User user) {
        BoxStore store = ObjectBoxDatabase.get();
        List<Region> all = store.boxFor(Region.class).getAll();
        Predicate<Region> visible = AreaScope.of(user).areaFilter(all);
        // A null user or a null module list means no module limit, so the last level keeps all its
        // visible regions.
        Set<String> modules = user == null || user.getSelectedModules() == null ? null
                : new HashSet<>(user.getSelectedModules());
        return build(store, all, visible, modules);
    }

    /** Every level of the whole site, without the user's area or module limits. */
    public static AreaLevels loadSite(User user) {
        BoxStore store = ObjectBoxDatabase.get();
        return build(store, store.boxFor(Region.class).getAll(), region -> true, null);
    }

    private static AreaLevels build(BoxStore store, List<Region> all, Predicate<Region> visible,
                                    Set<String> modules) {
        List<Level> levels = new ArrayList<>();
        // Levels follow the order of Region.ALL_HIERARCHIES, which every index in this class
        // treats as top first.
        for (String key : Region.ALL_HIERARCHIES) {
            List<Region> regions = new ArrayList<>();
            for (Region region : all) {
                // A region whose level is null or matches no key is never offered.
                if (key.equals(region.level) && visible.test(region)) regions.add(region);
            }
            String name = Queries.getApplicationParamValue(store.boxFor(ApplicationParam.class), key);
            // A level with neither a name nor regions is not part of this site's hierarchy.
            if ((name == null || name.isEmpty()) && regions.isEmpty()) continue;
            // An unnamed level that still has regions is shown under its key.
            levels.add(new Level(key, name == null || name.isEmpty() ? key : name, regions));
        }
        // Only the last level is narrowed by module. Upper levels keep their regions even when no
        // module-matching region lies under them.
        if (modules != null && !levels.isEmpty()) {
            List<Region> last = levels.get(levels.size() - 1).regions;
            last.removeIf(region -> !StringUtil.containsAny(region.modules, modules));
        }
        return new AreaLevels(levels);
    }

    public int size() {
        return levels.size();
    }

    public Level get(int index) {
        return levels.get(index);
    }

    public List<Level> all() {
        return Collections.unmodifiableList(levels);
    }

    /** The position of the level whose key is {@code regionLevel} (e.g. "hierarchy2"), or -1. */
    public int indexOf(String regionLevel) {
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).key.equals(regionLevel)) return i;
        }
        return -1;
    }

    /** Adds a region created on this tablet to its level, so it can be chosen at once. */
    public void add(Region region) {
        // A region whose level is not among these levels is dropped. Its visibility and modules
        // are not checked.
        int at = indexOf(region.level);
        if (at >= 0) levels.get(at).regions.add(region);
    }

    /** The chain of forced picks from the top (levels with exactly one choice). */
    public List<Region> startChain() {
        return AreaSelection.autoPick(new ArrayList<>(), lists());
    }

    /** The valid prefix of {@code path} on these levels, extended by the forced picks. */
    public List<Region> resolve(List<Region> path) {
        List<String> codes = new ArrayList<>();
        for (Region region : path) codes.add(region.code);
        return AreaSelection.resolve(codes, lists());
    }

    /** The regions offered at {@code level} under the pick {@code chain} holds above it. */
    public List<Region> choices(List<Region> chain, int level) {
        // A level can only offer choices once the level above it is picked. With two picks, levels
        // 0 to 2 offer choices and level 3 offers none.
        if (level > chain.size()) return Collections.emptyList();
        return AreaSelection.choices(lists(), level, level == 0 ? null : chain.get(level - 1));
    }

    /** A new chain: {@code chain} up to {@code level}, then {@code region}, then the forced picks. */
    public List<Region> choose(List<Region> chain, int level, Region region) {
        // Picks at and below the level are dropped. Math.min keeps a level past the chain's end
        // from throwing. Chain [A, B, C] with level 1 gives [A, region], then the forced picks.
        List<Region> path = new ArrayList<>(chain.subList(0, Math.min(level, chain.size())));
        path.add(region);
        return AreaSelection.autoPick(path, lists());
    }

    /** Whether households are registered in {@code region}: it is on the last level. */
    public boolean holdsHouseholds(Region region) {
        return region != null && !levels.isEmpty()
                && levels.get(levels.size() - 1).key.equals(region.level);
    }

    /** Whether {@code region} is on the level just above the last one. */
    public boolean isLowestParent(Region region) {
        return region != null && levels.size() > 1
                && levels.get(levels.size() - 2).key.equals(region.level);
    }

    /** Whether {@code region} is one of the last-level regions offered to this user. */
    public boolean isWorkingArea(Region region) {
        if (region == null || levels.isEmpty()) return false;
        for (Region offered : levels.get(levels.size() - 1).regions) {
            // Matched by code rather than by identity, so a copy of the region loaded separately
            // still counts. A null code never matches.
            if (offered.code != null && offered.code.equals(region.code)) return true;
        }
        return false;
    }

    /** Whether there is any working area to choose. */
    public boolean offersWorkingArea() {
        return !levels.isEmpty() && !levels.get(levels.size() - 1).regions.isEmpty();
    }

    /** The codes of {@code region} and of every region below it, or null for no region. */
    public Set<String> codesWithin(Region region) {
        // Returns null rather than an empty set, so callers can tell "no area" apart from an area
        // with no codes.
        if (region == null) return null;
        Set<String> codes = new HashSet<>();
        codes.add(region.code);
        // Levels are top first, so one pass down the levels reaches every descendant.
        for (Level level : levels) {
            for (Region r : level.regions) {
                // Only regions on these levels are collected. When loaded through load(),
                // descendants outside the user's scope or modules are left out.
                if (r.parent != null && codes.contains(r.parent)) codes.add(r.code);
            }
        }
        return codes;
    }

    /**
     * The area to show again: the deepest region of the saved path still offered (with the
     * forced picks below it), or null when none is, meaning everywhere.
     */
    public Region restore(Region saved, List<Region> savedPath) {
        // A null saved region still yields the forced picks from the top. The result is null only
        // when the top level offers more than one choice.
        List<Region> chain = resolve(saved == null ? Collections.emptyList() : savedPath);
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }

    private List<List<Region>> lists() {
        List<List<Region>> lists = new ArrayList<>();
        // The inner lists are the levels' own lists, not copies.
        for (Level level : levels) lists.add(level.regions);
        return lists;
    }
}
