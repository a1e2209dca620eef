/*
 * Picks which version of an add-on form definition a tablet of a given build should open. openable
 * drops definitions that need a newer build, activeOf picks among published ones (preferring those
 * flagged active, then the latest by later), and usable falls back to the best downloaded,
 * readable definition when the active one cannot be read. needsNewerApp and ofRecord build on the
 * same choice.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.model.AddOnFormDefinition;

/**
 * Heuristic form version choice
 */
public final class FormVersionChoice {

    /**
     * Build assumed by the overloads that take no tabletBuild argument.
     */
    private static final int RUNNING_TABLET_BUILD = 4;

    private FormVersionChoice() {
    }

    public static AddOnFormDefinition active(List<AddOnFormDefinition> definitions) {
        return active(definitions, RUNNING_TABLET_BUILD);
    }

    public static AddOnFormDefinition active(List<AddOnFormDefinition> definitions, int tabletBuild) {
        return activeOf(openable(definitions, tabletBuild));
    }

    public static boolean opens(AddOnFormDefinition definition, int tabletBuild) {
        // A null minimum lets any build open the definition; with minimum 5, build 4 gives false
        // and build 5 gives true.
        return definition.minTabletBuild == null || tabletBuild >= definition.minTabletBuild;
    }

    /**
     * Returns a new list in input order with null entries skipped; a null definitions list throws
     * on iteration.
     */
    public static List<AddOnFormDefinition> openable(List<AddOnFormDefinition> definitions, int tabletBuild) {
        List<AddOnFormDefinition> result = new ArrayList<>();
        for (AddOnFormDefinition definition : definitions) {
            if (definition != null && opens(definition, tabletBuild)) {
                result.add(definition);
            }
        }
        return result;
    }

    public static boolean needsNewerApp(List<AddOnFormDefinition> definitions) {
        return needsNewerApp(definitions, RUNNING_TABLET_BUILD);
    }

    public static boolean needsNewerApp(List<AddOnFormDefinition> definitions, int tabletBuild) {
        // True when nothing passes the build filter yet the unfiltered list has a candidate; e.g.
        // the only published definition needs build 5 while build 4 runs.
        return active(definitions, tabletBuild) == null && activeOf(definitions) != null;
    }

    private static AddOnFormDefinition activeOf(List<AddOnFormDefinition> definitions) {
        // First pass: if any published definition is flagged active (a null flag counts as not),
        // only flagged ones compete below, otherwise every published one does. On a filtered list
        // this is judged after filtering, so a flagged but unopenable version lets the latest
        // published openable one win.
        boolean anyMarkedActive = false;
        for (AddOnFormDefinition definition : definitions) {
            if (definition != null && definition.isPublished()
                    && Boolean.TRUE.equals(definition.active)) {
                anyMarkedActive = true;
            }
        }
        AddOnFormDefinition active = null;
        // Keeps the latest candidate per later; an empty or all-unpublished list yields null.
        for (AddOnFormDefinition definition : definitions) {
            if (definition != null && definition.isPublished()
                    && (!anyMarkedActive || Boolean.TRUE.equals(definition.active))
                    && (active == null || later(definition, active))) {
                active = definition;
            }
        }
        return active;
    }

    public static AddOnFormDefinition usable(List<AddOnFormDefinition> definitions, Readable readable) {
        return usable(definitions, readable, RUNNING_TABLET_BUILD);
    }

    public static AddOnFormDefinition usable(List<AddOnFormDefinition> definitions, Readable readable,
                                             int tabletBuild) {
        List<AddOnFormDefinition> openable = openable(definitions, tabletBuild);
        AddOnFormDefinition active = activeOf(openable);
        // No active candidate gives null even if unpublished downloaded definitions exist.
        if (active == null) {
            return null;
        }
        if (active.isDownloaded() && readable.canRead(active)) {
            return active;
        }
        // Fallback among openable, downloaded, readable definitions: published beats unpublished,
        // and within the same published state the later one wins; null if none qualifies.
        AddOnFormDefinition best = null;
        for (AddOnFormDefinition definition : openable) {
            if (definition == null || !definition.isDownloaded() || !readable.canRead(definition)) {
                continue;
            }
            if (best == null) {
                best = definition;
            } else if (definition.isPublished() && !best.isPublished()) {
                best = definition;
            } else if (definition.isPublished() == best.isPublished() && later(definition, best)) {
                best = definition;
            }
        }
        return best;
    }

    /**
     * RECORDED means the stored version was found, ACTIVE that none was recorded so the active one
     * is used, MISSING that the recorded version matched nothing.
     */
    public enum Reopen {RECORDED, ACTIVE, MISSING}

    public static final class Resolution {
        public final Reopen outcome;
        public final AddOnFormDefinition definition;

        Resolution(Reopen outcome, AddOnFormDefinition definition) {
            this.outcome = outcome;
            this.definition = definition;
        }
    }

    public interface Readable {
        boolean canRead(AddOnFormDefinition definition);
    }

    public static Resolution ofRecord(List<AddOnFormDefinition> definitions,
                                      String formVersion) {
        // Without a recorded version the record reopens with the active definition at the running
        // build, which may itself be null.
        if (formVersion == null || formVersion.isEmpty()) {
            return new Resolution(Reopen.ACTIVE, active(definitions));
        }
        // The first exact formVersion match wins, whatever its published state or minimum build.
        for (AddOnFormDefinition definition : definitions) {
            if (definition != null && formVersion.equals(definition.formVersion)) {
                return new Resolution(Reopen.RECORDED, definition);
            }
        }
        return new Resolution(Reopen.MISSING, null);
    }

    private static boolean later(AddOnFormDefinition a, AddOnFormDefinition b) {
        // A higher publishOrder wins and any publishOrder beats none; if both are equal or absent,
        // the later effectiveFrom decides, then the higher id. E.g. orders 3 vs 2 give true; no
        // orders, equal dates and ids 7 vs 9 give false.
        if (a.publishOrder != null && b.publishOrder != null
                && !a.publishOrder.equals(b.publishOrder)) {
            return a.publishOrder > b.publishOrder;
        }
        if (a.publishOrder != null && b.publishOrder == null) {
            return true;
        }
        if (a.publishOrder == null && b.publishOrder != null) {
            return false;
        }
        if (a.effectiveFrom != null && b.effectiveFrom != null
                && !a.effectiveFrom.equals(b.effectiveFrom)) {
            return a.effectiveFrom.after(b.effectiveFrom);
        }
        return a.id > b.id;
    }
}
