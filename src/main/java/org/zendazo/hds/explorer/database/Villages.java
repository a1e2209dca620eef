/*
 * Resolves household codes to village names in two batched lookups: ofMembers gathers the distinct
 * household codes of its members, loads those households with one query and passes them to
 * ofHouseholds. That method gathers their region codes, loads those regions with one query, and
 * maps each household code to its region's name. Lookups are case-sensitive.
 */
package org.zendazo.hds.explorer.database;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;

/**
 * Turns household codes into readable village (region) names, keyed by household code.
 */
public final class Villages {

    private Villages() {}

    /** Village names for the households behind {@code members}, keyed by household code. */
    public static Map<String, String> ofMembers(BoxStore store, Collection<Member> members) {
        Set<String> codes = new LinkedHashSet<>();
        if (members != null) {
            for (Member member : members) {
                // Null members and members without a household code are skipped, and the set keeps
                // each code once so the query lists no duplicates.
                if (member != null && member.householdCode != null) codes.add(member.householdCode);
            }
        }
        // Returning early means oneOf is never run with an empty array; the caller still gets a
        // new mutable map.
        if (codes.isEmpty()) return new HashMap<>();

        List<Household> households = store.boxFor(Household.class)
                .query(Household_.code.oneOf(codes.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find();
        return ofHouseholds(store, households);
    }

    /** Village names for a batch of households, by household code. */
    public static Map<String, String> ofHouseholds(BoxStore store, Collection<Household> households) {
        Map<String, String> byCode = new HashMap<>();
        if (households == null || households.isEmpty()) return byCode;

        Set<String> regionCodes = new LinkedHashSet<>();
        for (Household household : households) {
            if (household != null && household.region != null) regionCodes.add(household.region);
        }
        // When no household has a region, no region query runs and the map stays empty.
        if (regionCodes.isEmpty()) return byCode;

        Map<String, String> regionNames = new HashMap<>();
        List<Region> regions = store.boxFor(Region.class)
                .query(Region_.code.oneOf(regionCodes.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().find();
        for (Region region : regions) {
            // a blank name would render as nothing at all, so fall back to the code
            String name = region.name == null || region.name.trim().isEmpty() ? region.code : region.name.trim();
            regionNames.put(region.code, name);
        }

        for (Household household : households) {
            // Households without a code or region get no key, so callers must allow for absent
            // entries.
            if (household == null || household.code == null || household.region == null) continue;
            String name = regionNames.get(household.region);
            // A region code with no stored region stands in as the name, e.g. region "R9" not
            // found gives "R9".
            byCode.put(household.code, name != null ? name : household.region);
        }
        return byCode;
    }
}
