package org.zendazo.hds.explorer.settings;

import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.fragment.AreaSelection;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;

/** The household search's last area selection, remembered per user */
public final class RememberedArea {

    private final io.objectbox.Box<Region> regions;
    private final io.objectbox.Box<org.zendazo.hds.explorer.model.ApplicationParam> params;

    public RememberedArea(BoxStore store) {
        this.regions = store.boxFor(Region.class);
        this.params = store.boxFor(org.zendazo.hds.explorer.model.ApplicationParam.class);
    }

    public static RememberedArea get() {
        return new RememberedArea(ObjectBoxDatabase.get());
    }

    /**
     * The deepest region of the path saved for {@code userName} that can still be found, or
     * null when nothing was saved or nothing is found.
     */
    public Region load(String userName) {
        // The path is stored top first, so walking from the end tries the deepest region first. If
        // that region is gone, its nearest ancestor that still exists is used.
        List<String> path = AreaSelection.decode(SavedAreaSelection.load(params, userName));
        for (int i = path.size() - 1; i >= 0; --i) {
            final Region found = byCode(path.get(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Saves the path to {@code region} for {@code userName}; a null region saves an empty selection. */
    public void save(String userName, Region region) {
        // The whole path is stored, not just the region, so that load can fall back to an
        // ancestor.
        SavedAreaSelection.save(params, userName, region == null ? "" : AreaSelection.encode(path(region)));
    }

    /** {@code region} and its ancestors, looked up by code, top first. */
    public List<Region> path(Region region) {
        return path(region, this::byCode);
    }

    public String lowestLevel() {
        // The prefix match also returns ".head" parameters; the overload below skips them.
        return lowestLevel(params.query()
                .startsWith(org.zendazo.hds.explorer.model.ApplicationParam_.name, "hierarchy", io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().find());
    }

    public boolean isLowestLevel(Region region) {
        return isLowestLevel(region, lowestLevel());
    }

    private Region byCode(String code) {
        if (code == null) return null;
        // If codes repeat, the first match is used.
        return regions.query(Region_.code.equal(code, io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().findFirst();
    }

    /**
     * {@code region} and its ancestors, top first.
     *
     * <p>Stops at a region without a parent, a parent that is not found, or a code already
     * seen.</p>
     */
    public static List<Region> path(Region region, RegionHierarchy.RegionLookup lookup) {
        final List<Region> path = new ArrayList<>();
        final java.util.Set<String> seen = new java.util.HashSet<>();
        // A repeated code ends the walk, so a parent cycle cannot loop forever. Null codes all
        // count as "", so a second code-less region also stops the walk.
        while (region != null && seen.add(region.code == null ? "" : region.code)) {
            path.add(region);
            // With a null lookup the result is just the region itself.
            region = (region.parent == null || region.parent.isEmpty() || lookup == null) ? null
                    : lookup.byCode(region.parent);
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * The deepest hierarchy level that has a value, or an empty string.
     *
     * <p>{@code .head} parameters are skipped, and levels are compared by their number, not
     * their name.</p>
     */
    public static String lowestLevel(Iterable<org.zendazo.hds.explorer.model.ApplicationParam> params) {
        String lowest = "";
        if (params == null) return lowest;
        for (org.zendazo.hds.explorer.model.ApplicationParam param : params) {
            if (param == null || param.name == null || !param.name.startsWith("hierarchy")
                    || param.name.endsWith(".head") || param.value == null || param.value.isEmpty()) continue;
            // Levels are compared by number, so "hierarchy10" beats "hierarchy9" even though it
            // sorts lower as text. A level numbered 0 is never picked, and on a tie the first one
            // seen stays.
            if (levelNumber(param.name) > levelNumber(lowest)) lowest = param.name;
        }
        return lowest;
    }

    /** Whether the region's recorded level is {@code lowestLevel}; an unrecorded level is not. */
    public static boolean isLowestLevel(Region region, String lowestLevel) {
        // The comparison is exact against the parameter name, for example "hierarchy3".
        return region != null && region.level != null && region.level.equals(lowestLevel);
    }

    /** The number after {@code hierarchy}, or 0 for anything that is not such a level name. */
    public static int levelNumber(String name) {
        if (name == null || !name.startsWith("hierarchy")) return 0;
        try {
            // A bare "hierarchy" throws here and counts as 0, as does "hierarchy2.head".
            return Integer.parseInt(name.substring("hierarchy".length()));
        } catch (NumberFormatException badNumber) {
            return 0;
        }
    }
}
