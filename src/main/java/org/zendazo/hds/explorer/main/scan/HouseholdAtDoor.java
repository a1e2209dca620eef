package org.zendazo.hds.explorer.main.scan;

import j$.util.Objects;

import java.util.Collection;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdRelocation;

/**
 * Decides what a household's scan should lead with, for households on the tablet.
 *
 * <p>{@link #NONE} means the scan proceeds as usual. It is the answer unless the household
 * has ended or a whole-household move inside the study area brought it to its current
 * location.
 */
public final class HouseholdAtDoor {

    /** Relocation destination value for a move inside the study area. */
    static final String INSIDE = "1";

    public enum Notice {
        /** Proceed as usual. */
        NONE,
        /** This household has moved; {@link #movedTo} holds its present location. */
        MOVED,
        /** The household has ended. */
        DISSOLVED,
    }

    public final Notice notice;

    /** Location code of the present home when {@link #notice} is {@link Notice#MOVED}. */
    public final String movedTo;

    private static final HouseholdAtDoor NONE = new HouseholdAtDoor(Notice.NONE, null);

    private HouseholdAtDoor(Notice notice, String movedTo) {
        this.notice = notice;
        this.movedTo = movedTo;
    }

    /**
     * @param relocations the locally held Relocations; only those of this household are used
     */
    public static HouseholdAtDoor of(Household at, Collection<HouseholdRelocation> relocations) {
        // A missing household gets no notice rather than an error.
        if (at == null) return NONE;

        // An ended household reports DISSOLVED even when it has also moved; dissolution wins.
        if (at.hasEnded()) {
            return new HouseholdAtDoor(Notice.DISSOLVED, null);
        }

        // MOVED needs the latest move to still describe where the household is now. A later move
        // elsewhere, or a move back to its origin, yields NONE.
        HouseholdRelocation move = latestWholeMove(at, relocations);
        if (move != null
            && Objects.equals(move.destinationLocationId, at.location)
            && !Objects.equals(move.destinationLocationId, move.originLocationId)) {
            return new HouseholdAtDoor(Notice.MOVED, move.destinationLocationId);
        }

        return NONE;
    }

    /**
     * The latest whole-household move inside the study area for the household, or {@code null}.
     *
     * <p>"Latest" is the relocation date where it is known, with the record id breaking ties
     * and standing in where it is not.
     */
    private static HouseholdRelocation latestWholeMove(Household at, Collection<HouseholdRelocation> relocations) {
        // Relocations that are null, only partial, outside the study area, from another household
        // or without a destination are all skipped.
        if (relocations == null) return null;

        HouseholdRelocation latest = null;
        for (HouseholdRelocation candidate : relocations) {
            if (candidate == null
                || !candidate.wholeHousehold
                || !INSIDE.equals(candidate.relocationDestination)
                || !Objects.equals(candidate.householdCode, at.code)) {
                continue;
            }
            if (candidate.destinationLocationId == null
                || candidate.destinationLocationId.trim().isEmpty()) {
                continue;
            }
            // The first kept candidate becomes latest; after that a candidate replaces it only
            // when isLater says so.
            if (latest == null || isLater(candidate, latest)) {
                latest = candidate;
            }
        }
        return latest;
    }

    /**
     * Dates decide only when both are known and they differ. Otherwise the higher id counts as
     * later, so a dated record can lose to an undated one with a larger id.
     */
    private static boolean isLater(HouseholdRelocation candidate, HouseholdRelocation current) {
        if (candidate.relocationDate != null && current.relocationDate != null
            && !candidate.relocationDate.equals(current.relocationDate)) {
            return candidate.relocationDate.after(current.relocationDate);
        }
        return candidate.id > current.id;
    }
}
