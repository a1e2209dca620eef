package org.zendazo.hds.explorer.main.hdsforms;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;

/**
 * Decides whether an enumeration asks if the respondent missed earlier rounds.
 *
 * <p>The question is only asked after the baseline round, for a household that
 * appears in an earlier round.
 */
public final class EnumerationAfterBaseline {

    /** Round 0 is the baseline. */
    public static final int BASELINE_ROUND = 0;

    /** The column recording the answer. */
    public static final String COLUMN = "missedEarlier";

    /** The coded answer value. */
    public static final String MISSED_EARLIER = "1";

    private EnumerationAfterBaseline() {}

    /**
     * Whether the option is offered.
     *
     * @param roundNumber the round of the visit - baseline is {@link #BASELINE_ROUND}
     * @param missedAnEarlierRound whether this household has a visit in an earlier round
     */
    public static boolean asksMissedEarlier(Integer roundNumber, boolean missedAnEarlierRound) {
        // A null round never offers the option, and round 0 itself never does.
        return roundNumber != null
                && roundNumber > BASELINE_ROUND
                && missedAnEarlierRound;
    }

    /**
     * Whether the option is offered to this visit, looking for earlier rounds only in
     * the visit table.
     */
    public static boolean asksMissedEarlier(Visit visit, Box<Visit> visits) {
        return asksMissedEarlier(visit, null, visits);
    }

    /**
     * As {@link #asksMissedEarlier} for a visit, against the household row.
     *
     * <p>The household's first visit round is checked first; if it does not show an
     * earlier round, the visit table is queried for the same household code in an
     * earlier round.
     */
    public static boolean asksMissedEarlier(Visit current, Household household, Box<Visit> visits) {
        // Without a round or a household code there is nothing to compare, so the option is
        // withheld.
        if (current == null || current.roundNumber == null || current.householdCode == null) {
            return false;
        }

        if (current.roundNumber <= BASELINE_ROUND) {
            return false;
        }

        // The household row can settle the question without a query; when it cannot, the visit
        // table is still consulted.
        if (household != null
                && household.firstVisitRound != null
                && household.firstVisitRound < current.roundNumber) {
            return true;
        }

        if (visits == null) {
            return false;
        }

        // The code match is case-sensitive, so codes differing only in case count as different
        // households.
        Query<Visit> earlier = visits.query(Visit_.householdCode.equal(current.householdCode, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .and(Visit_.roundNumber.less(current.roundNumber)))
                .build();

        // Delegates so the round and baseline rules stay in one place.
        return asksMissedEarlier(current.roundNumber, earlier.count() > 0);
    }
}
