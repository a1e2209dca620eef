package org.zendazo.hds.explorer.main.hdsforms.death;

import java.util.Arrays;
import java.util.List;

/**
 * Translates the death form's answer codes into HDS values and holds the small rules the form's
 * expressions use (membership of a code in a set, age bands, contradictions between two answers).
 */
public final class DeathMappers {

    // ---- Questionnaire code sets ----

    /** Causes that need a free-text description (29 = ACCIDENT, 30 = OTHER). */
    public static final List<String> CAUSES_WITH_TEXT = Arrays.asList("29", "30");

    /** Pregnancy-related causes (pregnancy/childbirth, spontaneous and induced abortion). */
    public static final List<String> PREGNANCY_CAUSES = Arrays.asList("13", "17", "18");

    /** Women are screened for pregnancy in this age band. */
    public static final int PREGNANCY_SCREEN_MIN_AGE = 12;
    public static final int PREGNANCY_SCREEN_MAX_AGE = 49;

    /** Other place of death (8) and other place of care (12) need a description. */
    public static final String PLACE_OTHER = "8";
    public static final String CARE_PLACE_OTHER = "12";

    // ---- Answer codes ----
    public static final String YES = "1";
    public static final String NO = "0";
    public static final String REFUSED = "888";
    public static final String DONT_KNOW = "999";
    public static final String BIRTH_WITHIN_SIX_WEEKS = "1";
    public static final String SEX_MALE = "1";
    public static final String SEX_FEMALE = "2";

    /** Relation code "Others", which needs a description. */
    public static final String RELATION_HEAD_OTHERS = "15";

    /** Relation code mapped to the head of household (HOH). */
    public static final String RELATION_HEAD_SELF = "1";

    // Cause codes, positional (code 1 is the first entry).
    private static final String[] CAUSES = {
            "DIARRHOEA", "PREMATURITY", "POISONING", "MALARIA", "PNEUMONIA", "MEASLES",
            "PERTUSSIS", "MALNUTRITION", "MENINGITIS", "TB", "SUDDEN_DEATH", "TETANUS",
            "PREGNANCY_CHILDBIRTH", "SUICIDE", "HOMICIDE", "HIV_AIDS", "ABORTION_SPONTANEOUS",
            "ABORTION_INDUCED", "CANCER", "KIDNEY_DISEASE", "HEART_DISEASE", "LIVER_DISEASE",
            "DIABETES", "STROKE", "PARALYSIS", "HYPERTENSION", "ASTHMA",
            "BREATHING_CHEST_PAIN", "ACCIDENT", "OTHER"
    };

    // Place codes, positional (code 1 is the first entry).
    private static final String[] PLACES = {
            "HOME", "ON_THE_WAY", "HEALTH_POST", "PRIVATE_FACILITY", "HOSPITAL",
            "HEALTH_CENTER", "TRAD_HEALER", "OTHER"
    };

    private DeathMappers() {}

    /** Reported cause code to DeathCode word, or null if the code is unknown. */
    public static String toDeathCause(String code) {
        return fromList(CAUSES, code);
    }

    /** Reported place code to DeathPlace word, or null if unknown. */
    public static String toDeathPlace(String code) {
        return fromList(PLACES, code);
    }

    /**
     * The reported relation code as an HDS RelationshipType code. Unmapped codes return null.
     */
    public static String toHeadRelationshipType(String code) {
        // unquote never returns null, so the switch cannot fail on a null code; null, blank and
        // "null" all fall to the default.
        switch (unquote(code)) {
            case RELATION_HEAD_SELF: return "HOH";
            case "2":  return "SPO";
            case "3":  return "SON";
            case "4":  return "SON";
            case "5":  return "BRO";
            case "6":  return "GCH";
            case "7":  return "PAR";
            case "8":  return "NOR";
            case "9":  return "OTH";
            case "10": return "SON";
            case "11": return "OTH";
            case "12": return "OTH";
            case "13": return "NOR";
            case "14": return "NOR";
            case "15": return "OTH";
            default:   return null;                  // unknown code
        }
    }

    /** Translates the form's M/F answer into the sex code 1/2; anything else gives null. */
    public static String sexAnswerOf(String member) {
        if ("M".equals(member)) return SEX_MALE;
        if ("F".equals(member)) return SEX_FEMALE;
        return null;
    }

    public static boolean causeNeedsText(String code) {
        return CAUSES_WITH_TEXT.contains(unquote(code));
    }

    public static boolean placeNeedsText(String code) {
        return PLACE_OTHER.equals(unquote(code));
    }

    public static boolean careNeedsText(String code) {
        return CARE_PLACE_OTHER.equals(unquote(code));
    }

    /** Pregnancy is screened only for women in the fertile band. */
    public static boolean isPregnancyScreenApplicable(String sex, Integer age) {
        // Both bounds are inclusive, so ages 12 and 49 are screened. A null age or a sex other
        // than code 2 is never screened.
        return SEX_FEMALE.equals(unquote(sex)) && age != null
                && age >= PREGNANCY_SCREEN_MIN_AGE && age <= PREGNANCY_SCREEN_MAX_AGE;
    }

    /** The accident question is asked when the answer is yes. */
    public static boolean isAccidentAsked(String cause) {
        return YES.equals(unquote(cause));
    }

    /** True when no recent birth is reported but the screen reports a pregnancy. */
    public static boolean birthTimingContradictsScreen(String recentBirth, String screenedPreg) {
        return NO.equals(unquote(recentBirth)) && YES.equals(unquote(screenedPreg));
    }

    /** True when the cause is pregnancy-related but the pregnancy evidence is not a yes. */
    public static boolean causeNeedsPregnancy(String cause, String pregEvidence) {
        // Refused (888), don't know (999) and a blank answer all count as "not a yes" here, so
        // they also flag the contradiction.
        return PREGNANCY_CAUSES.contains(unquote(cause)) && !YES.equals(unquote(pregEvidence));
    }

    /** Confirmation is asked unless the cause was refused or is not known. */
    public static boolean isCauseConfirmationAsked(String cause) {
        String code = unquote(cause);
        return !REFUSED.equals(code) && !DONT_KNOW.equals(code);
    }

    /** The "specify" of the head relationship is due when "Others" (15) is chosen. */
    public static boolean relationNeedsText(String relationToHead) {
        return RELATION_HEAD_OTHERS.equals(unquote(relationToHead));
    }

    // ---- Expression plumbing ----

    /** Wraps a value in single quotes for an expression literal; null becomes ''. */
    public static String quoted(String value) {
        return value == null ? "''" : "'" + value + "'";
    }

    /** Removes surrounding single quotes and whitespace; null or "null" gives an empty string. */
    public static String unquote(String value) {
        // "null" is checked on the untrimmed value's trimmed form, so " null " also gives an empty
        // string.
        if (value == null || "null".equals(value.trim())) return "";
        String v = value.trim();
        // The length check keeps a lone "'" from being stripped into an empty string.
        if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) {
            v = v.substring(1, v.length() - 1);
        }
        return v.trim();
    }

    /** Maps a 1-based reported code to its word; the refused/don't-know codes are not in these lists. */
    private static String fromList(String[] words, String code) {
        String c = unquote(code);
        // 888 and 999 are checked before parsing because they lie far outside both lists and would
        // otherwise map to null.
        if (REFUSED.equals(c)) return "REFUSED";
        if (DONT_KNOW.equals(c)) return "DONT_KNOW";
        try {
            int n = Integer.parseInt(c);
            // codes with leading zeros or outside the list are not valid
            if (c.startsWith("0") || n < 1 || n > words.length) return null;
            return words[n - 1];
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
