package org.zendazo.hds.explorer.fragment;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.model.Region;

/**
 * Decides which notice, if any, to show about creating a new household for the region selected
 * at a given hierarchy level.
 */
public final class NewHouseholdHint {

    public enum State {
        /** No notice. */
        HIDDEN,
        /** The selection can reach regions of the last level: ask to choose one. */
        CHOOSE_LAST_LEVEL,
        /** No last-level region can be reached under the selection. */
        NONE_UNDER_AREA,
        /** Last-level regions under the selection exist only in the alternative last-level list. */
        NONE_FOR_MODULES
    }

    private NewHouseholdHint() { }

    /**
     * @param levels       regions per hierarchy level; the last entry is the last level
     * @param allLastLevel last-level regions checked when none in {@code levels} can be reached
     */
    public static State of(int selectedLevel,
                           Region selected,
                           List<List<Region>> levels,
                           List<Region> allLastLevel) {
        // With no levels there is no last level and so no notice.
        int lastIndex = levels.size() - 1;
        if (lastIndex < 0) {
            return State.HIDDEN;
        }

        // A null selection or a negative level both count as nothing selected.
        if (selected != null && selectedLevel >= 0) {
            // already at the last level: nothing to hint
            if (selectedLevel >= lastIndex) {
                return State.HIDDEN;
            }
            // The regular last-level list is tried first. allLastLevel only decides between the
            // two "none" notices.
            if (!reachesLastLevel(selected, selectedLevel, levels, levels.get(lastIndex))) {
                if (reachesLastLevel(selected, selectedLevel, levels, allLastLevel)) {
                    return State.NONE_FOR_MODULES;
                }
                return State.NONE_UNDER_AREA;
            }
            return State.CHOOSE_LAST_LEVEL;
        }

        // nothing selected yet
        return State.CHOOSE_LAST_LEVEL;
    }

    // walks down the levels from `selected`, following parent codes, and uses `targetLevel` as the last level
    private static boolean reachesLastLevel(Region selected, int selectedLevel,
                                            List<List<Region>> levels, List<Region> targetLevel) {
        int lastIndex = levels.size() - 1;
        List<String> reachable = new ArrayList<>();
        reachable.add(selected.getCode());
        // The walk is breadth-first over codes. Example: selectedLevel 0 with 3 levels reads
        // levels.get(1), then targetLevel in place of levels.get(2). It stops early once nothing
        // is reachable.
        for (int level = selectedLevel + 1; level <= lastIndex && !reachable.isEmpty(); level++) {
            List<Region> neighbours = (level == lastIndex) ? targetLevel : levels.get(level);
            List<String> next = new ArrayList<>();
            // A null list at some level leaves nothing reachable.
            if (neighbours != null) {
                for (Region candidate : neighbours) {
                    // Regions without a parent code can never be reached.
                    if (candidate.getParent() != null && reachable.contains(candidate.getParent())) {
                        next.add(candidate.getCode());
                    }
                }
            }
            reachable = next;
        }
        return !reachable.isEmpty();
    }
}
