/*
 * Pure static mappers that turn trimmed survey answer codes into HDS enums or option ids; most
 * return null for a null or unrecognised code, while toMaritalStatus falls back to SINGLE. quoted
 * and headRelationshipTypeExpression wrap a resulting code as a single-quoted literal, with ''
 * standing for no value. toReasonVisit inverts toVisitReason by probing its codes. The string
 * constants name the survey answer codes that callers compare against.
 */
package org.zendazo.hds.explorer.main.hdsforms.listing;

import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MaritalStatus;
import org.zendazo.hds.explorer.model.enums.NoVisitReason;
import org.zendazo.hds.explorer.model.enums.VisitLocationItem;
import org.zendazo.hds.explorer.model.enums.VisitReason;

/**
 * Pure mappers from Household Listing answers to HDS codes. Survey answer codes are kept
 * verbatim in the switch labels.
 */
public final class HhlMappers {

    public static final String NO = "0";
    public static final String YES = "1";

    public static final String RELATION_HEAD_SELF = "1";
    public static final String REFUSED = "888";
    public static final String DONT_KNOW = "999";

    public static final String VISIT_PLACE_HOME = "1";
    public static final String VISIT_REASON_NEW_HOUSEHOLD = "3";
    public static final String WHY_NOT_VISIT_NO_RESPONDENT = "5";

    /** Below this age the marital status is always SINGLE. */
    public static final int MARITAL_STATUS_MIN_AGE = 10;

    /** Whether the answer is the YES code. */
    public static boolean isYes(String raw) {
        // The answer is trimmed before comparing, so " 1 " counts as YES, while null or any other
        // code gives false.
        return raw != null && YES.equals(raw.trim());
    }

    /** Normalizes "Full Name" from optional parts: trimmed + single‑space joined. */
    public static String fullName(String firstName, String otherNames, String lastName) {
        // Null parts and parts blank after trimming are skipped, and runs of inner whitespace
        // collapse to one space. For example, (" Ana ", null, "de  Sousa") gives "Ana de Sousa",
        // and three blank parts give "".
        var sb = new StringBuilder();
        for (var part : new String[]{firstName, otherNames, lastName}) {
            if (part == null) continue;
            var t = part.trim();
            if (t.isEmpty()) continue;
            // A space is added only once a part is already present, so the result never starts
            // with a separator.
            if (sb.length() > 0) sb.append(' ');
            sb.append(t.replaceAll("\\s+", " "));
        }
        return sb.toString();
    }

    /**
     * Marital status maps from the survey status (1-6), but anyone younger than
     * {@link #MARITAL_STATUS_MIN_AGE} is recorded as SINGLE.
     */
    public static MaritalStatus toMaritalStatus(String status, int age) {
        // The age test comes first, so any age below 10 gives SINGLE whatever the status. This
        // includes the -1 that HhlCalls.ageOf returns for a blank or unreadable birth date.
        // Unknown status codes also fall back to SINGLE.
        if (age < MARITAL_STATUS_MIN_AGE || status == null) return MaritalStatus.SINGLE;
        return switch (status.trim()) {
            // Codes 1 and 2 both map to MARRIED, so the difference between them is not kept.
            case "1", "2" -> MaritalStatus.MARRIED;
            case "3" -> MaritalStatus.SINGLE;
            case "4" -> MaritalStatus.SEPARATED_DIVORCED;
            case "5" -> MaritalStatus.WIDOWED;
            case "6" -> MaritalStatus.LIVING_TOGHETER;
            default -> MaritalStatus.SINGLE;
        };
    }

    public static HeadRelationshipType toHeadRelationshipType(String raw) {
        if (raw == null) return null;
        // Several survey codes collapse onto one relationship type. For example, "3", "4" and "10"
        // all give SON_DAUGHTER. An unlisted code gives null, which headRelationshipTypeExpression
        // turns into ''.
        return switch (raw.trim()) {
            case "1" -> HeadRelationshipType.HEAD_OF_HOUSEHOLD;
            case "2" -> HeadRelationshipType.SPOUSE;
            case "3", "4", "10" -> HeadRelationshipType.SON_DAUGHTER;
            case "5" -> HeadRelationshipType.BROTHER_SISTER;
            case "6" -> HeadRelationshipType.GRANDCHILD;
            case "7" -> HeadRelationshipType.PARENT;
            case "8", "13", "14" -> HeadRelationshipType.NOT_RELATED;
            case "9", "11", "12", "15" -> HeadRelationshipType.OTHER_RELATIVE;
            default -> null;
        };
    }

    public static Gender toGender(String raw) {
        if (raw == null) return null;
        return switch (raw.trim()) {
            case "1" -> Gender.MALE;
            case "2" -> Gender.FEMALE;
            default -> null;
        };
    }

    /** Maps the survey religion answer to a religion option id. */
    public static String toReligionType(String raw) {
        if (raw == null) return null;
        return switch (raw.trim()) {
            case "1" -> "REL_02";
            case "2" -> "REL_04";
            case "3" -> "REL_01";
            case "4" -> "REL_08";
            case "5" -> "REL_03";
            case "6" -> "REL_10";
            case "7" -> "OTHER";
            default -> null;
        };
    }

    /** Maps the survey education answer to an education option id; codes 4-15 become grades 1-12. */
    public static String toEducationType(String raw) {
        if (raw == null) return null;
        return switch (raw.trim()) {
            // Codes 1 and 3 both map to NO_EDU.
            case "1" -> "NO_EDU";
            case "2" -> "EDU_INF";
            case "3" -> "NO_EDU";
            case "16" -> "EDU_CERT";
            case "17" -> "EDU_DIP";
            case "18" -> "EDU_03";
            case "19" -> "EDU_04";
            case "20" -> "EDU_05";
            // The REFUSED and DONT_KNOW codes both become UNK.
            case "888", "999" -> "UNK";
            default -> {
                try {
                    // Numeric codes 4 to 15 become grades 1 to 12. For example, "7" gives 7 - 3 =
                    // 4, formatted as "GRD_04". A non-numeric code throws NumberFormatException
                    // and ends up as null, as does any number outside 4 to 15.
                    int code = Integer.parseInt(raw.trim());
                    if (code >= 4 && code <= 15) yield String.format("GRD_%02d", code - 3);
                } catch (NumberFormatException ignored) {
                }
                yield null;
            }
        };
    }

    public static VisitReason toVisitReason(String raw) {
        if (raw == null) return null;
        return switch (raw.trim()) {
            case "1" -> VisitReason.UPDATE_ROUNDS;
            case "2" -> VisitReason.BASELINE;
            case "3" -> VisitReason.NEW_HOUSEHOLD;
            case "4" -> VisitReason.DATA_CLEANING;
            case "5" -> VisitReason.OTHER;
            default -> null;
        };
    }

    public static String toReasonVisit(VisitReason reason) {
        if (reason == null) return null;
        // This is a reverse lookup that runs each survey code through toVisitReason and returns
        // the first match. Codes added to toVisitReason must also be listed here, or their reasons
        // map back to null.
        for (var code : new String[]{"1", "2", "3", "4", "5"}) {
            if (toVisitReason(code) == reason) return code;
        }
        return null;
    }

    public static NoVisitReason toNoVisitReason(String raw) {
        if (raw == null) return null;
        return switch (raw.trim()) {
            case "1" -> NoVisitReason.HOUSE_NOT_FOUND;
            case "2" -> NoVisitReason.HOUSE_DESTROYED;
            case "3" -> NoVisitReason.HOUSE_ABANDONED;
            case "4" -> NoVisitReason.HOUSE_VACANT;
            case "5" -> NoVisitReason.NO_RESPONDENT;
            // Codes 6 and 7 both map to OTHER, so converting back cannot tell them apart. The
            // REFUSED code 888 maps to REFUSE, while 999 has no case and gives null.
            case "6", "7" -> NoVisitReason.OTHER;
            case "888" -> NoVisitReason.REFUSE;
            default -> null;
        };
    }

    public static VisitLocationItem toVisitLocation(String raw) {
        if (raw == null) return null;
        return switch (raw.trim()) {
            case "1" -> VisitLocationItem.HOME;
            case "2" -> VisitLocationItem.OTHER_PLACE;
            default -> null;
        };
    }

    /** Code value quoted ('&lt;code&gt;'), or '' when null. */
    public static String quoted(String code) {
        // A null code gives the empty literal ''. A non-null code is wrapped as is, so "REL_02"
        // becomes 'REL_02'.
        return code == null ? "''" : "'" + code + "'";
    }

    /** Quoted head-relationship code for a survey relationship answer. */
    public static String headRelationshipTypeExpression(String code) {
        // An unrecognised relationship answer yields a null type, which becomes the quoted empty
        // value ''.
        var type = toHeadRelationshipType(code);
        return quoted(type == null ? null : type.code);
    }

    /** Whether the residency answer is YES. */
    public static boolean isRegistered(String residesRaw) {
        // Residency uses the same YES check as isYes, so only a trimmed "1" counts as registered.
        return isYes(residesRaw);
    }

    private HhlMappers() {
    }
}
