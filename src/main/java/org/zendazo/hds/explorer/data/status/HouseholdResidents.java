package org.zendazo.hds.explorer.data.status;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.model.Residency;

/**
 * How many people live in each household, counted from its active residencies.
 */
public final class HouseholdResidents {

    private HouseholdResidents() {
    }

    /**
     * The number of residents per household code: each active residency whose member still exists
     * counts once, and a member with two active residencies in the same household counts once.
     * Households with nobody counted are absent from the map.
     */
    public static Map<String, Integer> count(List<Residency> activeResidencies, Set<String> existingMemberCodes) {
        // Households are kept in the order of their first counted residency.
        Map<String, Integer> counts = new LinkedHashMap<>();
        // With either input null, nothing is counted.
        if (activeResidencies == null || existingMemberCodes == null) return counts;
        Set<String> seen = new HashSet<>();
        for (Residency residency : activeResidencies) {
            if (residency == null || residency.householdCode == null || residency.memberCode == null) continue;
            if (!existingMemberCodes.contains(residency.memberCode)) continue;
            // The line break keeps pairs such as ("ab","c") and ("a","bc") apart, as long as codes
            // contain no line break.
            if (!seen.add(residency.householdCode + '\n' + residency.memberCode)) continue;
            Integer n = counts.get(residency.householdCode);
            counts.put(residency.householdCode, n == null ? 1 : n + 1);
        }
        return counts;
    }
}
