package org.zendazo.hds.explorer.main.hdsforms.location;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.enums.LocationType;

/** Decision rules for choosing, correcting and marking locations. */
public final class LocationRules {

    /** Which form builds the new household's location. */
    public enum NewHousehold {

        NEW_LOCATION,

        NEW_OR_EXISTING_LOCATION
    }

    private LocationRules() {
    }

    /** Which form a new household's location is built by. */
    public static NewHousehold newHousehold(boolean recentlyCreated) {
        return recentlyCreated ? NewHousehold.NEW_LOCATION : NewHousehold.NEW_OR_EXISTING_LOCATION;
    }

    /**
     * Whether picking {@code location} takes the new household there. A recently created
     * location only does so when marked and not held from review.
     */
    public static boolean takesNewHousehold(Location location, boolean recentlyCreated,
            boolean marked, boolean heldFromReview) {
        // A location marked as no longer existing never takes a household.
        if (location == null || location.noLongerExists) return false;
        if (recentlyCreated) return marked && !heldFromReview;
        return true;
    }

    /**
     * Whether picking {@code location} moves the household. Picking the same code does not;
     * a recently created location only does so once edited.
     */
    public static boolean takesMovingHousehold(Location location, String selectedCode,
            boolean recentlyCreated, boolean edited) {
        if (location == null || location.noLongerExists) return false;
        // A null stored code never equals the selection, so such a location can still count as a
        // move.
        if (location.code != null && location.code.equals(selectedCode)) return false;
        // An existing location always counts as a move. A recently created one counts only once it
        // has been edited.
        return !recentlyCreated || edited;
    }

    /** Whether an existing location can be marked as no longer existing. */
    public static boolean canBeMarkedNoLongerExists(Location location, boolean canBeAsked) {
        return location != null && !location.noLongerExists && canBeAsked;
    }

    /** Whether an existing location still lacks some of its facts. */
    public static boolean needsCompletion(Location location) {
        return location != null && !location.noLongerExists && !location.isComplete();
    }

    /** Whether a recently created location with a collected record reopens its own form. */
    public static boolean reopensOwnForm(Location location, boolean recentlyCreated) {
        return recentlyCreated && location != null
                && location.collectedId != null && !location.collectedId.trim().isEmpty();
    }

    /** Whether an existing location is corrected from its own page. */
    public static boolean correctedFromItsPage(Location location, boolean selectedOnItsPage,
            boolean recentlyCreated) {
        if (location == null || location.noLongerExists) return false;
        return selectedOnItsPage || reopensOwnForm(location, recentlyCreated);
    }

    /** Whether a correction asks for a reason; only complete locations do. */
    public static boolean asksReason(Location location) {
        return location != null && location.isComplete();
    }

    /**
     * Whether the given name, type and position differ from the stored location. Any change
     * in position counts, however small.
     */
    public static boolean changesSomething(Location location, String name, LocationType type,
            String typeOther, Double latitude, Double longitude) {
        if (location == null) return true;

        // Names are compared trimmed, with null equal to "", so " Ana" and "Ana" count as
        // unchanged.
        if (!same(location.name == null ? "" : location.name.trim(), name == null ? "" : name.trim()))
            return true;

        // INVALID_ENUM is treated as null on both sides, so the two never count as a change
        // between each other.
        LocationType knownType = location.type == LocationType.INVALID_ENUM ? null : location.type;
        if (type == LocationType.INVALID_ENUM) type = null;
        if (knownType != type) return true;
        // The "other" text is compared only when the type is OTHER and the types already match.
        if (type == LocationType.OTHER && !same(trimmed(location.typeOther), trimmed(typeOther)))
            return true;

        // A missing latitude or longitude counts as no change in position, not as clearing the
        // stored point.
        if (latitude != null && longitude != null) {
            if (!location.hasPoint()) return true;
            // Coordinates are compared exactly, so 1.0 against 1.0000001 counts as moved.
            return !latitude.equals(location.gpsLatitude) || !longitude.equals(location.gpsLongitude);
        }
        return false;
    }

    /** The point to show: the staged one when it has a position, otherwise the stored one. */
    public static Map<String, String> pointToShow(Location stored, Map<String, String> staged) {
        var point = new LinkedHashMap<String, String>();

        // The staged point is used only when both coordinates are filled. A half-filled staged
        // point falls back wholly to the stored one, never a mix.
        if (staged != null && !blank(staged.get("gpsLat")) && !blank(staged.get("gpsLon"))) {
            for (var key : new String[]{"gpsLat", "gpsLon", "gpsAlt", "gpsAcc"}) {
                // Blank altitude or accuracy keys are left out, not stored as "".
                if (!blank(staged.get(key))) point.put(key, staged.get(key).trim());
            }
            return point;
        }
        if (stored != null && stored.hasPoint()) {
            point.put("gpsLat", stored.gpsLatitude.toString());
            point.put("gpsLon", stored.gpsLongitude.toString());
            if (stored.gpsAltitude != null) point.put("gpsAlt", stored.gpsAltitude.toString());
            if (stored.gpsAccuracy != null) point.put("gpsAcc", stored.gpsAccuracy.toString());
        }
        return point;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean same(String a, String b) {
        return a.equals(b);
    }
}
