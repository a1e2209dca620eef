package org.zendazo.hds.explorer.main.hdsforms.relocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The 'who moves' state of a household relocation: a tick for each resident (ticked by default)
 * and the checks on those ticks.
 */
public final class RelocationTicks {

    public static final String RELATION_HEAD = "1";

    /**
     * Insertion order keeps members, moving and staying in the order the codes were given; a
     * repeated code keeps one entry.
     */
    private final Map<String, Boolean> ticks = new LinkedHashMap<>();
    private final String headCode;

    public RelocationTicks(List<String> memberCodesTickedByDefault, String headCode) {
        // Every resident starts as moving.
        for (String code : memberCodesTickedByDefault) {
            ticks.put(code, Boolean.TRUE);
        }
        this.headCode = headCode;
    }

    public void tick(String memberCode, boolean moving) {
        // Codes not given at construction are ignored, so the set of members never grows.
        if (ticks.containsKey(memberCode)) {
            ticks.put(memberCode, moving);
        }
    }

    public boolean moves(String memberCode) {
        // Unknown codes count as not moving.
        return Boolean.TRUE.equals(ticks.get(memberCode));
    }

    /** Residents given at construction; order preserved. */
    public List<String> members() {
        return new ArrayList<>(ticks.keySet());
    }

    public List<String> moving() {
        List<String> moving = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : ticks.entrySet()) {
            if (e.getValue()) moving.add(e.getKey());
        }
        return moving;
    }

    public List<String> staying() {
        List<String> staying = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : ticks.entrySet()) {
            if (!e.getValue()) staying.add(e.getKey());
        }
        return staying;
    }

    public boolean isWholeHousehold() {
        // An empty tick map is never the whole household, although staying() is empty too.
        return !ticks.isEmpty() && staying().isEmpty();
    }

    /** Problems found by {@link #check()} and {@link #checkRelations}. */
    public enum Problem {
        NONE, NOBODY_MOVES, HEAD_MUST_STAY,
        /** A mover has no relation set. */
        RELATION_MISSING,
        /** The origin keeps its head, yet a mover is given the head relation. */
        HEAD_NOT_FREE,
        /** The origin does not keep its head, and the movers do not have exactly one head. */
        HEAD_NEEDED
    }

    public Problem check() {
        // Checked before the head rule, so nobody moving reports NOBODY_MOVES even without a head.
        if (moving().isEmpty()) {
            return Problem.NOBODY_MOVES;
        }
        // A null head code counts as the head moving, so any partial move fails when the head is
        // unknown.
        if (!staying().isEmpty() && (headCode == null || moves(headCode))) {
            return Problem.HEAD_MUST_STAY; // when someone stays behind, the head must stay too
        }
        return Problem.NONE;
    }

    /**
     * Validate the relations of the moving members. Every mover needs one (blank means none),
     * and the movers holding {@link #RELATION_HEAD} are counted: none allowed when the origin
     * keeps its head, exactly one otherwise.
     */
    public Problem checkRelations(Map<String, String> relations, boolean originKeepsHead) {
        int headsMoving = 0;
        for (String code : moving()) {
            // A null relations map makes the first mover report RELATION_MISSING.
            String relation = relations == null ? null : relations.get(code);
            if (relation == null || relation.trim().isEmpty()) {
                return Problem.RELATION_MISSING;
            }
            // Relations are compared after trimming, so " 1 " counts as the head.
            if (RELATION_HEAD.equals(relation.trim())) {
                headsMoving++;
            }
        }
        // The first missing relation wins over head counting, since the loop returns early.
        if (originKeepsHead && headsMoving > 0) {
            return Problem.HEAD_NOT_FREE;
        }
        // Zero heads or two or more heads both give HEAD_NEEDED.
        if (!originKeepsHead && headsMoving != 1) {
            return Problem.HEAD_NEEDED;
        }
        return Problem.NONE;
    }
}
