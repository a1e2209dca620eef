package org.zendazo.hds.explorer.main.hdsforms.migration;

/**
 * Answer codes and mappings for the migration forms, kept free of Android.
 *
 * <p>Screening / confirmation answers: {@link #DOC_YES} = "1", {@link #DOC_NO} = "0".
 * Documentation type: 1 joined an existing HH, 2 formed a new HH, 3 returned
 * home. "Not from this HDSS" is code 0. The migration reasons are
 * 1 Marital change, 2 New house, 3 Work, 4 Health reason, 5 Displacement
 * during conflict, 6 Displacement during natural disaster, 7 Displacement other
 * reason, 8 Education, 9 Resettlement, 10 Retirement, 11 Family support, 12
 * Other, 888 Refused to answer, 999 Don't know.
 */
public final class MigrationMappers {

    private MigrationMappers() {
    }

    public static final String DOC_YES = "1";
    public static final String DOC_NO = "0";
    /** Kebele code for "this migrant is not from this HDSS". */
    public static final String DOC_NOT_FROM_HDSS = "0";

    public static final String DOC_JOINED_EXISTING = "1";
    public static final String DOC_FORMED_NEW = "2";

    public static final String DOC_TYPE_INTERNAL = "1";      // joined an existing HH
    public static final String DOC_TYPE_IN_MIGRATION = "2";  // formed a new HH
    public static final String DOC_TYPE_RETURN = "3";        // returned home

    public static final String SCREEN_IN = "1";
    public static final String SCREEN_OUT = "2";

    /** Relationship-to-household-head code "1" = head. */
    public static final String RELATION_HEAD = "1";

    /** Reason code that asks for the marital change. */
    public static final String DOC_REASON_MARITAL_CHANGE = "1";

    public static final String DONT_KNOW = "999";
    public static final String REFUSED = "888";

    /** Event type for a documentation-type code; {@code null} for any other code. */
    public static String toInMigrationType(String eventType) {
        // The documentation code is normalised first, so "'02'" and "2" both give "XEN".
        String doc = docCode(eventType);

        switch (doc) {
            case DOC_TYPE_INTERNAL: return "ENT";     // joined an existing household
            case DOC_TYPE_IN_MIGRATION:
            // Formed a new household and returned home both map to the same event type.
            // toExtMigrationType tells them apart.
            case DOC_TYPE_RETURN: return "XEN";     // formed a new HH / returned home
            default:  return null;
        }
    }

    /** External migration type for a documentation-type code; {@code null} for any other code. */
    public static String toExtMigrationType(String eventType) {
        String doc = docCode(eventType);

        switch (doc) {
            case DOC_TYPE_IN_MIGRATION: return "ENTRY";
            case DOC_TYPE_RETURN: return "REENTRY";
            default:  return null;
        }
    }

    /**
     * Reason code to reason name; null for unknown codes. Codes 1..9 also accept the forms
     * "01".."09".
     */
    public static String toMigrationReason(String reason) {
        String doc = docCode(reason);
        switch (doc) {
            case "1": return "MARITAL_CHANGE";
            case "2": return "NEW_HOUSE";
            case "3": return "WORK";
            case "4": return "HEALTH_REASON";
            case "5": return "DISPLACEMENT_CONFLICT";
            case "6": return "DISPLACEMENT_DISASTER";
            case "7": return "DISPLACEMENT_OTHER";
            case "8": return "EDUCATION";
            case "9": return "RESETTLEMENT";
            case "10": return "RETIREMENT";
            case "11": return "FAMILY_SUPPORT";
            case "12": return "OTHER";
            case REFUSED:  return "REFUSED";
            case DONT_KNOW: return "DONT_KNOW";
            default:  return null;
        }
    }

    /** True when the reason needs a free-text description (7 displacement other reason, 12 other). */
    public static boolean reasonNeedsText(String reason) {
        String doc = docCode(reason);
        return "7".equals(doc) || "12".equals(doc);
    }

    /** True when this reason asks for the marital change. */
    public static boolean reasonAsksMaritalChange(String reason) {
        return DOC_REASON_MARITAL_CHANGE.equals(docCode(reason));
    }

    /** Relationship is 16 (the respondent) but the chosen member is a different one. */
    public static boolean selfContradictsRespondent(String relationField, String respConsentId, String selectedMemberId) {
        // A null respConsentId or selectedMemberId is read as "", so two missing ids count as the
        // same member.
        return DOC_RESPONDENT_SELF.equals(clean(relationField))
                && !clean(respConsentId).equals(clean(selectedMemberId));
    }

    /** True when the kebele answer names a real HDSS kebele; blank, 0, 888 and 999 do not. */
    public static boolean isHdssKebeleAnswer(String kebele) {
        // "00" is reduced to "0" by docCode, so it is also treated as not from this HDSS.
        String doc = docCode(kebele);
        return !doc.isEmpty()
                && !DOC_NOT_FROM_HDSS.equals(doc)
                && !REFUSED.equals(doc)
                && !DONT_KNOW.equals(doc);
    }

    public static final int DURATION_YEARS_MAX = 120;

    /**
     * A duration is valid when blank, 888 refused or 999 don't know, or a whole
     * number in 0..120 that is not greater than the member's age (when known).
     */
    public static boolean durationYearsValid(String durationYears, String memberAge) {
        String years = clean(durationYears);
        // The refusal codes are checked before the range check, because 888 and 999 are above the
        // maximum of 120.
        if (years.isEmpty() || REFUSED.equals(years) || DONT_KNOW.equals(years)) return true;
        Integer value = wholeNumber(years);
        if (value == null || value < 0 || value > DURATION_YEARS_MAX) return false;
        Integer age = wholeNumber(memberAge);
        // An age that is blank or not a whole number does not limit the duration. For example,
        // duration "30" with age "25" fails, while age "" passes.
        return age == null || value <= age;
    }

    /** Relationship-to-head code for "Other". */
    public static final String DOC_RELATION_OTHERS = "15";
    /** Relationship-to-head code for the respondent. */
    public static final String DOC_RESPONDENT_SELF = "16";

    /** Relationship-to-head code -> relationship type; {@code null} for unknown codes. */
    public static String toHeadRelationshipType(String hhRelationType) {
        String rel = clean(hhRelationType);
        // Codes are not passed through docCode here, so "01" gives null rather than "HOH".
        switch (rel) {
            case RELATION_HEAD: return "HOH";
            case "2": return "SPO";
            case "3":
            case "4":
            case "10": return "SON";
            case "5": return "BRO";
            case "6": return "GCH";
            case "7": return "PAR";
            case "8":
            case "13":
            case "14": return "NOR";
            case "9":
            case "11":
            case "12":
            case "15":
                return "OTH";
            default: return null;
        }
    }

    /** Single-quote a value; {@code null} becomes an empty quoted string. */
    public static String quoted(String value) {
        return value == null ? "''" : "'" + value + "'";
    }

    /** Strip the single quotes around a value; {@code null} or "null" give an empty string. */
    public static String unquote(String value) {
        // The text "null", as a form may produce, is treated like a missing value.
        if (value == null || "null".equals(value.trim())) return "";
        String v = value.trim();
        // The length check greater than 1 stops a lone "'" from being cut to an empty string by
        // substring.
        if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) {
            v = v.substring(1, v.length() - 1);
        }
        return v.trim();
    }

    private static String clean(String value) {
        return unquote(value);
    }

    /**
     * Strip the leading zero off two-character codes 00..09. Any other value is
     * returned cleaned but otherwise unchanged.
     */
    static String docCode(String value) {
        String v = clean(value);
        // Only exactly two characters starting with 0 are changed. "0" and "007" stay as they are,
        // so "0" keeps meaning not from this HDSS.
        return v.matches("0\\d") ? v.substring(1) : v;
    }

    /** Whole-number parse of a (possibly quoted) answer; null for blank/non-numeric. */
    static Integer wholeNumber(String value) {
        String v = unquote(value);
        try {
            // Integer.parseInt accepts a leading sign, so "-3" parses. Callers check the range
            // themselves.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
