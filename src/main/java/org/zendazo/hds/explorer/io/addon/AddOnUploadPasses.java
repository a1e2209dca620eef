package org.zendazo.hds.explorer.io.addon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.io.DependencyRetry;
import org.zendazo.hds.explorer.io.UploadRejection;
import org.zendazo.hds.explorer.model.AddOnCollectedData;

/**
 * Rules of how an add-on upload is sent.
 * <p>
 * A row can build on another row (its parent, named by {@code parentUuid}). The server refuses
 * a row as a dependency when its parent is not there yet, so parents are sent first and rows
 * refused as dependencies are re-sent in a bounded number of passes, tracked by the shared
 * {@link DependencyRetry}.
 */
public final class AddOnUploadPasses {

    /** Passes each upload is allowed: at most one re-send. */
    public static final int MAX_PASSES = 2;

    private AddOnUploadPasses() {
        // Pure helper - not meant to be instantiated.
    }

    /**
     * Order a batch so every row comes after its parent, when that parent is in the list.
     * <p>
     * A row whose parent is not in the list keeps its place in the list order.
     */
    public static List<AddOnCollectedData> parentsFirst(List<AddOnCollectedData> list) {
        // A null list gives an empty, modifiable list.
        List<AddOnCollectedData> ordered = new ArrayList<>();
        if (list == null) {
            return ordered;
        }

        // Only rows on this list can be a parent here.
        Map<String, AddOnCollectedData> byUuid = new HashMap<>();
        for (AddOnCollectedData row : list) {
            if (row != null && row.uuid != null) {
                // With duplicate uuids the later row wins as the parent looked up by uuid; rows
                // with no uuid can never be a parent.
                byUuid.put(row.uuid, row);
            }
        }

        // Rows already placed, counted by identity, not equality.
        Set<AddOnCollectedData> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AddOnCollectedData row : list) {
            if (row != null) {
                // Each top-level row starts its own visited set, so a uuid seen on one chain does
                // not stop recursion on another.
                place(row, byUuid, placed, ordered, new HashSet<>());
            }
        }
        return ordered;
    }

    /**
     * Emit a row's parent first, then the row.
     * <p>
     * {@code uuidsVisited} stops a loop of rows naming each other as parents from recursing
     * for ever.
     */
    private static void place(AddOnCollectedData row, Map<String, AddOnCollectedData> byUuid,
                              Set<AddOnCollectedData> placed, List<AddOnCollectedData> ordered,
                              Set<String> uuidsVisited) {
        if (placed.contains(row)) {
            return;
        }

        // A parent is only followed when it is in this list; an unknown parentUuid leaves the row
        // in list order.
        AddOnCollectedData mother = row.parentUuid == null ? null : byUuid.get(row.parentUuid);
        // The mother != row check stops a row naming itself. A row with no uuid does not wait for
        // its parent. For A(parent B) and B(parent A), the cycle stops on A's second visit and the
        // order comes out [A, B].
        if (mother != null && mother != row && row.uuid != null && uuidsVisited.add(row.uuid)) {
            place(mother, byUuid, placed, ordered, uuidsVisited);
        }
        // The same object listed twice is emitted once; distinct but equal rows are both kept.
        if (placed.add(row)) {
            ordered.add(row);
        }
    }

    /**
     * Complete a batch with the parents its rows need, taken from {@code queued}.
     * <p>
     * Every non-null row of {@code selected} stays in the result, in its order; parents found in
     * {@code queued} are appended once each, also the parents of appended parents. A parent not
     * found in {@code queued} adds no row.
     */
    public static List<AddOnCollectedData> withOwedParents(List<AddOnCollectedData> selected,
                                                           List<AddOnCollectedData> queued) {
        List<AddOnCollectedData> batch = new ArrayList<>();
        if (selected == null) {
            return batch;
        }

        // Only rows in queued can be appended as owed parents; with duplicate uuids the later one
        // is used.
        Map<String, AddOnCollectedData> byUuid = new HashMap<>();
        if (queued != null) {
            for (AddOnCollectedData row : queued) {
                if (row != null && row.uuid != null) {
                    byUuid.put(row.uuid, row);
                }
            }
        }

        Set<String> inBatch = new HashSet<>();
        for (AddOnCollectedData row : selected) {
            if (row == null) {
                continue;
            }
            batch.add(row);
            if (row.uuid != null) {
                // A selected row with no uuid cannot mark its uuid as present, so it does not stop
                // a same-uuid parent being appended.
                inBatch.add(row.uuid);
            }
        }

        // The loop also reads the parents it appends, so their own parents are added too.
        for (int index = 0; index < batch.size(); index++) {
            String name = batch.get(index).parentUuid;
            AddOnCollectedData owed = name == null ? null : byUuid.get(name);
            if (owed != null && inBatch.add(name)) {
                batch.add(owed);
            }
        }
        return batch;
    }

    /**
     * Record this pass's answers in {@code retry} and return the rows to send in the next pass,
     * ordered parents-first.
     * <p>
     * Accepted rows are reported as accepted; rows the server refused as a dependency are queued
     * for another pass.
     */
    public static List<AddOnCollectedData> sendAgain(DependencyRetry<AddOnCollectedData> retry,
                                                     List<AddOnCollectedData> selected,
                                                     AddOnObservationResults results) {
        if (selected != null && results != null) {
            for (AddOnCollectedData row : selected) {
                // A row with no answer is neither counted as accepted nor queued again.
                AddOnObservationResult result = row == null ? null : results.get(row.uuid);
                if (result == null) {
                    continue;
                }
                if (result.isAccepted()) {
                    retry.accepted();
                    continue;
                }
                // Only dependency refusals are sent again; any other rejection is dropped from the
                // next pass.
                if (UploadRejection.of(true, result.getRejectionClass()) == UploadRejection.DEPENDENCY) {
                    retry.refusedAsDependency(row);
                }
            }
        }
        // Whatever the tracker returns for the next pass is reordered parents-first.
        return parentsFirst(retry.nextPass());
    }

    /**
     * Combine the answers from separate sends of one upload into a single result.
     * <p>
     * The first answer's rows come first, the second's after. A {@code null} second answer
     * leaves the first untouched.
     */
    public static AddOnObservationResults merge(AddOnObservationResults first, AddOnObservationResults second) {
        if (second == null) {
            // This is the first object itself, not a copy, and is null when both are null.
            return first;
        }
        List<AddOnObservationResult> rows = new ArrayList<>();
        if (first != null) {
            rows.addAll(first.all());
        }
        rows.addAll(second.all());
        return new AddOnObservationResults(rows);
    }

    /** A fresh tracker for one upload run. */
    public static DependencyRetry<AddOnCollectedData> newRun() {
        return new DependencyRetry<>(MAX_PASSES);
    }
}
