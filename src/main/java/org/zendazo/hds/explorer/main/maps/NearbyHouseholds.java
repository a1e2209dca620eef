package org.zendazo.hds.explorer.main.maps;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;

/**
 * Finds the households within a radius of a GPS position, and their sampled
 * locations.
 */
public final class NearbyHouseholds {

    // The mean Earth radius the distance test measures against.
    private static final double EARTH_RADIUS_KM = 6371d;

    /**
     * Static helpers only; no instances.
     */
    private NearbyHouseholds() {
    }

    /**
     * @param latitude  the centre of the search, in degrees.
     * @param longitude the centre of the search, in degrees.
     * @param radiusKm  how far from the centre to look, in kilometres.
     * @param filter    households it rejects are left out. Null accepts them
     *                  all.
     * @return the matching households with their locations, ordered by
     *         household code.
     */
    public static List<Found> find(BoxStore storage, double latitude, double longitude,
                                   double radiusKm, Predicate<Household> filter) {

        // Sines and cosines of the centre, and the cosine of the angular
        // radius, against which a location's great-circle distance is tested below.
        double centre = cos(toRadians(latitude));
        double centreSin = sin(toRadians(latitude));
        double longSin = sin(toRadians(longitude));
        double longCos = cos(toRadians(longitude));
        // The angular radius is radiusKm / EARTH_RADIUS_KM in radians. For example, 1 km gives
        // about 0.000157 rad, whose cosine is about 0.9999999877.
        double cosRadius = cos(radiusKm / EARTH_RADIUS_KM);

        // The locations in range, by location code.

        Map<String, Location> locationsInRange = new HashMap<>();

        for (Location location : storage.boxFor(Location.class)
                .query(Location_.gpsLatitude.notNull().and(Location_.gpsLongitude.notNull()))
                .build()
                .find()) {

            // The code is the map key and the match key for households, so locations without a
            // code are skipped.
            if (location.isGpsNull() || location.code == null) continue;

            if (location.sinLatitude == null || location.sinLongitude == null) {
                // Fills in the cached sines and cosines that the formula below reads.
                location.updateGpsCalculations();
            }

            // The cosine of the angle between two points works out to
            // sin(lat1)sin(lat2) + cos(lat1)cos(lat2)cos(lng1-lng2),
            // compared directly with no arccosine.
            // The sines and cosines of each location are kept in the Location.
            double cosine = centreSin * location.sinLatitude
                    + centre * location.cosLatitude
                    * (longCos * location.cosLongitude
                    + longSin * location.sinLongitude);

            // A larger cosine means a smaller angle. A location exactly on the radius is left out.
            if (cosine > cosRadius) {
                // If two locations share a code, the later one read replaces the earlier one.
                locationsInRange.put(location.code, location);
            }
        }

        // The households in range, in code order.
        List<Found> found = new ArrayList<>();
        // No locations are in range, so there are no households to look up.
        if (locationsInRange.isEmpty()) return found;

        // A household matches when its location field equals a location code, compared
        // case-sensitively.
        for (Household household : storage.boxFor(Household.class)
                .query(Household_.location.oneOf(
                        locationsInRange.keySet().toArray(new String[0]),
                        QueryBuilder.StringOrder.CASE_SENSITIVE))
                .order(Household_.code)
                .build()
                .find()) {

            // The filter runs after the query, so the result stays in household code order.
            if (filter != null && !filter.test(household)) continue;

            found.add(new Found(household, locationsInRange.get(household.location)));
        }

        return found;
    }

    /** A household with its sampled location. */
    public static final class Found {

        public final Household household;
        public final Location location;

        Found(Household household, Location location) {
            this.household = household;
            this.location = location;
        }
    }
}
