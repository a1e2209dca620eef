/*
 * Compares a GPS reading against a household's stored point. It returns an Outcome that flags a
 * distance beyond a given radius, reported accuracy worse than 20 m, or both. The Location
 * overloads pass on the stored coordinates only when the location has a point, then delegate to
 * the coordinate version, which measures with distanceMetres. Small helpers parse a typed radius,
 * prefix a typed reason and format metres for display.
 */
package org.zendazo.hds.explorer.main.details;

import java.util.Locale;

import org.zendazo.hds.explorer.model.Location;

public final class VisitGpsCheck {
    /**
     * Only accuracy strictly above this value sets poorAccuracy, so a reading reported at exactly
     * 20.0 m does not warn.
     */
    public static final double POOR_ACCURACY_METRES = 20.0;

    public static final int DEFAULT_RADIUS_METRES = 100;

    /**
     * Mean Earth radius in metres, which turns the central angle into a ground distance.
     */
    static final double EARTH_RADIUS_METRES = 6_371_008.8;

    private VisitGpsCheck() {
    }

    public enum Reason {
        AWAY_FROM_HOUSE,
        STORED_POINT_WRONG,
        HOUSEHOLD_MOVED,
        POOR_SIGNAL
    }

    public static final class Outcome {
        /**
         * Null when either point is missing, otherwise metres rounded to one decimal, or 0.0 for
         * an unchanged point.
         */
        public final Double distance;
        public final boolean beyondRadius;
        public final boolean poorAccuracy;

        Outcome(Double distance, boolean beyondRadius, boolean poorAccuracy) {
            this.distance = distance;
            this.beyondRadius = beyondRadius;
            this.poorAccuracy = poorAccuracy;
        }

        public boolean warns() {
            return beyondRadius || poorAccuracy;
        }
    }

    // Great-circle distance (haversine formula); null when any coordinate is missing.
    public static Double distanceMetres(Double lat1, Double lon1, Double lat2, Double lon2) {
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) {
            return null;
        }
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2)
                * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        // Clamping sqrt(a) to 1 keeps asin defined when floating-point rounding pushes it just
        // above 1, as can happen for nearly antipodal points.
        double c = 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
        return EARTH_RADIUS_METRES * c;
    }

    public static Outcome check(Double storedLat, Double storedLon,
                                Double gpsLat, Double gpsLon,
                                Double accuracyMetres, int radiusMetres) {
        boolean hasStored = storedLat != null && storedLon != null;
        boolean hasGps = gpsLat != null && gpsLon != null;
        // Without a reading nothing can be judged, so the outcome carries no warnings, not even
        // for poor accuracy.
        if (!hasGps) {
            return new Outcome(null, false, false);
        }
        boolean poorAccuracy = accuracyMetres != null && accuracyMetres > POOR_ACCURACY_METRES;
        // With no stored point there is no distance to compare, so only the accuracy warning can
        // be raised.
        if (!hasStored) {
            return new Outcome(null, false, poorAccuracy);
        }

        Double distance = distanceMetres(storedLat, storedLon, gpsLat, gpsLon);
        // Rounding happens before the radius test, e.g. 100.04 becomes 100.0, which is not beyond
        // a 100 m radius.
        double rounded = Math.round(distance * 10.0) / 10.0;
        return new Outcome(rounded, rounded > radiusMetres, poorAccuracy);
    }

    public static Outcome check(Location location,
                                Double gpsLat, Double gpsLon,
                                Double accuracyMetres, int radiusMetres) {
        boolean hasStored = location != null && location.hasPoint();
        return check(hasStored ? location.gpsLatitude : null,
                hasStored ? location.gpsLongitude : null,
                gpsLat, gpsLon, accuracyMetres, radiusMetres);
    }

    public static Outcome check(Location location,
                                Double gpsLat, Double gpsLon,
                                Double accuracyMetres, int radiusMetres,
                                boolean detectHouseholdMoved) {
        // When requested, a reading identical to the stored point counts as zero distance with no warnings.
        boolean storedIsCurrentPoint = location != null && location.hasPoint();
        boolean houseHasNotMoved = detectHouseholdMoved
                && storedIsCurrentPoint
                && location.gpsLatitude.equals(gpsLat)
                && location.gpsLongitude.equals(gpsLon);
        if (houseHasNotMoved) {
            return new Outcome(0.0, false, false);
        }
        return check(location, gpsLat, gpsLon, accuracyMetres, radiusMetres);
    }

    /**
     * Null, blank, non-numeric, zero or negative text all give 100, and the catch also covers null
     * input; for example " 250 " gives 250.
     */
    public static int radius(String typedText) {
        try {
            int value = Integer.parseInt(typedText.trim());
            return value > 0 ? value : DEFAULT_RADIUS_METRES;
        } catch (Exception ignored) {
            return DEFAULT_RADIUS_METRES;
        }
    }

    /**
     * Null or blank text gives null; for example "  dog  " gives "OTHER: dog".
     */
    public static String typedReason(String typedText) {
        return (typedText == null || typedText.trim().isEmpty())
                ? null
                : "OTHER: " + typedText.trim();
    }

    /**
     * Locale.US keeps the dot as the decimal separator; null gives an empty string.
     */
    public static String text(Double metres) {
        return metres == null ? "" : String.format(Locale.US, "%.1f", metres);
    }
}
