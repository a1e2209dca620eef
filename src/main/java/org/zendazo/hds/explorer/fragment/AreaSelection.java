package org.zendazo.hds.explorer.fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.zendazo.hds.explorer.model.Region;

/**
 * Codec and auto-pick logic for a top-down region selector. Each level is a flat list of
 * {@link Region} rows; level 0 holds the top-level options and every deeper level is linked to
 * the previous pick through {@link Region#getParent()}.
 */
public final class AreaSelection {

    private static final String SEPARATOR = ",";

    private AreaSelection() {
    }

    /** {@link #resolve(List, List, int)} over all levels. */
    public static List<Region> resolve(List<String> codes, List<List<Region>> levels) {
        return resolve(codes, levels, levels.size());
    }

    /**
     * The longest valid prefix of {@code codes} resolved against {@code levels}, then run through
     * {@link #autoPick} up to {@code maxLevel} levels.
     */
    public static List<Region> resolve(List<String> codes, List<List<Region>> levels, int maxLevel) {
        return resolve(codes, levels, maxLevel, region -> false);
    }

    /**
     * As {@link #resolve(List, List, int)} but never auto-picks below a region that {@code cannot}
     * accepts.
     */
    public static List<Region> resolve(List<String> codes, List<List<Region>> levels,
                                       int maxLevel, Predicate<Region> cannot) {
        return autoPick(validPrefix(codes, levels), levels, maxLevel, cannot);
    }

    /** Longest prefix of {@code codes} whose every code matches an option offered at its level. */
    public static List<Region> validPrefix(List<String> codes, List<List<Region>> levels) {
        List<Region> path = new ArrayList<>();
        if (codes == null) return path;
        // Codes beyond the number of levels are ignored; a null or empty list yields an empty
        // path.
        int n = Math.min(codes.size(), levels.size());
        for (int step = 0; step < n; step++) {
            String code = codes.get(step);
            // The parent is always the previous entry of path, because the loop stops at the first
            // code that does not match.
            Region parent = step == 0 ? null : path.get(step - 1); // pick on the previous level
            Region match = null;
            for (Region region : choices(levels, step, parent))
                if (code != null && code.equals(region.getCode())) { match = region; break; }
            // A mismatch drops this code and every later one, even if those would match on their
            // own.
            if (match == null) break;
            path.add(match);
        }
        return path;
    }

    /** {@link #autoPick(List, List, int)} with no ceiling (all levels). */
    public static List<Region> autoPick(List<Region> path, List<List<Region>> levels) {
        return autoPick(path, levels, levels.size());
    }

    /**
     * Extends {@code path} with every forced choice (exactly one option) up to {@code maxLevel}; then
     * stops (a choice is needed).
     */
    public static List<Region> autoPick(List<Region> path, List<List<Region>> levels, int maxLevel) {
        return autoPick(path, levels, maxLevel, region -> false);
    }

    /**
     * As {@link #autoPick(List, List, int)} but also stops once the last picked region is accepted
     * by {@code cannot}.
     */
    public static List<Region> autoPick(List<Region> path, List<List<Region>> levels,
                                        int maxLevel, Predicate<Region> cannot) {
        List<Region> result = new ArrayList<>(path);
        int ceiling = Math.min(maxLevel, levels.size());
        // A path that is already at or past the ceiling is returned unchanged as a copy.
        while (result.size() < ceiling) {
            int step = result.size();
            Region parent = step == 0 ? null : result.get(step - 1);
            // The cannot check applies only to a picked parent; level 0 is always eligible for
            // auto-picking.
            if (parent != null && cannot.test(parent)) break; // nothing is picked below this parent
            List<Region> choices = choices(levels, step, parent);
            // With no options the path cannot go deeper, and with several the user must choose.
            if (choices.size() != 1) break; // 0 = broken, >1 = user decides
            result.add(choices.get(0));
        }
        return result;
    }

    /**
     * Options offered at {@code step}: every region at level 0, or the regions whose
     * {@link Region#getParent() parent} is the code of {@code parent} on deeper levels.
     * A {@code null} level, or a missing parent, yields an empty list.
     */
    public static List<Region> choices(List<List<Region>> levels, int step, Region parent) {
        List<Region> levelList = levels.get(step);
        if (levelList == null) return Collections.emptyList();
        // Level 0 is returned as is, not copied, so callers must not modify the result.
        if (step == 0) return levelList;
        if (parent == null || parent.getCode() == null) return Collections.emptyList();
        List<Region> out = new ArrayList<>();
        for (Region region : levelList)
            if (parent.getCode().equals(region.getParent())) out.add(region);
        return out;
    }

    public static String encode(List<Region> path) {
        StringBuilder sb = new StringBuilder();
        for (Region region : path) {
            // The separator goes only between codes, so a single region encodes as its bare code.
            if (sb.length() > 0) sb.append(SEPARATOR);
            sb.append(region.getCode());
        }
        return sb.toString();
    }

    public static List<String> decode(String encoded) {
        List<String> out = new ArrayList<>();
        if (encoded == null || encoded.trim().isEmpty()) return out;
        // Entries are trimmed, so "A, B" decodes to A and B; empty entries between commas are kept
        // as empty strings.
        for (String part : encoded.split(SEPARATOR)) out.add(part.trim());
        return out;
    }
}
