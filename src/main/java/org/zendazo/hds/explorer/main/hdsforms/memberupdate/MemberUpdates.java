package org.zendazo.hds.explorer.main.hdsforms.memberupdate;

import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberUpdate;

/**
 * Rules for the member update form, kept free of Android.
 *
 * <p>Religion and education are stored on the member as the names produced by
 * {@link org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers#toEducationType} /
 * {@code toReligionType}. {@link #eduStatusOf} and {@link #religionAnswerOf}
 * invert that mapping, so a stored value finds its own form answer code again.
 */
public final class MemberUpdates {

    /** Religion answer codes 1..7. */
    private static final String[] RELIGION_ANSWERS =
            {"1", "2", "3", "4", "5", "6", "7"};

    /** Education answer codes 1..20; code 3 is not used. */
    private static final String[] EDUCATION_ANSWERS =
            {"1", "2", "4", "5", "6", "7", "8", "9", "10",
                    "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};

    private MemberUpdates() {}

    /** The answer code that {@code member.religion} (a stored name) corresponds to, or {@code null} when none does. */
    public static String religionAnswerOf(String storedName) {
        // A blank name returns null before the loop, so a blank stored value never matches a code
        // whose mapped name is blank.
        if (isBlank(storedName)) return null;
        for (String code : RELIGION_ANSWERS) {
            // Calling equals on storedName, not on the mapped name, lets the mapper return null
            // for a code without a null check here. The first code in array order wins if two
            // codes map to the same name.
            if (storedName.equals(HhlMappers.toReligionType(code))) {
                return code;
            }
        }
        return null;
    }

    /** The answer code that {@code member.education} (a stored name) corresponds to, or {@code null} when none does. */
    public static String eduStatusOf(String storedName) {
        if (isBlank(storedName)) return null;
        // Code "3" is absent from the array, so a stored name that only code 3 maps to yields null
        // here.
        for (String code : EDUCATION_ANSWERS) {
            if (storedName.equals(HhlMappers.toEducationType(code))) {
                return code;
            }
        }
        return null;
    }

    /**
     * "1" (attended school) when the stored education maps to code 4 or above,
     * otherwise {@code null}.
     */
    public static String everattendedSchoolOf(String storedName) {
        String code = eduStatusOf(storedName);
        if (code == null) return null;
        // The code is parsed as a number, not compared as a string: "10" >= 4 holds numerically,
        // though "10" sorts before "4" as text. Codes 1 and 2 give null, not "0".
        return Integer.parseInt(code) >= 4 ? "1" : null;
    }

    /**
     * Whether the given form type registers the {@code target} person: only the
     * listed form types do; any other form type never does.
     */
    public static boolean registersPerson(String formType, String entityCode, String entityCodes, String target) {
        // A null target or form type returns false; a null entityCode simply never equals target.
        if (target == null || formType == null) return false;
        switch (formType) {
            case "rawPregnancyOutcome":
                // A pregnancy outcome registers everyone listed in entityCodes except entityCode.
                // With entityCode "A" and entityCodes "B; C", target "C" is true and "A" is false.
                return !target.equals(entityCode) && hasCode(entityCodes, target);
            case "rawMemberEnu":
            case "rawExternalInMigration":
                return target.equals(entityCode);
            default:
                return false;
        }
    }

    /** Whether {@code code} is one of the entries of a ';' or ',' separated list. */
    private static boolean hasCode(String codeList, String code) {
        if (codeList == null) return false;
        // Entries are trimmed but not unquoted, so "'B'" does not match "B". Empty entries from
        // ";;" never match a non-empty code.
        for (String token : codeList.split("[;,]")) {
            if (code.equals(token.trim())) return true;
        }
        return false;
    }

    /** Capture the member values this edit replaces, so {@link #restore} can put them back. */
    public static void keepPrevious(MemberUpdate memberUpdate, Member member) {
        // This must run before apply, because apply overwrites these fields. Calling it after
        // apply would make restore bring back the edited values.
        memberUpdate.previousReligion = member.religion;
        memberUpdate.previousEducation = member.education;
        memberUpdate.previousOccupation = member.occupation;
        memberUpdate.previousOtherOccupation = member.otherOccupation;
        memberUpdate.previousPhonePrimary = member.phonePrimary;
        memberUpdate.previousPhoneAlternative = member.phoneAlternative;
        memberUpdate.previousMemberUpdateRound = member.memberUpdateRound;
    }

    /**
     * Write the edit onto the member. Religion, education and occupation left
     * blank keep what is there; the phones are always taken from the edit.
     */
    public static void apply(MemberUpdate memberUpdate, Member member) {
        if (!isBlank(memberUpdate.religion)) {
            member.religion = memberUpdate.religion;
        }
        if (!isBlank(memberUpdate.education)) {
            member.education = memberUpdate.education;
        }
        if (!isBlank(memberUpdate.occupation)) {
            member.occupation = memberUpdate.occupation;
            // otherOccupation changes only together with occupation, so the two stay consistent. A
            // new occupation with a blank "other" clears the old text.
            member.otherOccupation = blankToNull(memberUpdate.otherOccupation);
        }
        // The phones are replaced even when the edit leaves them blank, which clears any stored
        // number. They are not guarded like religion, education and occupation.
        member.phonePrimary = blankToNull(memberUpdate.phonePrimary);
        member.phoneAlternative = blankToNull(memberUpdate.phoneAlternative);

        // A null round keeps the member's current round, so doneInRound still reports the earlier
        // round.
        if (memberUpdate.roundNumber != null) {
            member.memberUpdateRound = memberUpdate.roundNumber;
        }
    }

    /** Put the values captured by {@link #keepPrevious} back on the member. */
    public static void restore(MemberUpdate memberUpdate, Member member) {
        // Every field is written back, including nulls, so fields that apply left untouched are
        // also reset to their captured values.
        member.religion = memberUpdate.previousReligion;
        member.education = memberUpdate.previousEducation;
        member.occupation = memberUpdate.previousOccupation;
        member.otherOccupation = memberUpdate.previousOtherOccupation;
        member.phonePrimary = memberUpdate.previousPhonePrimary;
        member.phoneAlternative = memberUpdate.previousPhoneAlternative;
        member.memberUpdateRound = memberUpdate.previousMemberUpdateRound;
    }

    /** Whether the member was already updated in the given round. */
    public static boolean doneInRound(Member member, Integer roundNumber) {
        // Integer.equals is used rather than ==, so rounds outside the small cached range still
        // compare by value.
        return member != null && roundNumber != null && roundNumber.equals(member.memberUpdateRound);
    }

    private static String blankToNull(String value) {
        return isBlank(value) ? null : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
