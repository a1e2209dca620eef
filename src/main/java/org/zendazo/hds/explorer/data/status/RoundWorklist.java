package org.zendazo.hds.explorer.data.status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.main.details.RoundVisit;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Visit;

/**
 * The current round's visits per household, and the visit state each household is in.
 *
 * A not-possible visit is decided by {@link RoundVisit#isNotPossible}.
 */
public final class RoundWorklist {

	public enum State {
		NOT_VISITED,
		NOT_POSSIBLE,
		VISITED
	}

	/**
	 * Keyed by household code, with at most one visit per household, chosen as in the constructor.
	 */
	private final Map<String, Visit> roundVisits = new HashMap<>();

	public RoundWorklist(Iterable<Visit> roundEntries) {
		if (roundEntries == null) return;
		for (Visit visit : roundEntries) {
			if (visit == null || visit.householdCode == null) continue;

			// The first visit of a household is kept, unless it was not possible and a
			// later one was possible.
			Visit kept = roundVisits.get(visit.householdCode);
			// A possible visit replaces a not-possible one only once; after that the kept visit
			// never changes. Example: visits NP1, NP2, P3, P4 keep P3.
			if (kept == null
					|| RoundVisit.isNotPossible(kept) && !RoundVisit.isNotPossible(visit)) {
				roundVisits.put(visit.householdCode, visit);
			}
		}
	}

	public static State stateOf(Visit visit) {
		if (visit == null) return State.NOT_VISITED;

		return RoundVisit.isNotPossible(visit) ? State.NOT_POSSIBLE : State.VISITED;
	}

	/** The visit kept for this household in the round, or null when it has none. */
	public Visit visitOf(String householdCode) {
		return householdCode == null ? null : roundVisits.get(householdCode);
	}

	public State stateOf(String householdCode) {
		return stateOf(visitOf(householdCode));
	}

	/**
	 * Households per state. A household that has ended and has no visit in the round is
	 * not counted.
	 */
	public Map<State, Integer> counts(Collection<Household> households) {
		Map<State, Integer> counts = new EnumMap<>(State.class);
		for (State state : State.values()) counts.put(state, 0);

		if (households != null) {
			for (Household household : households) {
				// Ended households that have a visit in the round are still counted in their
				// state.
				if (endedUnvisited(household)) continue;
				State state = stateOf(household.code);
				counts.put(state, counts.get(state) + 1);
			}
		}
		return counts;
	}

	/** The households in one state, in the order they were given; all of them when {@code state} is null. */
	public List<Household> only(Collection<Household> households, State state) {
		List<Household> selected = new ArrayList<>();
		if (households != null) {
			for (Household household : households) {
				// A null state filters nothing, so ended unvisited households are included. With a
				// state given, they are left out.
				if (state != null && (stateOf(household.code) != state || endedUnvisited(household)))
					continue;

				selected.add(household);
			}
		}
		return selected;
	}

	/** The household has ended and has no visit in the round. */
	private boolean endedUnvisited(Household household) {
		return household.hasEnded() && visitOf(household.code) == null;
	}
}
