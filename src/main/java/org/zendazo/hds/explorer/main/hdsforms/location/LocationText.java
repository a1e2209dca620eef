package org.zendazo.hds.explorer.main.hdsforms.location;

import android.content.Context;

import java.util.Locale;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.enums.LocationType;

/** Display texts for a location. */
public final class LocationText {

    private LocationText() {
    }

    /** The location's name; the code stands in when it has none. */
    public static String name(Location location) {
        if (location == null) return "";
        // A name of only spaces counts as none. A real name is returned untrimmed.
        if (location.name != null && !location.name.trim().isEmpty()) return location.name;
        return blank(location.code);
    }

    /** The location's type label, with the "other" text when given. */
    public static String type(Context context, Location location) {
        // Null type and INVALID_ENUM both show the unknown-type label.
        if (location == null || location.type == null || location.type == LocationType.INVALID_ENUM) {
            return context.getString(R.string.location_type_unknown_lbl);
        }
        // The enum's name field is used here as a string resource id passed to getString.
        var type = context.getString(location.type.name);
        if (location.type == LocationType.OTHER
                && location.typeOther != null && !location.typeOther.trim().isEmpty()) {
            return type + ": " + location.typeOther.trim();
        }
        return type;
    }

    /** Code, type and household count of a location on one line. */
    public static String meta(Context context, Location location, int householdsAffected) {
        // Unlike the other methods here, location must not be null. The count both chooses the
        // plural form and fills the text.
        return blank(location.code)
                + " · " + type(context, location)
                + " · " + context.getResources().getQuantityString(
                R.plurals.su_details_households, householdsAffected, householdsAffected);
    }

    /** The one-line position of a location, with its accuracy when known. */
    public static String position(Context context, Location location) {
        if (location == null || location.isGpsNull()) {
            return context.getString(R.string.location_no_position_lbl);
        }
        // Locale.US keeps a dot as the decimal sign. Five decimals round 1.234567 to "1.23457".
        var point = String.format(Locale.US, "%.5f, %.5f",
                location.gpsLatitude, location.gpsLongitude);
        if (location.gpsAccuracy == null) return point;
        // Accuracy is rounded to whole metres, so 4.6 shows as "(±5 m)".
        return point + String.format(Locale.US, " (±%.0f m)", location.gpsAccuracy);
    }

    private static String blank(String value) {
        return value == null ? "" : value;
    }
}
