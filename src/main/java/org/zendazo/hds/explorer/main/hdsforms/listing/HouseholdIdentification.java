package org.zendazo.hds.explorer.main.hdsforms.listing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.forms.model.HForm;

/**
 * Household-level answers shared by forms of the same household: the household's residence
 * and region, the head's name and the name of the fieldworker collecting the record.
 * All answers are plain strings keyed by the column name they answer.
 */
public final class HouseholdIdentification {

    /** Form column name -> the {@code hierarchyN} region level it shows. */
    public static final String[][] LOCATION_LEVELS = {
            {"adminRegionName", "hierarchy1"},
            {"districtName", "hierarchy2"},
            {"kebeleName", "hierarchy3"},
            {"villageName", "hierarchy4"},
            {"subvName", "hierarchy5"},
            {"ea", "hierarchy6"},
    };

    private HouseholdIdentification() {
    }

    /** Location answers keyed by region column; a missing hierarchy uses an empty one. */
    public static Map<String, String> location(RegionHierarchy location) {
        // With no hierarchy, all six region keys are still present, each taking whatever the empty
        // hierarchy returns.
        var regions = location != null ? location : RegionHierarchy.empty();
        var map = new LinkedHashMap<String, String>();
        for (var level : LOCATION_LEVELS) {
            // The map keeps the order of LOCATION_LEVELS, so reordering that table reorders the
            // answers.
            map.put(level[0], regions.getName(level[1]));
        }
        return map;
    }

    /**
     * Relabels the form's region columns with the labels given for their hierarchy levels,
     * leaving columns without a level or without a non-blank label untouched.
     */
    public static void labelLevels(HForm form, Function<String, String> labelForHierarchy) {
        if (form == null || labelForHierarchy == null) return;

        // This reverse lookup is built from LOCATION_LEVELS, so a level added there is relabelled
        // as well.
        var hierarchyByName = new LinkedHashMap<String, String>();
        for (var level : LOCATION_LEVELS) {
            hierarchyByName.put(level[0], level[1]);
        }

        for (var group : form.getColumns()) {
            for (var column : group.getColumns()) {
                var hierarchy = hierarchyByName.get(column.getName());
                if (hierarchy == null) continue;
                var label = labelForHierarchy.apply(hierarchy);
                // The label is trimmed before use. A null or blank label keeps the form's own
                // label.
                if (label != null && !label.trim().isEmpty()) column.setLabel(label.trim());
            }
        }
    }

    /** Site title, falling back to the code when the title is blank. */
    public static String siteName(String title, String code) {
        if (title != null && !title.trim().isEmpty()) return title.trim();
        // Never returns null. With both title and code missing, the result is "".
        return code == null ? "" : code.trim();
    }

    /** The fieldworker's first and last name, trimmed. */
    public static String fieldworkerName(User user) {
        if (user == null) return "";
        var first = user.firstName == null ? "" : user.firstName.trim();
        var last = user.lastName == null ? "" : user.lastName.trim();
        // The outer trim drops the joining space when one part is empty. For example, first "Ana"
        // with last null gives "Ana".
        return (first + " " + last).trim();
    }

    /** Household identification for a form attached to a household member. */
    public static Map<String, String> forMember(
            Household household, RegionHierarchy location, User fieldworker) {
        // Key order is residence, the six region columns, headName, then fieldworkerName. A
        // missing household gives "" for both household keys.
        var map = new LinkedHashMap<String, String>();
        map.put("residence", household == null ? "" : blankIfNull(household.residence));
        map.putAll(location(location));
        map.put("headName", household != null ? blankIfNull(household.headName) : "");
        map.put("fieldworkerName", fieldworkerName(fieldworker));
        return map;
    }

    private static String blankIfNull(String value) {
        return value == null ? "" : value;
    }
}
