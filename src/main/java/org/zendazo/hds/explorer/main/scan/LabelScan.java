package org.zendazo.hds.explorer.main.scan;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdRelocation;
import org.zendazo.hds.explorer.model.HouseholdRelocation_;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;

/**
 * Turns a scanned label into the location or household this tablet holds for it, offline.
 *
 * <p>Nothing here edits anything.
 */
public final class LabelScan {

    /**
     * The four results of a scan; only NOT_ON_TABLET refers to a well-formed label that found
     * nothing.
     */
    public enum Outcome {
        /** Not an HDSS label. Not an error. */
        NOT_HDSS_LABEL,
        /** HDSS format, but the code is nowhere on this tablet. */
        NOT_ON_TABLET,
        /** A location this tablet holds. */
        LOCATION,
        /** A household this tablet holds. */
        HOUSEHOLD,
    }

    public final Outcome outcome;

    /** The scanned code, when there was one. */
    public final String code;

    /** Set for {@link Outcome#LOCATION}. */
    public final Location location;

    /** Set for {@link Outcome#HOUSEHOLD}. */
    public final Household household;

    /** Readable name of the area the item sits in, when it is outside the configured areas. */
    public final String outsideArea;

    /** What the household's scan should lead with. Set for {@link Outcome#HOUSEHOLD}. */
    public final HouseholdAtDoor atDoor;

    private LabelScan(Outcome outcome, String code, Location location,
                      Household household, String outsideArea, HouseholdAtDoor atDoor) {
        this.outcome = outcome;
        this.code = code;
        this.location = location;
        this.household = household;
        this.outsideArea = outsideArea;
        this.atDoor = atDoor;
    }

    /**
     * @param scopeOrNull when set, anything outside it is flagged with its area name
     */
    public static LabelScan resolve(BoxStore store, String scanned, AreaScope scopeOrNull) {
        // Parsing never throws, so a scan that is not a label always ends in NOT_HDSS_LABEL.
        HdssLabel label = HdssLabel.parse(scanned);

        switch (label.kind) {
            case LOCATION: {
                // Codes are looked up case-sensitively, and only the first match is used when
                // several rows share a code.
                Location location = store.boxFor(Location.class).query()
                        .equal(Location_.code, label.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .build().findFirst();
                if (location == null) {
                    return notOnTablet(label.code);
                }
                // The area name is looked up only when a scope is given and it rejects the
                // location; otherwise outsideArea stays null, which means "inside".
                String outside = scopeOrNull != null && !scopeOrNull.allows(location)
                        ? areaName(store, location.region) : null;
                return new LabelScan(Outcome.LOCATION, label.code, location, null, outside, null);
            }
            case HOUSEHOLD: {
                Household household = store.boxFor(Household.class).query()
                        .equal(Household_.code, label.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .build().findFirst();
                if (household == null) {
                    return notOnTablet(label.code);
                }
                // Scope is checked against the household itself, not the location it sits in.
                String outside = scopeOrNull != null && !scopeOrNull.allows(household)
                        ? areaName(store, household.region) : null;
                // Only this household's relocations are fetched, found by its stored code rather
                // than by the scanned text.
                HouseholdAtDoor atDoor = HouseholdAtDoor.of(household,
                        store.boxFor(HouseholdRelocation.class).query()
                                .equal(HouseholdRelocation_.householdCode, household.code,
                                        QueryBuilder.StringOrder.CASE_SENSITIVE)
                                .build().find());
                return new LabelScan(Outcome.HOUSEHOLD, label.code, null, household, outside, atDoor);
            }
            case NOT_HDSS:
            default:
                // Every field but the outcome is null here, including code.
                return new LabelScan(Outcome.NOT_HDSS_LABEL, null, null, null, null, null);
        }
    }

    private static LabelScan notOnTablet(String code) {
        return new LabelScan(Outcome.NOT_ON_TABLET, code, null, null, null, null);
    }

    private static String areaName(BoxStore store, String regionCode) {
        // Without a region code the area still shows as "?", so isOutsideAreas stays true for an
        // item outside scope.
        if (regionCode == null || regionCode.trim().isEmpty()) return "?";
        Region region = store.boxFor(Region.class).query()
                .equal(Region_.code, regionCode, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
        if (region != null && region.name != null && !region.name.trim().isEmpty()) {
            return region.name;
        }
        // Falls back to the raw region code when the region is missing or has no name.
        return regionCode;
    }

    /** Whether the scanned item lies outside the configured areas. */
    public boolean isOutsideAreas() {
        return outsideArea != null;
    }
}
