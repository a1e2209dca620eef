/*
 * Immutable snapshot of the six correctable household attributes, built from a household, from
 * form answers or from a saved map, always through one constructor so every source is normalized
 * alike: the name is trimmed, blanks become null, and institution fields are cleared unless the
 * type allows them. Snapshots are compared with sameAs, round-tripped through toMap and fromMap,
 * copied onto a correction row, and written back to a household either partially (applyTo) or in
 * full (restoreTo).
 */
package org.zendazo.hds.explorer.main.hdsforms;

import j$.util.Objects;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdCorrection;
import org.zendazo.hds.explorer.model.enums.HouseholdInstitutionType;
import org.zendazo.hds.explorer.model.enums.HouseholdType;

/**
 * The correctable household attributes of a household-correction form. Blank
 * values are normalized to null.
 */
public final class HouseholdCorrectionValues {

    /** The household {@code type} of an institutional household. */
    static final String INSTITUTIONAL = "INSTITUTIONAL";

    /** The {@code institutionType} answered as "other" sub-type. */
    static final String INSTITUTION_OTHER = "OTH";

    /**
     * Null means blank for every field.
     */
    public final String name;
    public final String type;
    public final String institutionType;
    public final String institutionTypeOther;
    public final String residence;
    public final String cbhi;

    private HouseholdCorrectionValues(String name, String type, String institutionType,
                                      String institutionTypeOther, String residence, String cbhi) {
        // Only the name is trimmed; other non-blank values keep their spaces, e.g. residence " B"
        // stays " B".
        this.name = blankAsNull(name == null ? null : name.trim());
        this.type = blankAsNull(type);

        // the institution sub-type only exists for an institutional household;
        // the "other" description only for the "other" sub-type
        boolean institutional = INSTITUTIONAL.equals(this.type);
        // A type other than INSTITUTIONAL drops any institutionType; an INSTITUTIONAL type whose
        // institutionType is not OTH drops the other description.
        this.institutionType = institutional ? blankAsNull(institutionType) : null;
        this.institutionTypeOther = institutional && INSTITUTION_OTHER.equals(this.institutionType)
                ? blankAsNull(institutionTypeOther) : null;
        this.residence = blankAsNull(residence);
        this.cbhi = blankAsNull(cbhi);
    }

    /** The existing household's current values — the before-state of a correction. */
    public static HouseholdCorrectionValues of(Household household) {
        // Enum fields become their codes, so this compares equal to form answers holding the same
        // codes.
        return new HouseholdCorrectionValues(
                household.name,
                household.type == null ? null : household.type.code,
                household.institutionType != null ? household.institutionType.code : null,
                household.institutionTypeOther,
                household.residence,
                household.cbhi);
    }

    /** A captured correction's values, blank fields normalized away. */
    public static HouseholdCorrectionValues answered(String name, String type, String institutionType,
                                                     String institutionTypeOther, String residence, String cbhi) {
        return new HouseholdCorrectionValues(name, type, institutionType, institutionTypeOther, residence, cbhi);
    }

    /** Rebuilds values from a map ({@link #toMap} reversed). */
    public static HouseholdCorrectionValues fromMap(Map<String, String> map) {
        // Missing keys and the empty strings toMap writes both come back as null.
        return new HouseholdCorrectionValues(
                map.get("name"),
                map.get("type"),
                map.get("institutionType"),
                map.get("institutionTypeOther"),
                map.get("residence"),
                map.get("cbhi"));
    }

    /** Map form of the values; blanks are stored as empty strings. */
    public Map<String, String> toMap() {
        // All six keys are always present, so fromMap reads back exactly these values.
        Map<String, String> map = new HashMap<>();
        map.put("name", nullAsEmpty(name));
        map.put("type", nullAsEmpty(type));
        map.put("institutionType", nullAsEmpty(institutionType));
        map.put("institutionTypeOther", nullAsEmpty(institutionTypeOther));
        map.put("residence", nullAsEmpty(residence));
        map.put("cbhi", nullAsEmpty(cbhi));
        return map;
    }

    public boolean sameAs(HouseholdCorrectionValues other) {
        // Field-by-field equality after normalization; a null other is never the same.
        return other != null
                && Objects.equals(name, other.name)
                && Objects.equals(type, other.type)
                && Objects.equals(institutionType, other.institutionType)
                && Objects.equals(institutionTypeOther, other.institutionTypeOther)
                && Objects.equals(residence, other.residence)
                && Objects.equals(cbhi, other.cbhi);
    }

    /** Applies only the corrected (non-blank) values. */
    public void applyTo(Household household) {
        if (name != null) {
            household.name = name;
        }
        // Type and institution fields change together: a new non-institutional type also clears
        // institutionType and institutionTypeOther, while a blank type leaves all three untouched.
        if (type != null) {
            household.type = HouseholdType.getFrom(type);
            household.institutionType = institutionType == null ? null : HouseholdInstitutionType.getFrom(institutionType);
            household.institutionTypeOther = institutionTypeOther;
        }
        if (residence != null) {
            household.residence = residence;
        }
        if (cbhi != null) {
            household.cbhi = cbhi;
        }
    }

    /** Sets every value back, blanks included. */
    public void restoreTo(Household household) {
        // Unlike applyTo, null values clear the household attributes.
        household.name = name;
        household.type = type == null ? null : HouseholdType.getFrom(type);
        household.institutionType = institutionType != null ? HouseholdInstitutionType.getFrom(institutionType) : null;
        household.institutionTypeOther = institutionTypeOther;
        household.residence = residence;
        household.cbhi = cbhi;
    }

    /** Copies the values onto the correction row. */
    public void writeTo(HouseholdCorrection correction) {
        // Blank values reach the correction as null, and types stay as code strings.
        correction.householdName = name;
        correction.householdType = type;
        correction.institutionType = institutionType;
        correction.institutionTypeOther = institutionTypeOther;
        correction.residence = residence;
        correction.cbhi = cbhi;
    }

    private static String blankAsNull(String value) {
        // Whitespace-only strings become null; other values are returned untrimmed.
        return value == null || value.trim().isEmpty() ? null : value;
    }

    private static String nullAsEmpty(String value) {
        return value == null ? "" : value;
    }
}
