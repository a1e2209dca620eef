package org.zendazo.hds.explorer.main.maps;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;

/**
 * Finds the members living within a radius of a GPS position, each with the
 * location of their household.
 *
 * <p>Members are matched to their household through {@code household.code}.</p>
 */
public final class NearbyMembers {

    /**
     * Static helper only; no instances.
     */
    private NearbyMembers() {
    }

    /**
     * @see NearbyHouseholds#find
     */
    public static List<Found> find(BoxStore storage, double latitude, double longitude,
                                   double radiusKm, Predicate<Household> filter) {

        // Maps household code to its location. If household codes repeat, the last one found wins.
        Map<String, Location> inRange = new HashMap<>();
        // The household filter also decides which members are included: members of rejected
        // households are left out.
        for (NearbyHouseholds.Found found : NearbyHouseholds.find(storage, latitude, longitude,
                radiusKm, filter)) {

            inRange.put(found.household.code, found.location);
        }

        List<Found> found = new ArrayList<>();
        if (inRange.isEmpty()) return found;

        // Household codes are matched case-sensitively. No order is set on this query.
        for (Member member : storage.boxFor(Member.class)
                .query(Member_.householdCode.oneOf(inRange.keySet().toArray(new String[0]),
                        QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build()
                .find()) {

            // The query only returns members whose code is a key here, so the location is always
            // found.
            found.add(new Found(member, inRange.get(member.householdCode)));
        }

        return found;
    }

    /** A member with the location their household was sampled at. */
    public static final class Found {

        public final Member member;
        public final Location location;

        Found(Member member, Location location) {
            this.member = member;
            this.location = location;
        }
    }
}
