package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * The kinds of core record. For the core forms the code is the form id, so a form id converts to
 * its entity with {@link #getFrom(String)}; EDITED_LOCATION and HEAD_RELATIONSHIP are records
 * written without a form of their own.
 */
public enum CoreFormEntity {

    /**
     * Each code is a form id, so it must stay equal to the id the form is stored under;
     * getFrom("rawRegion") gives REGION.
     */
    REGION("rawRegion", R.string.core_entity_region_lbl),
    LOCATION("rawLocation", R.string.core_entity_location_lbl),
    EDITED_LOCATION("rawEditedLocation", R.string.core_entity_edited_location_lbl),
    PRE_HOUSEHOLD("rawPreHousehold", R.string.core_entity_pre_household_lbl),
    HOUSEHOLD("rawHousehold", R.string.core_entity_household_lbl),
    VISIT("rawVisit", R.string.core_entity_visit_lbl),
    MEMBER_ENU("rawMemberEnu", R.string.core_entity_member_enu_lbl),
    EXTERNAL_INMIGRATION("rawExternalInMigration", R.string.core_entity_external_inmigration_lbl),
    INMIGRATION("rawInMigration", R.string.core_entity_inmigration_lbl),
    OUTMIGRATION("rawOutMigration", R.string.core_entity_outmigration_lbl),
    DEATH("rawDeath", R.string.core_entity_death_lbl),
    MARITAL_RELATIONSHIP("rawMaritalRelationship", R.string.core_entity_marital_relationship_lbl),
    PREGNANCY_REGISTRATION("rawPregnancyRegistration", R.string.core_entity_pregnancy_reg_lbl),
    PREGNANCY_OUTCOME("rawPregnancyOutcome", R.string.core_entity_pregnancy_out_lbl),
    PREGNANCY_VISIT("rawPregnancyVisit", R.string.core_entity_pregnancy_vis_lbl),
    HEAD_RELATIONSHIP("rawHeadRelationship", R.string.core_entity_head_relationship_lbl),
    CHANGE_HOUSEHOLD_HEAD("rawChangeHead", R.string.core_entity_change_head_lbl),
    CHANGE_PROXY_HEAD("rawHouseholdProxyHead", R.string.core_entity_change_proxy_head_lbl),
    CHANGE_REGION_HEAD("rawChangeRegionHead", R.string.core_entity_change_region_head_lbl),
    HOUSEHOLD_RELOCATION("rawHouseholdRelocation", R.string.core_entity_household_relocation_lbl),
    INCOMPLETE_VISIT("rawIncompleteVisit", R.string.core_entity_incomplete_visit_lbl),
    MEMBER_CORRECTION("rawMemberCorrection", R.string.core_entity_member_correction_lbl),
    MEMBER_UPDATE("rawMemberUpdate", R.string.core_entity_member_update_lbl),
    HOUSEHOLD_CORRECTION("rawHouseholdCorrection", R.string.core_entity_household_correction_lbl),

    /**
     * "-1" is a key like any other, so getFrom("-1") gives INVALID_ENUM rather than null.
     */
    INVALID_ENUM("-1", R.string.invalid_enum_value);

    public final String code;
    /** The string resource of the label shown to the user. */
    public final int name;

    CoreFormEntity(String code, int name) {
        this.code = code;
        // This field holds the label resource; name() still gives the constant's identifier, such
        // as "VISIT".
        this.name = name;
    }

    /**
     * Null and unknown codes, such as the id of an add-on form, give null.
     */
    public static CoreFormEntity getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, CoreFormEntity> MAP;

    static {
        // Enum constants are built before this block runs, so the map is filled here from values()
        // rather than in the constructor.
        MAP = new HashMap<>();
        for (CoreFormEntity item : values()) {
            // Codes must stay distinct across constants. A repeated form id would be overwritten
            // here by the later constant, and the earlier one would never be found.
            MAP.put(item.code, item);
        }
    }
}
