package org.zendazo.hds.explorer.main.maps;

import org.zendazo.hds.explorer.main.details.VisitGpsCheck;

/**
 * Whether a location chosen on the maps screen looks far away from the tablet.
 *
 * Warns above 200 metres when the tablet's own point is known; without that point the outcome
 * is NO_POINT.
 */
public final class ChosenLocationDistance {

    /** Beyond this, a picked location is surprising enough to mention. */
    public static final double WARN_BEYOND_METRES = 200.0;

    private ChosenLocationDistance() {
    }

    public enum Warning { NONE, FAR, NO_POINT }

    public static final class Outcome {
        public final Warning warning;
        /** Metres between tablet and chosen point, or null when it could not be measured. */
        public final Double metres;

        Outcome(Warning warning, Double metres) {
            this.warning = warning;
            this.metres = metres;
        }

        public boolean warns() {
            return warning != Warning.NONE;
        }

        /** The distance formatted for the dialog body; empty when unknown. */
        public String distanceLabel() {
            // Metres are turned into kilometres for DistanceLabel; 1500 m reads "1.50 km", 350 m
            // reads "350 m".
            return metres == null ? "" : DistanceLabel.of(metres / 1000.0);
        }
    }

    /**
     * @param fromTablet the tablet's position is in use
     * @param tabletLat  the tablet's latitude; null when unknown
     * @param tabletLon  the tablet's longitude; null when unknown
     * @param chosenLat  the latitude the user picked on the map
     * @param chosenLon  the longitude the user picked on the map
     */
    public static Outcome check(boolean fromTablet, Double tabletLat, Double tabletLon,
                                Double chosenLat, Double chosenLon) {
        // A missing tablet point, or a position not in use, gives NO_POINT, which still counts as
        // a warning.
        if (!fromTablet || tabletLat == null || tabletLon == null) {
            return new Outcome(Warning.NO_POINT, null);
        }
        Double metres = VisitGpsCheck.distanceMetres(tabletLat, tabletLon, chosenLat, chosenLon);
        // When the distance cannot be measured there is no warning and no label.
        if (metres == null) {
            return new Outcome(Warning.NONE, null);
        }
        // Exactly 200 metres does not warn; only a greater distance is FAR.
        return new Outcome(metres > WARN_BEYOND_METRES ? Warning.FAR : Warning.NONE, metres);
    }

    /** Whether the tablet position is needed at all. */
    public static boolean needsTabletPosition(boolean fromTablet) {
        return fromTablet;
    }
}
