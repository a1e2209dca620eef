package org.zendazo.hds.explorer.main.hdsforms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Round;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;

/**
 * Helpers to find since when a mother has stayed in the study site, following internal
 * migrations back through her residencies and comparing dates by calendar day.
 */
public final class MotherStayInSite {

    private MotherStayInSite() {}

    /**
     * Walks an uninterrupted stay inside the study site back through internal inmigrations.
     *
     * @param birthResidency residency the walk starts from
     * @param historyResidencies residencies of the mother, in any order
     * @return the residency where the stay started - the birth residency when there is no prior
     *         residency it moved from
     */
    public static Residency firstOfStay(Residency birthResidency, Collection<Residency> historyResidencies) {
        // Remembers residencies already walked, so a chain of inmigrations that loops back on
        // itself ends instead of spinning.
        Set<Residency> visited = new HashSet<>();
        Residency current = birthResidency;

        // The walk only continues through internal inmigrations with a known start date. Any other
        // start type, or a missing date, ends the stay at the current residency.
        while (current != null && current.startType == ResidencyStartType.INTERNAL_INMIGRATION && current.startDate != null) {
            if (!visited.add(current)) {
                break; //immigration loop in corrupt data, stop where the stay is known to start
            }
            Residency previous = residencyMovedFrom(current, historyResidencies);
            // No matching outmigration means the stay began at the current residency.
            if (previous == null) {
                break;
            }
            current = previous;
        }

        return current;
    }

    //The internal outmigration out of another household that ended on the day of the immigration
    //or the day before it
    private static Residency residencyMovedFrom(Residency immigration, Collection<Residency> residencies) {
        if (residencies == null) {
            return null;
        }

        Residency source = null;
        int immigrationDay = dayOf(immigration.startDate);
        // Calendar rolls across month and year ends, so the day before the 1st is the last day of
        // the previous month.
        int dayBefore = dayOf(addDays(immigration.startDate, -1));

        for (Residency residency : residencies) {
            if (residency == null || residency == immigration
                    || residency.endType != ResidencyEndType.INTERNAL_OUTMIGRATION
                    || residency.endDate == null
                    //a residency in the same household is not a move into it
                    || (residency.householdCode != null && residency.householdCode.equals(immigration.householdCode))) {
                continue;
            }

            int endDay = dayOf(residency.endDate);
            // Only an outmigration that ended on the immigration day or the day before counts.
            // Time of day is ignored.
            if (endDay != immigrationDay && endDay != dayBefore) {
                continue;
            }

            //when several residencies match, the most recently closed one is taken
            if (source == null || residency.endDate.after(source.endDate)) {
                source = residency;
            }
        }

        return source;
    }

    /**
     * @return the date the member is checked from, without visit or round information
     */
    public static Date checkedFrom(Residency residency) {
        return checkedFrom(residency, null, null, null);
    }

    /**
     * Date the member is checked from.
     *
     * For an enumeration residency, the last visit date before its start is used when there is one.
     *
     * @param visitDates dates of all the household visits
     * @param residencyRound round number of the residency enumeration, null if unknown
     * @param latestRound highest round, null if there is none
     * @return null for an internal inmigration, or for an enumeration with no earlier visit
     *         whose round is before the latest round; otherwise the residency start date
     */
    public static Date checkedFrom(Residency residency, Collection<Date> visitDates, Integer residencyRound, Integer latestRound) {
        if (residency == null || residency.startDate == null) {
            return null;
        }

        // An internal inmigration never has a checked-from date of its own.
        if (residency.startType == ResidencyStartType.INTERNAL_INMIGRATION) {
            return null;
        }

        if (residency.startType == ResidencyStartType.ENUMERATION) {
            Date previousVisit = lastBefore(residency.startDate, visitDates);
            if (previousVisit != null) {
                return previousVisit;
            }
            // With no earlier visit, an enumeration from a round before the latest gives null. An
            // unknown residency round falls through to the start date.
            if (residencyRound != null && latestRound != null && residencyRound.intValue() < latestRound.intValue()) {
                return null;
            }
        }

        return residency.startDate;
    }

    /**
     * Earliest round number among the visits.
     *
     * @return earliest round found, or the fallback when no visit declares a lower round
     */
    public static Integer firstVisitRound(Integer fallback, Collection<Visit> visits) {
        // A null fallback is replaced by the first visit that has a round. Visits without a round
        // are ignored.
        Integer first = fallback;
        if (visits != null) {
            for (Visit visit : visits) {
                if (visit == null || visit.roundNumber == null) {
                    continue;
                }
                if (first == null || visit.roundNumber.intValue() < first.intValue()) {
                    first = visit.roundNumber;
                }
            }
        }
        return first;
    }

    /**
     * Round of a date, based on a visit of that day first and on the round window when there
     * was no visit that day.
     *
     * @return the round number of the first round whose window contains the date, null when the
     *         date is unknown or fits no round
     */
    public static Integer enumerationRound(Date date, Collection<Visit> visits, Collection<Round> rounds) {
        if (date == null) {
            return null;
        }

        int day = dayOf(date);

        if (visits != null) {
            for (Visit visit : visits) {
                // A visit on the same calendar day wins over the round windows. Among several, the
                // first in iteration order is taken.
                if (visit != null && visit.visitDate != null && visit.roundNumber != null && dayOf(visit.visitDate) == day) {
                    return visit.roundNumber;
                }
            }
        }

        if (rounds != null) {
            for (Round round : rounds) {
                if (round == null || round.startDate == null) {
                    continue;
                }
                // Round windows include both end days, and a null end date leaves the round open.
                // The first round that fits, in iteration order, is returned.
                if (dayOf(round.startDate) <= day && (round.endDate == null || dayOf(round.endDate) >= day)) {
                    return round.roundNumber;
                }
            }
        }

        return null;
    }

    /**
     * Dates of all the given visits
     */
    public static List<Date> datesOf(Collection<Visit> visits) {
        List<Date> dates = new ArrayList<>();
        if (visits != null) {
            for (Visit visit : visits) {
                if (visit != null && visit.visitDate != null) {
                    dates.add(visit.visitDate);
                }
            }
        }
        return dates;
    }

    //Latest of the dates falling on a calendar day before the given date
    private static Date lastBefore(Date date, Collection<Date> dates) {
        if (dates == null) {
            return null;
        }

        Date last = null;
        int day = dayOf(date);

        for (Date value : dates) {
            // Dates on the same calendar day as the given date are excluded, not only later ones.
            if (value == null || dayOf(value) >= day) {
                continue;
            }
            if (last == null || value.after(last)) {
                last = value;
            }
        }

        return last;
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    //Uniquely identifying a certain calendar day
    private static int dayOf(Date date) {
        // Uses the device's default time zone. For example, the 5th of March gives year*10000 +
        // 305, so the values sort like the dates they come from.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
