package org.zendazo.hds.explorer.main.details;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;

/**
 * Which lines the member-details page shows for a member's status, relationship to the head
 * and occupation.
 */
public final class MemberPageLines {

    /** The occupation code that means "Other"; only it shows the free text beside it. */
    public static final String OTHER_OCCUPATION = "11";

    /** The member's status, decided from the residence kind. */
    public enum Status {
        RESIDENT,
        OUT_MIGRATED,
        DECEASED,
        NONE
    }

    /** How the relationship to the head is grouped. */
    public enum Relation {
        HEAD,
        OF_HEAD,
        NOT_RELATED,
        UNKNOWN
    }

    private MemberPageLines() {}

    /** The status for a residence; an unknown residence has none. */
    public static Status status(MemberResidence residence) {
        if (residence == null) return Status.NONE;
        // Every residence kind other than the three below, including UNKNOWN, shows no status.
        switch (residence.kind) {
            case RESIDENT:    return Status.RESIDENT;
            case MOVED_OUT:   return Status.OUT_MIGRATED;
            case DIED:        return Status.DECEASED;
            default:          return Status.NONE;
        }
    }

    /** The string resource for a status, or 0 for none. */
    public static int statusLabel(Status status) {
        // Callers must test for 0 before resolving the resource.
        switch (status) {
            case RESIDENT:      return R.string.member_filter_na_status_lbl;
            case OUT_MIGRATED:  return R.string.member_details_endtype_ext_lbl;
            case DECEASED:      return R.string.su_member_status_deceased;
            default:            return 0;
        }
    }

    /** "Outmigrated on" / "died on" for an ended residence, or 0 otherwise. */
    public static int endLine(MemberResidence residence) {
        if (residence == null) return 0;
        switch (residence.kind) {
            case MOVED_OUT:  return R.string.su_details_outmigrated_on;
            case DIED:       return R.string.su_details_died_on;
            default:         return 0;
        }
    }

    /**
     * Every relationship besides head, not related, don't know and invalid is grouped as a
     * relative of the head.
     */
    public static Relation relation(HeadRelationshipType relationship) {
        if (relationship == null) return Relation.UNKNOWN;
        switch (relationship) {
            case HEAD_OF_HOUSEHOLD: return Relation.HEAD;
            case NOT_RELATED:       return Relation.NOT_RELATED;
            case DONT_KNOW:
            case INVALID_ENUM:      return Relation.UNKNOWN;
            default:                return Relation.OF_HEAD;
        }
    }

    /** The string resource for an occupation code, or 0 for one it does not recognise. */
    public static int occupationLabel(String code) {
        if (code == null) return 0;
        // Codes are compared after trimming, so " 3" maps like "3"; codes like "03" are not
        // recognised.
        switch (code.trim()) {
            case "1":   return R.string.su_member_occupation_1;
            case "2":   return R.string.su_member_occupation_2;
            case "3":   return R.string.su_member_occupation_3;
            case "4":   return R.string.su_member_occupation_4;
            case "5":   return R.string.su_member_occupation_5;
            case "6":   return R.string.su_member_occupation_6;
            case "7":   return R.string.su_member_occupation_7;
            case "8":   return R.string.su_member_occupation_8;
            case "9":   return R.string.su_member_occupation_9;
            case "10":  return R.string.su_member_occupation_10;
            case "11":  return R.string.su_member_occupation_11;
            case "888": return R.string.su_member_occupation_refused;
            case "999": return R.string.su_member_occupation_dont_know;
            default:    return 0;
        }
    }

    /**
     * The occupation line: the label (or the code when there is no label), followed by the
     * free text only for "Other".
     */
    public static String occupationText(String code, String label, String other) {
        if (code == null || code.trim().isEmpty()) return "";
        // Falls back to the trimmed code, so "7" with no label shows "7".
        String word = label == null ? code.trim() : label;
        // Free text beside any code but "11" is dropped; "11" with "Fisher " gives "label ·
        // Fisher".
        if (OTHER_OCCUPATION.equals(code.trim()) && other != null && !other.trim().isEmpty()) {
            return word + " · " + other.trim();
        }
        return word;
    }

    /** The update round is shown only when there is one. */
    public static boolean showsUpdateRound(Integer updateRound) {
        return updateRound != null;
    }
}
