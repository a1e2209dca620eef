package org.zendazo.hds.explorer.main.maps;

import java.text.DecimalFormat;

/** Formats a kilometre distance for display: metres under 1 km, kilometres otherwise. */
public final class DistanceLabel {

    private DistanceLabel() {
    }

    public static String of(double km) {
        if (km < 1.0) {
            // Rounded to whole metres, so 0.9996 km gives "1000 m" and not "1.00 km".
            return Math.round(km * 1_000) + " m";
        }
        return new DecimalFormat("#0.00").format(km) + " km";
    }
}
