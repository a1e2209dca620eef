package org.zendazo.hds.explorer.main.hdsforms.pregnancy;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rules, range checks and mapping between the Pregnancy module answer codes
 * and the Core entity value strings.
 *
 * Two families live here:
 *   1. Small typed helpers (validators, mappers, EDD).
 *   2. A dispatcher {@link #resolve(String, String[], boolean)} that evaluates a
 *      named rule from the given answers.
 */
public final class PregnancyMappers {

    // ---- answer codes -------------------------------------------------------
    public static final String YES = "1";
    public static final String NO  = "0";

    // birth-place answer codes and status values
    public static final String PLACE_NOT_DECIDED = "7";
    public static final String PLACE_OTHER = "8";
    public static final String DELIVERED = "DELIVERED";
    public static final String LOST_TRACK = "LOST_TRACK";

    // "don't know" / "refused" answers
    public static final String DONT_KNOW = "999";
    public static final String REFUSED   = "888";

    /** the no-conditions value of the chronic conditions question */
    public static final String CHRONIC_NONE = "9";

    /** the no-problems value of the danger signs question */
    public static final String DANGER_NONE = "10";

    // status and visit-type values
    public static final String PREGNANT   = "PREGNANT";
    public static final String ANTEPARTUM = "ANTEPARTUM";
    public static final String POSTPARTUM = "POSTPARTUM";

    public static final int MAX_PREGNANCY_NUMBER = 20;
    public static final int MIN_PREGNANCY_NUMBER = 2;
    public static final int MIN_WEEKS = 1;
    public static final int MAX_WEEKS = 42;
    /**
     * 280 days is 40 weeks; calculateEdd adds it to the given date or subtracts the reported weeks
     * from it.
     */
    public static final int PREGNANCY_DAYS = 280;
    /** Tolerance weeks: LMP vs reported weeks within this many weeks is no disagreement. */
    public static final int WEEKS_LMP_TOLERANCE = 2;
    public static final int MAX_ANC_VISITS = 20;
    public static final int MIN_ANC_VISITS = 1;
    /** Maximum days in the past for a last menstrual period date. */
    public static final int MAX_LMP_DAYS = 294; // 42 * 7
    public static final double MAX_MUAC = 45.0;
    public static final double MIN_MUAC = 10.0;
    public static final int MAX_TEXT = 100;

    /** Codes of the listed chronic conditions. */
    public static final List<String> CHRONIC_CONDITIONS = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8");

    /** Birth-place answer code -> core birth place value (codes 1..6; "8" handled separately). */
    private static final String[] PLACES = {
            "HOME", "HOSPITAL", "HEALTH_CENTER_CLINIC", "HEALTH_POST",
            "PRIVATE_HOSPITAL_CLINIC", "TRADITIONAL_MIDWIFE"
    };
    private static final String PLACE_OTHER_CODE = "OTHER";

    private PregnancyMappers() { }

    // =========================================================================
    // 1 -- core value mappings
    // =========================================================================

    /**
     * Pregnancy registration answers (pregnant / outcome-complete) -> the
     * pregnancy registration status value. Returns null for any other combination.
     */
    public static String toRegistrationStatus(String pregnantAnswer, String outcomeAnswer, boolean postpartum) {
        // A postpartum visit is DELIVERED whatever the answers say.
        if (postpartum) {
            return PregnancyMappers.DELIVERED;
        }
        String preg = unquote(pregnantAnswer);
        if (PregnancyMappers.YES.equals(preg)) {
            return PregnancyMappers.PREGNANT;
        }
        // A no answer alone gives null; DELIVERED also needs the outcome answer to be yes.
        if (PregnancyMappers.NO.equals(preg) && PregnancyMappers.YES.equals(unquote(outcomeAnswer))) {
            return PregnancyMappers.DELIVERED;
        }
        return null;
    }

    /**
     * Whether a mother may be pregnancy-registered: on a postpartum visit, or when
     * the pregnancy answer is empty, yes or no. Any other answer blocks registration.
     */
    public static boolean isRegistrable(String pregnantAnswer, boolean postpartum) {
        String preg = unquote(pregnantAnswer);
        // An empty answer counts as registrable, so an unanswered question does not block
        // registration; refused or don't-know does.
        return postpartum || preg.isEmpty() || PregnancyMappers.YES.equals(preg) || PregnancyMappers.NO.equals(preg);
    }

    /**
     * Whether the linked pregnancy outcome block should open: on a postpartum
     * visit, or when the pregnancy answer is empty or yes.
     */
    public static boolean opensOutcome(String pregnantAnswer, boolean postpartum) {
        String preg = unquote(pregnantAnswer);
        return postpartum || preg.isEmpty() || PregnancyMappers.YES.equals(preg);
    }

    /**
     * Visit answers -> the visit status value. Postpartum keeps a DELIVERED or
     * LOST_TRACK status as-is; antepartum maps pregnant to PREGNANT, refused or
     * don't-know to LOST_TRACK, and a no answer by the recent-delivery answer
     * (yes to DELIVERED; no, refused or don't-know to LOST_TRACK).
     */
    public static String toVisitStatus(String type, String pregnantAnswer, String recentDelivery, String postpartumStatus) {
        // On a postpartum visit the pregnant and recent-delivery answers are ignored; only an
        // existing DELIVERED or LOST_TRACK status passes through, anything else is null.
        if (PregnancyMappers.POSTPARTUM.equals(unquote(type))) {
            String status = unquote(postpartumStatus);
            return PregnancyMappers.DELIVERED.equals(status) || PregnancyMappers.LOST_TRACK.equals(status) ? status : null;
        }
        String preg = unquote(pregnantAnswer);
        if (PregnancyMappers.YES.equals(preg)) {
            return PregnancyMappers.PREGNANT;
        }
        // Refused ("888") or don't-know ("999") cannot be tracked.
        if (PregnancyMappers.REFUSED.equals(preg) || PregnancyMappers.DONT_KNOW.equals(preg)) {
            return PregnancyMappers.LOST_TRACK;
        }
        // A no answer with an empty or unrecognised recent-delivery answer falls through to null.
        if (PregnancyMappers.NO.equals(preg)) {
            String recent = unquote(recentDelivery);
            if (PregnancyMappers.YES.equals(recent)) {
                return PregnancyMappers.DELIVERED;
            }
            if (PregnancyMappers.NO.equals(recent)
                    || PregnancyMappers.REFUSED.equals(recent)
                    || PregnancyMappers.DONT_KNOW.equals(recent)) {
                return PregnancyMappers.LOST_TRACK;
            }
        }
        return null;
    }

    /**
     * Whether this pregnancy visit opens the outcome block: true only for an
     * antepartum visit with a DELIVERED status.
     */
    public static boolean opensPregnancyOutcome(String type, String status) {
        return PregnancyMappers.ANTEPARTUM.equals(unquote(type)) && PregnancyMappers.DELIVERED.equals(unquote(status));
    }

    /**
     * Per-visit id for a repeated visit: <pregnancyId>-<NN>, numbered by visit
     * number. Null when the pregnancy id is not available.
     */
    public static String observationId(String pregnancyId, int visitNumber) {
        if (pregnancyId == null || pregnancyId.trim().isEmpty()) {
            return null;
        }
        // The visit number is zero-padded to two digits, e.g. "P001" and 3 give "P001-03"; from
        // 100 on it simply grows to three digits.
        return pregnancyId.trim() + "-" + String.format(Locale.US, "%02d", visitNumber);
    }

    /**
     * Prenatal-care answer -> prenatal care received boolean value string.
     * Null for any other answer.
     */
    public static String toPrenatalCareReceived(String recentCareAnswer) {
        String a = unquote(recentCareAnswer);
        if (PregnancyMappers.YES.equals(a)) return "TRUE";
        if (PregnancyMappers.NO.equals(a))  return "FALSE";
        return null; // refused / don't-know / unset
    }

    /**
     * Expected birth-place answer -> core birth place value. "8" (other) stores
     * "OTHER"; codes 1..6 map to the listed places; anything else is null.
     */
    public static String toBirthPlace(String placeAnswer) {
        String a = unquote(placeAnswer);
        // "8" is checked before the numeric lookup because PLACES only covers codes 1..6; "7" (not
        // decided) therefore maps to null here.
        if (PregnancyMappers.PLACE_OTHER.equals(a)) {
            return PLACE_OTHER_CODE;
        }
        try {
            int idx = Integer.parseInt(a);
            // A leading zero is rejected so "01" does not map to the same place as "1".
            if (!a.startsWith("0") && idx >= 1 && idx <= PLACES.length) {
                return PLACES[idx - 1];
            }
        } catch (NumberFormatException ignored) {
            // not a number -> no core equivalent
        }
        return null;
    }

    /**
     * Whether a birth plan exists, read from the birth-place answer: "not decided"
     * gives "FALSE", any answer with a core birth place gives "TRUE", anything
     * else gives null.
     */
    public static String toHasBirthPlan(String placeAnswer) {
        String a = unquote(placeAnswer);
        if (PregnancyMappers.PLACE_NOT_DECIDED.equals(a)) {
            return "FALSE";
        }
        // Only answers with a core birth place count as a plan; "7" is handled above and gives
        // FALSE.
        return toBirthPlace(a) != null ? "TRUE" : null;
    }

    /**
     * Estimated due date. With the second date present it is that date + 280 days;
     * otherwise the first date + 280 days less the reported weeks.
     * Null when neither is available.
     */
    public static Date calculateEdd(Date lmp, Date ultrasoundDate, Integer lmpWeeks) {
        // The second date takes precedence; the weeks are then ignored.
        if (ultrasoundDate != null) {
            return addDays(ultrasoundDate, PREGNANCY_DAYS);
        }
        if (lmpWeeks != null && lmp != null) {
            // A pregnancy is 280 days ~ 40 weeks.
            return addDays(lmp, PREGNANCY_DAYS - lmpWeeks * 7);
        }
        return null;
    }

    /**
     * The configured LMP-vs-weeks tolerance in whole weeks: the numeric value
     * given, or WEEKS_LMP_TOLERANCE when it is missing, not numeric or negative.
     */
    public static int weeksLmpTolerance(String configuredValue) {
        try {
            int parsed = Integer.parseInt(configuredValue == null ? "" : configuredValue.trim());
            // Zero is a valid tolerance, meaning any difference counts as disagreement.
            return parsed >= 0 ? parsed : WEEKS_LMP_TOLERANCE;
        } catch (NumberFormatException e) {
            return WEEKS_LMP_TOLERANCE;
        }
    }

    /** Gestational weeks implied by the LMP at a given date, or null if unknown. */
    public static Integer weeksFromLmp(Date lmp, Date visitTodayDate) {
        if (lmp == null || visitTodayDate == null) {
            return null;
        }
        // Rounding to whole days absorbs a daylight-saving hour, so 23 or 25 hours still count as
        // one day.
        long days = Math.round((visitTodayDate.getTime() - lmp.getTime()) / (double) (24L * 60L * 60L * 1000L));
        if (days < 0) {
            return null; // LMP after the date - nothing to compare
        }
        // Integer division truncates: 20 days gives 2 weeks, 13 days gives 1.
        return (int) (days / 7L);
    }

    /**
     * True when reported weeks and the weeks implied by the LMP disagree by more
     * than the tolerance. Unknown on either side never disagrees.
     */
    public static boolean weeksDisagreeWithLmp(Integer reportedWeeks, Date lmp, Date visitTodayDate, int toleranceWeeks) {
        Integer impliedWeeks = weeksFromLmp(lmp, visitTodayDate);
        // Strictly greater: with tolerance 2, reported 10 and implied 8 do not disagree, 11 and 8
        // do.
        return reportedWeeks != null && impliedWeeks != null && Math.abs(reportedWeeks - impliedWeeks) > toleranceWeeks;
    }

    // =========================================================================
    // 2 -- small typed validators
    // =========================================================================

    public static boolean isWeeksInRange(Integer weeks) {
        // A null value is accepted so that unanswered fields pass range checks; required-ness is
        // checked elsewhere.
        return weeks == null || (weeks >= MIN_WEEKS && weeks <= MAX_WEEKS);
    }

    public static boolean isAncVisitsInRange(Integer visits) {
        return visits == null || (visits >= MIN_ANC_VISITS && visits <= MAX_ANC_VISITS);
    }

    public static boolean isPregnancyNumberInRange(Integer number) {
        return number == null || (number >= MIN_PREGNANCY_NUMBER && number <= MAX_PREGNANCY_NUMBER);
    }

    /** True when the LMP is within MAX_LMP_DAYS before the visit date (not too early). */
    public static boolean isLmpInRange(Date lmp, Date visitTodayDate) {
        if (lmp == null || visitTodayDate == null) {
            return true; // nothing to compare yet
        }
        long days = Math.round((visitTodayDate.getTime() - lmp.getTime()) / (double) (24L * 60L * 60L * 1000L));
        return days >= 0 && days <= MAX_LMP_DAYS; // also rejects a future LMP
    }

    public static boolean isMuacValid(String muacAnswer) {
        String a = unquote(muacAnswer);
        if (a.isEmpty()) {
            return true;
        }
        try {
            BigDecimal bd = new BigDecimal(a);
            // Stripping trailing zeros first lets "12.50" pass as one decimal place while "12.55"
            // fails.
            if (bd.stripTrailingZeros().scale() > 1) {
                return false; // at most one decimal place
            }
            return bd.doubleValue() >= MIN_MUAC && bd.doubleValue() <= MAX_MUAC;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Whether a chronic conditions answer names one of the listed conditions.
     * Comma-separated values are checked one by one.
     */
    public static boolean namesACondition(String chronicConditionsAnswer) {
        // An empty answer splits into one empty code, which matches no condition, so it gives
        // false.
        for (String code : unquote(chronicConditionsAnswer).split(",")) {
            if (PregnancyMappers.CHRONIC_CONDITIONS.contains(code.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "none alone" rule of a multi-response answer: a single choice is
     * accepted; two or more choices are rejected when they include the none option.
     *
     * @param multiValue     the multi-response value (comma-separated codes)
     * @param noneOptionCode the exclusive "none" code of that question
     */
    public static boolean isNoneAlone(String multiValue, String noneOptionCode) {
        List<String> selected = new ArrayList<>();
        for (String code : unquote(multiValue).split(",")) {
            if (!code.trim().isEmpty()) {
                selected.add(code.trim());
            }
        }
        // An empty answer or a single code, even the none code itself, is always accepted.
        return selected.size() < 2 || !selected.contains(noneOptionCode);
    }

    public static boolean isTextAtMost(String textAnswer, int maxLength) {
        return unquote(textAnswer).length() <= maxLength;
    }

    // =========================================================================
    // 3 -- dispatcher
    // =========================================================================

    /**
     * Resolves a named rule to an expression string ("true"/"false", a quoted
     * value, or a quoted ISO date). Returns null when the name is not recognised.
     * {@code args[0]} is the source field's raw answer and further source fields
     * follow it by position.
     */
    public static String resolve(String mapper, String[] args, boolean postpartum, Date visitTodayDate) {
        return resolve(mapper, args, postpartum, visitTodayDate, WEEKS_LMP_TOLERANCE);
    }

    /**
     * Variant taking the LMP-vs-weeks tolerance in weeks
     * ({@link #weeksLmpTolerance(String)} parses a configured value).
     */
    public static String resolve(String mapper, String[] args, boolean postpartum, Date visitTodayDate, int weeksLmpToleranceWeeks) {
        // Rules are matched by name prefix in order, so a name that starts with an earlier rule's
        // name is caught by that rule first.
        if (mapper == null) {
            return null;
        }
        String a0 = arg(args, 0);

        if (mapper.startsWith("registrable")) {
            return String.valueOf(isRegistrable(a0, postpartum));
        }
        if (mapper.startsWith("opensOutcome")) {
            return String.valueOf(opensOutcome(a0, postpartum));
        }
        if (mapper.startsWith("toRegistrationStatus")) {
            return quoted(toRegistrationStatus(a0, arg(args, 1), postpartum));
        }
        if (mapper.startsWith("toVisitStatus")) {
            return quoted(toVisitStatus(a0, arg(args, 1), arg(args, 2), arg(args, 3)));
        }
        if (mapper.startsWith("muacValid")) {
            return String.valueOf(isMuacValid(a0));
        }
        if (mapper.startsWith("textAtMost")) {
            // the maximum length comes in arg1, MAX_TEXT otherwise
            int maxLength = MAX_TEXT;
            try {
                // A missing bound unquotes to an empty string, which fails to parse and keeps
                // MAX_TEXT.
                maxLength = Integer.parseInt(unquote(arg(args, 1)));
            } catch (NumberFormatException ignored) {
                // an absent/unparseable bound keeps the default
            }
            return String.valueOf(isTextAtMost(a0, maxLength));
        }
        if (mapper.startsWith("toPrenatalCareReceived")) {
            return quoted(toPrenatalCareReceived(a0));
        }
        if (mapper.startsWith("toBirthPlace")) {
            return quoted(toBirthPlace(a0));
        }
        if (mapper.startsWith("toHasBirthPlan")) {
            return quoted(toHasBirthPlan(a0));
        }
        // Must stay above "calculateEdd" only if names could share a prefix; here the arg0 date
        // acts as the second date, so it wins over the weeks when present.
        if (mapper.startsWith("calculateVisitEdd")) {
            // the given date, arg0 date, weeks arg1
            return quotedDate(calculateEdd(visitTodayDate, toDate(a0), toInteger(arg(args, 1))));
        }
        if (mapper.startsWith("calculateEdd")) {
            // arg0 date, arg1 date, reported weeks arg2
            return quotedDate(calculateEdd(toDate(a0), toDate(arg(args, 1)), toInteger(arg(args, 2))));
        }
        // The arg0 date is passed as the LMP and the given date as the comparison date, matching
        // the argument names of weeksFromLmp.
        if (mapper.startsWith("visitWeeksFromLmp")) {
            // from the arg0 date to the given date
            return quotedNumber(weeksFromLmp(toDate(a0), visitTodayDate));
        }
        if (mapper.startsWith("weeksFromLmp")) {
            // from the arg1 date to the arg0 date
            return quotedNumber(weeksFromLmp(toDate(arg(args, 1)), toDate(a0)));
        }
        // Placed before "weeksDisagree"; arg0 stands in the LMP position and the given date in the
        // comparison date position.
        if (mapper.startsWith("visitWeeksDisagree")) {
            // weeks arg1, from the arg0 date to the given date
            return quoted(String.valueOf(weeksDisagreeWithLmp(toInteger(arg(args, 1)), toDate(a0), visitTodayDate, weeksLmpToleranceWeeks)));
        }
        if (mapper.startsWith("weeksDisagree")) {
            // weeks arg2, from the arg1 date to the arg0 date
            return quoted(String.valueOf(weeksDisagreeWithLmp(toInteger(arg(args, 2)), toDate(arg(args, 1)), toDate(a0), weeksLmpToleranceWeeks)));
        }

        // Callers must treat null as an unknown rule, distinct from "''", which is a known rule
        // with no value.
        return null; // unknown mapper name
    }

    /** Convenience overload for callers with no date (and the default tolerance). */
    public static String resolve(String mapper, String[] args, boolean postpartum) {
        return resolve(mapper, args, postpartum, null);
    }

    private static String arg(String[] args, int index) {
        return (args != null && args.length > index) ? args[index] : null;
    }

    private static Integer toInteger(String value) {
        try {
            return Integer.parseInt(unquote(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Numeric sibling of {@link #quotedDate}: "''" for null, else the quoted integer. */
    private static String quotedNumber(Integer value) {
        // An unknown count becomes an empty quoted value rather than null, so the expression stays
        // well formed.
        return value == null ? "''" : "'" + value + "'";
    }

    private static String quotedDate(Date value) {
        return value == null ? "''" : "'" + ymd().format(value) + "'";
    }

    private static SimpleDateFormat ymd() {
        // A new formatter per call because SimpleDateFormat is not thread-safe; non-lenient
        // parsing rejects dates like 2020-02-30.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        return f;
    }

    /** Parses an ISO yyyy-MM-dd (optionally quoted) into a Date, or null. */
    public static Date toDate(String value) {
        String v = unquote(value);
        if (v.isEmpty()) {
            return null;
        }
        try {
            return ymd().parse(v);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Quotes a string in single quotes, or "''" for null. */
    public static String quoted(String value) {
        return value == null ? "''" : "'" + value + "'";
    }

    /** Strips a symmetric pair of surrounding single quotes, if present. */
    public static String unquote(String value) {
        // The literal text "null" is treated like a missing value and becomes an empty string.
        if (value == null || "null".equals(value.trim())) {
            return "";
        }
        String v = value.trim();
        // Length above 1 keeps a lone "'" from being stripped to nothing.
        if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) {
            v = v.substring(1, v.length() - 1);
        }
        return v.trim();
    }

    private static Date addDays(Date base, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        // Calendar arithmetic keeps the local wall-clock time across daylight-saving changes,
        // unlike adding fixed milliseconds.
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }
}
