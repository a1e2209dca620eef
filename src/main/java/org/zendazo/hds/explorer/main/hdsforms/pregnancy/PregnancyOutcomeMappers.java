package org.zendazo.hds.explorer.main.hdsforms.pregnancy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rules, range checks and mapping between the pregnancy-outcome module answer
 * codes and the core entity value strings. Counterpart of
 * {@link PregnancyMappers} for the pregnancy-outcome case.
 *
 * <p>Small typed helpers plus a dispatcher ({@link #resolve(String, String[])})
 * that evaluates a named rule from the given answers.
 */
public final class PregnancyOutcomeMappers {

    // ---- answer codes -------------------------------------------------------
    public static final String YES = "1";
    public static final String NO  = "0";

    /** Gestational weeks that separate a stillbirth from an early loss. */
    public static final int VIABILITY_WEEKS = 28;

    // end-of-pregnancy answer codes
    public static final String END_BIRTH = "1";
    public static final String END_LOSS  = "2";
    public static final String END_BOTH  = "3";

    // outcome answer codes: births
    public static final String LIVE_BIRTH = "1";
    public static final String STILLBIRTH = "2";

    // outcome answer codes: losses
    public static final String MISCARRIAGE = "3";
    public static final String ABORTION    = "4";

    // "don't know" / "refused" answers
    public static final String DONT_KNOW = "999";
    public static final String REFUSED   = "888";

    public static final String RELATION_SON_DAUGHTER = "3";
    public static final String SEX_NOT_DETERMINED     = "3";
    public static final int    MAX_TEXT               = 100;

    /**
     * Head-of-household relation answer codes to the core relationship codes.
     */
    private static final String[][] RELATIONSHIPS = {
            {"3",  "SON"}, {"4",  "SON"}, {"10", "SON"},
            {"5",  "BRO"},
            {"6",  "GCH"}, {"13", "NOR"},
            {"15", "OTH"},
    };

    /** The relationship written for the "2" outcome answer. */
    private static final String STILLBIRTH_RELATIONSHIP = "DNK";

    /** Outcome-type answer code -> outcome type code. */
    private static final String[] OUTCOME_TYPES = {"LBR", "SBR", "MIS", "ABT"};

    /** Birth-place answer code -> core birth place value (codes 1..7). */
    private static final String[] BIRTH_PLACES = {
            "HOME", "HOSPITAL", "HEALTH_CENTER_CLINIC", "HEALTH_POST",
            "PRIVATE_HOSPITAL_CLINIC", "TRADITIONAL_MIDWIFE", "OTHER"
    };

    private PregnancyOutcomeMappers() { }

    // =========================================================================
    // 1 -- core value mappings
    // =========================================================================

    /** @return the number-of-fetus answer as its numeric string, or null for a blank /
     *  non-positive count. */
    public static String toNumFetus(String numFetusAnswer) {
        Integer n = wholeNumber(numFetusAnswer);
        // Zero or negative counts give null rather than a stored value.
        return (n == null || n < 1) ? null : String.valueOf(n);
    }

    /** The "both" end type ("3") needs at least two fetuses. */
    public static boolean isEndTypeAllowed(String endTypeAnswer, String numFetusAnswer) {
        if (!PregnancyOutcomeMappers.END_BOTH.equals(unquote(endTypeAnswer))) {
            return true;
        }
        Integer n = wholeNumber(numFetusAnswer);
        // A blank or non-numeric fetus count blocks the "both" end type.
        return n != null && n >= 2;
    }

    /**
     * True when an outcome answer is allowed for its end type. An empty outcome
     * answer is always allowed; a birth end type only takes a birth outcome, a
     * loss end type only a loss outcome.
     */
    public static boolean isOutcomeAllowed(String outcomeAnswer, String typeAnswer) {
        String outcome = unquote(outcomeAnswer);
        if (outcome.isEmpty()) {
            return true;
        }
        String type = unquote(typeAnswer);
        if (PregnancyOutcomeMappers.END_BIRTH.equals(type)) {
            return isBirth(outcome);
        }
        if (PregnancyOutcomeMappers.END_LOSS.equals(type)) {
            return isLoss(outcome);
        }
        // The "both" end type and an empty or unknown end type accept either a birth or a loss
        // outcome.
        return true; // any other end type: both sides are allowed
    }

    public static boolean isBirth(String outcomeAnswer) {
        String a = unquote(outcomeAnswer);
        return PregnancyOutcomeMappers.LIVE_BIRTH.equals(a) || PregnancyOutcomeMappers.STILLBIRTH.equals(a);
    }

    public static boolean isLoss(String outcomeAnswer) {
        String a = unquote(outcomeAnswer);
        return PregnancyOutcomeMappers.MISCARRIAGE.equals(a) || PregnancyOutcomeMappers.ABORTION.equals(a);
    }

    /** Chosen-alone rule: a single choice is accepted; two or more choices are
     *  rejected when they include any of the {@code exclusive} codes. */
    public static boolean isChosenAlone(String answer, String... exclusive) {
        List<String> codes = new ArrayList<>();
        for (String s : unquote(answer).split(",")) {
            if (!s.trim().isEmpty()) {
                codes.add(s.trim());
            }
        }
        if (codes.size() < 2) {
            return true;
        }
        for (String ex : exclusive) {
            if (codes.contains(ex)) {
                return false;
            }
        }
        return true;
    }

    /** Whether {@code outcomeAnswers} hold both a birth and a loss outcome. */
    public static boolean hasBirthAndLoss(java.util.List<String> outcomeAnswers) {
        boolean hasBirth = false;
        boolean hasLoss = false;
        for (String answer : outcomeAnswers) {
            // Every answer is checked; a null entry unquotes to empty and counts as neither.
            hasBirth |= isBirth(answer);
            hasLoss |= isLoss(answer);
        }
        return hasBirth && hasLoss;
    }

    public static boolean isOutcomeUnlikely(String outcomeAnswer, String outcomeTypeAnswer, String pregnancyWeeksAnswer) {
        // A missing or non-numeric weeks answer never raises the warning.
        Integer weeks = wholeNumber(pregnancyWeeksAnswer);
        if (weeks == null) {
            return false;
        }
        // A stillbirth before VIABILITY_WEEKS, or a "2" type answer from VIABILITY_WEEKS on.
        return (PregnancyOutcomeMappers.STILLBIRTH.equals(unquote(outcomeAnswer)) && weeks < VIABILITY_WEEKS)
                || (PregnancyOutcomeMappers.END_LOSS.equals(unquote(outcomeTypeAnswer)) && weeks >= VIABILITY_WEEKS);
    }

    /**
     * Maps the outcome-type answer to the outcome type code.
     */
    public static String toOutcomeType(String outcomeTypeAnswer) {
        return pick(OUTCOME_TYPES, outcomeTypeAnswer);
    }

    /** The inverse view (code -> answer); null for an unknown code. */
    public static String outcomeAnswerOf(String outcomeTypeCode) {
        for (int i = 0; i < OUTCOME_TYPES.length; i++) {
            if (OUTCOME_TYPES[i].equals(outcomeTypeCode)) {
                // Answer codes are the 1-based table positions, so "LBR" gives "1" and "ABT" gives
                // "4"; reordering OUTCOME_TYPES changes both directions.
                return String.valueOf(i + 1);
            }
        }
        return null;
    }

    /** Maps the birth-place answer (codes 1..7, 7 = "OTHER") to a core birth place
     *  value; empty or out-of-range answers give null. */
    public static String toBirthPlace(String birthPlaceAnswer) {
        return pick(BIRTH_PLACES, birthPlaceAnswer);
    }

    /**
     * The head-of-household relationship: a "2" outcome answer writes DNK; a "1"
     * answer translates the relation answer through the table above; anything
     * else gives null.
     */
    public static String toHeadRelationshipType(String outcomeTypeAnswer, String rawRelationshipAnswer) {
        String outcomeType = unquote(outcomeTypeAnswer);
        // The loss check comes first, so a "2" outcome writes DNK whatever the relation answer
        // holds.
        if (END_LOSS.equals(outcomeType)) {
            return STILLBIRTH_RELATIONSHIP;
        }
        if (!END_BIRTH.equals(outcomeType)) {
            return null; // no usable outcome answer: nothing to write
        }
        String a = unquote(rawRelationshipAnswer);
        for (String[] pair : RELATIONSHIPS) {
            if (pair[0].equals(a)) {
                return pair[1];
            }
        }
        return null;
    }

    /**
     * The child's gender: a "1" outcome answer takes the live sex answer, a "2"
     * answer the stillborn sex answer. Sex 1/2 maps to M/F; for a "2" outcome a sex
     * of 3, 999 or 888 gives UNK; anything else gives null.
     */
    public static String toChildGender(String outcomeTypeAnswer, String liveSexAnswer, String stillbornSexAnswer) {
        String outcomeType = unquote(outcomeTypeAnswer);
        String sex;
        if (END_BIRTH.equals(outcomeType)) {
            sex = unquote(liveSexAnswer);
        } else if (END_LOSS.equals(outcomeType)) {
            sex = unquote(stillbornSexAnswer);
        } else {
            return null; // no usable outcome answer: nothing to write
        }
        if ("1".equals(sex)) {
            return "M";
        }
        if ("2".equals(sex)) {
            return "F";
        }
        // UNK is given only for the "2" outcome; on the "1" outcome codes 3, 999 and 888 give
        // null.
        if (END_LOSS.equals(outcomeType)
                && (SEX_NOT_DETERMINED.equals(sex) || DONT_KNOW.equals(sex) || REFUSED.equals(sex))) {
            return "UNK";
        }
        return null;
    }

    /**
     * Whether the outcome date falls within the pregnancy: not before the LMP and,
     * when the weeks are known, not more than that many weeks after it. Unknown
     * dates are always accepted.
     */
    public static boolean isWithinPregnancy(Date lmp, Date today, String generalWeeks) {
        if (lmp != null && today != null) {
            // Rounded to whole days so daylight-saving shifts do not move the comparison by a day.
            long days = Math.round((today.getTime() - lmp.getTime()) / (double) (24L * 60L * 60L * 1000L));
            if (days < 0) {
                return false; // outcome before the last menstrual period
            }
            Integer weeks = wholeNumber(generalWeeks);
            // Example: 30 weeks allows up to 210 days after the LMP; day 211 is rejected. Same-day
            // outcome (0 days) is accepted.
            if (weeks != null && days > weeks * 7L) {
                return false;
            }
        }
        return true;
    }

    /** Joins three name parts into one name string, or null when all parts are blank. */
    public static String joinName(String qname, String qfirstname, String qlastname) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{qname, qfirstname, qlastname}) {
            String p = unquote(part);
            if (!p.isEmpty()) {
                // Runs of whitespace inside a part collapse to one space, so names join with
                // single spaces only.
                parts.add(p.replaceAll("\\s+", " "));
            }
        }
        return parts.isEmpty() ? null : String.join(" ", parts);
    }

    /**
     * The child's name: the birth side's name parts for a "1" outcome answer, the
     * stillbirth side's for a "2" answer, null otherwise.
     */
    public static String toChildName(String outcomeTypeAnswer,
                                     String birthQname, String birthQfirstname, String birthQlastname,
                                     String stillbirthQname, String stillbirthQfirstname, String stillbirthQlastname) {
        String outcomeType = unquote(outcomeTypeAnswer);
        if (END_BIRTH.equals(outcomeType)) {
            return joinName(birthQname, birthQfirstname, birthQlastname);
        }
        if (END_LOSS.equals(outcomeType)) {
            return joinName(stillbirthQname, stillbirthQfirstname, stillbirthQlastname);
        }
        return null;
    }

    // =========================================================================
    // 2 -- dispatcher
    // =========================================================================

    /**
     * Resolves a named rule to an expression string ("true"/"false" or a quoted
     * value). Returns null for an unknown name. {@code args[0]} is the source
     * field's raw answer and further source fields follow it by position.
     */
    public static String resolve(String mapper, String[] args) {
        if (mapper == null) {
            return null;
        }

        if (mapper.startsWith("toNumFetus")) {
            return PregnancyOutcomeMappers.quoted(PregnancyOutcomeMappers.toNumFetus(arg(args, 0)));
        }
        if (mapper.startsWith("endTypeAllowed")) {
            // end type arg0, number of fetuses arg1
            return String.valueOf(PregnancyOutcomeMappers.isEndTypeAllowed(arg(args, 0), arg(args, 1)));
        }
        if (mapper.startsWith("outcomeAllowed")) {
            // outcome answer arg0, end type arg1
            return String.valueOf(PregnancyOutcomeMappers.isOutcomeAllowed(arg(args, 0), arg(args, 1)));
        }
        // Unlike the boolean rules, this result is quoted, giving "'true'" or "'false'".
        if (mapper.startsWith("outcomeWarning")) {
            // outcome arg0, type arg1, weeks arg2
            return PregnancyOutcomeMappers.quoted(String.valueOf(PregnancyOutcomeMappers.isOutcomeUnlikely(arg(args, 0), arg(args, 1), arg(args, 2))));
        }
        if (mapper.startsWith("toOutcomeType")) {
            return PregnancyOutcomeMappers.quoted(PregnancyOutcomeMappers.toOutcomeType(arg(args, 0)));
        }
        if (mapper.startsWith("toBirthPlace")) {
            return PregnancyOutcomeMappers.quoted(PregnancyOutcomeMappers.toBirthPlace(arg(args, 0)));
        }
        if (mapper.startsWith("toHeadRelationshipType")) {
            // outcome answer arg0, relation answer arg1
            return PregnancyOutcomeMappers.quoted(PregnancyOutcomeMappers.toHeadRelationshipType(arg(args, 0), arg(args, 1)));
        }
        if (mapper.startsWith("withinPregnancy")) {
            // LMP arg0, outcome date arg1, weeks arg2
            return String.valueOf(PregnancyOutcomeMappers.isWithinPregnancy(
                    PregnancyMappers.toDate(arg(args, 0)), PregnancyMappers.toDate(arg(args, 1)),
                    arg(args, 2)));
        }
        if (mapper.startsWith("textAtMost")) {
            // the maximum length comes in arg1, MAX_TEXT otherwise
            int maxLength = MAX_TEXT;
            try {
                maxLength = Integer.parseInt(PregnancyOutcomeMappers.unquote(arg(args, 1)));
            } catch (NumberFormatException ignored) { // keep the default bound
            }
            // Inline copy of the length check; an absent text counts as length 0 and always
            // passes.
            return String.valueOf(PregnancyOutcomeMappers.unquote(arg(args, 0)).length() <= maxLength);
        }
        if (mapper.startsWith("toChildGender")) {
            // outcome answer arg0, live sex arg1, stillborn sex arg2
            return PregnancyOutcomeMappers.quoted(PregnancyOutcomeMappers.toChildGender(arg(args, 0), arg(args, 1), arg(args, 2)));
        }
        if (mapper.startsWith("toChildName")) {
            // outcome answer arg0, then the birth side's 3 name parts, then the
            // stillbirth side's 3 name parts (arg1..arg6)
            return PregnancyOutcomeMappers.quoted(PregnancyOutcomeMappers.toChildName(
                    arg(args, 0), arg(args, 1), arg(args, 2), arg(args, 3),
                    arg(args, 4), arg(args, 5), arg(args, 6)));
        }

        return null; // unknown mapper name
    }

    private static String arg(String[] args, int index) {
        return args != null && args.length > index ? args[index] : null;
    }

    /** 1-based pick from an option list; blank, zero-led or out-of-range answers give null. */
    private static String pick(String[] options, String valueAnswer) {
        String a = PregnancyOutcomeMappers.unquote(valueAnswer);
        // Zero-led answers such as "01" are rejected so they do not alias "1".
        if (a.isEmpty() || a.startsWith("0")) {
            return null;
        }
        Integer n = PregnancyOutcomeMappers.wholeNumber(a);
        return (n == null || n < 1 || n > options.length) ? null : options[n - 1];
    }

    /** Parses a whole-number string (optionally quoted), or null when blank/non-integer. */
    private static Integer wholeNumber(String value) {
        try {
            return Integer.parseInt(PregnancyOutcomeMappers.unquote(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Quotes a string in single quotes, or "''" for null. Embedded apostrophes are
     *  stripped so they cannot break the quoting. */
    public static String quoted(String value) {
        // Apostrophes inside the value are dropped, so a name such as O'Neil is written as ONeil.
        return value == null ? "''" : "'" + value.replace("'", "") + "'";
    }

    /** Strips a symmetric pair of surrounding single quotes, if present. */
    public static String unquote(String value) {
        if (value == null || "null".equals(value.trim())) {
            return "";
        }
        String v = value.trim();
        if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) {
            v = v.substring(1, v.length() - 1);
        }
        return v.trim();
    }
}
