package org.zendazo.hds.explorer.widget.member_details;

import org.zendazo.hds.explorer.main.maps.DistanceLabel;

/**
 * The radii a nearby search can cover, each carrying its length in kilometres. An enum, so it
 * travels as a Serializable extra to the list of what was found.
 */
public enum Distance {
    /**
     * The names give the radius in metres or kilometres, but every value is in kilometres: M250
     * holds 0.25.
     */
    M100(0.1),
    M250(0.25),
    M500(0.5),
    KM1(1.0),
    KM2(2.0),
    KM5(5.0);

    /** The radius in kilometres. */
    public final double km;

    Distance(double km) {
        this.km = km;
    }

    /** The radius as shown to the user: "250 m", "2.00 km". */
    public String label() {
        // Formatting is left to DistanceLabel; only the kilometre value is passed.
        return DistanceLabel.of(km);
    }
}
