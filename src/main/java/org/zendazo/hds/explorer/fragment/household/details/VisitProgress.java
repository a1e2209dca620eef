package org.zendazo.hds.explorer.fragment.household.details;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Android-free visit progress logic used by {@link HouseholdVisitFragment}: one
 * {@link Status} per resident code, in display order.
 */
public final class VisitProgress {

    /** The visit status assigned to a resident. */
    public enum Status { VISITED, NOT_VISITED_YET, MARKED_NOT_VISITED }

    private final Map<String, Status> statuses;
    /** Residents that already carry a recorded "not visited" line — {@code toRecordNotVisited}
     *  excludes them so recording never appends a duplicate line. Populated by
     *  {@link #ofCounts}; empty for plain {@link #of} instances. */
    private final java.util.Set<String> recordedNotVisited = new java.util.HashSet<>();

    private VisitProgress(Map<String, Status> statuses) {
        this.statuses = statuses;
    }

    /**
     * Builds progress from per-resident counts. A resident is visited when its collected count
     * exceeds its not-visited log count; a resident with at least one not-visited log entry is
     * marked and counts as already recorded.
     *
     * @param codes               the resident codes, in display order
     * @param collectedCounts     collected records per resident code, or null
     * @param notVisitedLogCounts recorded not-visited entries per resident code, or null
     * @param recordable          residents already marked as not-visited, or null
     */
    public static VisitProgress ofCounts(java.util.List<String> codes, Map<String, Long> collectedCounts,
                                  Map<String, Long> notVisitedLogCounts, Collection<String> recordable) {
        java.util.Set<String> visited = new java.util.HashSet<>();
        java.util.Set<String> markers = new java.util.HashSet<>();
        if (recordable != null) {
            markers.addAll(recordable);
        }
        java.util.Set<String> recordedNotVisited = new java.util.HashSet<>();
        for (String code : codes) {
            long collected = count(collectedCounts, code);
            long manual = count(notVisitedLogCounts, code);
            // Visited only when collected records exceed not-visited entries: 3 collected with 1
            // entry is visited, 1 with 1 is not.
            if (collected - manual > 0) {
                visited.add(code);
            }
            // A single entry marks the resident even if it also counts as visited; status() still
            // gives VISITED precedence.
            if (manual > 0) {
                markers.add(code);
                recordedNotVisited.add(code);   // already has a recorded not-visited line
            }
        }
        VisitProgress p = of(codes, visited, markers);
        // Filled in after of() because of() builds instances with an empty set; toRecordNotVisited
        // relies on this.
        p.recordedNotVisited.addAll(recordedNotVisited);
        return p;
    }

    private static long count(Map<String, Long> m, String code) {
        // A null map or an absent code both count as zero.
        Long v = m == null ? null : m.get(code);
        return v == null ? 0L : v;
    }

    /**
     * @param codes   the resident codes, in display order
     * @param visited the subset with data collected (→ {@link Status#VISITED})
     * @param marked  the residents marked as not-visited; may be null and is treated as empty
     */
    public static VisitProgress of(java.util.List<String> codes,
                                   Collection<String> visited,
                                   Collection<String> marked) {
        Map<String, Status> result = new LinkedHashMap<>();
        // visited may not be null here; only marked gets a fallback.
        Collection<String> markedSet = marked == null ? java.util.Collections.<String>emptyList() : marked;
        // Codes listed twice keep one entry in the first position, so the counts below count each
        // code once.
        for (String code : codes) {
            Status s;
            // Checking visited first means a resident both collected and marked is VISITED.
            if (visited.contains(code)) {
                s = Status.VISITED;            // collected data wins over any mark
            } else if (markedSet.contains(code)) {
                s = Status.MARKED_NOT_VISITED; // nothing collected + marked
            } else {
                s = Status.NOT_VISITED_YET;    // nothing collected + not marked
            }
            result.put(code, s);
        }
        return new VisitProgress(result);
    }

    /** Status for a resident code, or {@code null} if unknown. */
    public Status statusOf(String code) {
        // Codes not passed to the factory yield null rather than NOT_VISITED_YET.
        return statuses.get(code);
    }

    /** Count of residents with status VISITED. */
    public int visited() {
        return count(Status.VISITED);
    }

    /** Total residents = visited + not-visited-yet. Marked residents are excluded. */
    public int total() {
        // With 2 visited, 1 not yet and 1 marked, total is 3, because marked residents leave the
        // total.
        return visited() + notVisitedYet();
    }

    /** Count of residents currently NOT_VISITED_YET. */
    public int notVisitedYet() {
        return count(Status.NOT_VISITED_YET);
    }

    /** Count of residents currently MARKED_NOT_VISITED. */
    public int markedNotVisited() {
        return count(Status.MARKED_NOT_VISITED);
    }

    /** Resident codes still NOT_VISITED_YET, in display order. */
    public java.util.List<String> notVisitedYetCodes() {
        return codes(Status.NOT_VISITED_YET);
    }

    /** Codes of all residents whose status is not VISITED, in display order. */
    public java.util.List<String> nothingCollectedCodes() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Map.Entry<String, Status> e : statuses.entrySet()) {
            if (e.getValue() != Status.VISITED) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /**
     * Codes a "not visited" line should be recorded for: residents with nothing collected
     * that do not already carry a recorded not-visited line.
     */
    public java.util.List<String> toRecordNotVisited() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Residents marked only through recordable still appear here; only those with a counted
        // log entry are skipped, so no duplicate line is recorded.
        for (String code : nothingCollectedCodes()) {
            if (!recordedNotVisited.contains(code)) {
                out.add(code);
            }
        }
        return out;
    }

    private int count(Status s) {
        int n = 0;
        for (Status v : statuses.values()) {
            if (v == s) {
                n++;
            }
        }
        return n;
    }

    private java.util.List<String> codes(Status s) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Map.Entry<String, Status> e : statuses.entrySet()) {
            if (e.getValue() == s) {
                out.add(e.getKey());
            }
        }
        return out;
    }
}
