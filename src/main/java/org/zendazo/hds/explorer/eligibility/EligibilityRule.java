package org.zendazo.hds.explorer.eligibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An eligibility group, written as e.g. "M 10-16 years; F 16-20 years".
 *
 * A rule names the people it ADMITS.
 */
public final class EligibilityRule {

    /** Separates the groups in one cell. */
    public static final String SEPARATOR = ";";

    /** Problems reported by {@link #problemOf(String)}. */
    public static final String PROBLEM_EMPTY = "empty";
    /**
     * These codes are returned as plain strings from problemOf; null means no problem.
     */
    public static final String PROBLEM_MIN_ABOVE_MAX = "minAboveMax";
    public static final String PROBLEM_SYNTAX = "syntax";

    /** `M 10-16 years` -- sex, two OPTIONAL bounds, then the unit. */
    private static final Pattern ONE = Pattern.compile(
            "^(M|F|ALL)\\s+(\\d*)\\s*-\\s*(\\d*)\\s+(years|days)$", Pattern.CASE_INSENSITIVE);

    public final String gender;
    public final Integer min; // inclusive, or null for open-ended
    public final Integer max; // inclusive, or null for open-ended
    public final String unit; // "years" | "days"

    public EligibilityRule(String gender, Integer min, Integer max, String unit) {
        // A null gender becomes "ALL", so a rule built in code admits both sexes by default.
        this.gender = gender == null ? "ALL" : gender.toUpperCase(Locale.ROOT);
        this.min = min;
        this.max = max;
        // Any unit other than "days" is stored as "years".
        this.unit = "days".equalsIgnoreCase(unit) ? "days" : "years";
    }

    public boolean inDays() { return "days".equals(unit); }

    public boolean anySex() { return "ALL".equals(gender); }

    /**
     * Whether the person is in the group at the visit date.
     */
    public boolean admits(MemberFacts subject, Day visitDate) {
        if (subject == null) return false;

        if (!anySex() && (subject.gender == null || !gender.equalsIgnoreCase(subject.gender)))
            return false;

        if (inDays()) {
            Long age = subject.ageInDays(visitDate);
            // Like the plain limits, an unknown age passes the group rather than failing it.
            if (age == null) return true; // unknown age is not held against the person
            // Both bounds are inclusive: "M 10-16 years" admits ages 10 to 16.
            return (min == null || age >= min) && (max == null || age <= max);
        }

        Integer age = subject.ageInYears(visitDate);
        if (age == null) return true;
        return (min == null || age >= min) && (max == null || age <= max);
    }

    @Override
    public String toString() {
        // Open bounds print as nothing, so "F 16- years" formats back the way it parses; equals
        // and hashCode depend on this text.
        return gender + " " + (min == null ? "" : min) + "-" + (max == null ? "" : max) + " " + unit;
    }

    @Override
    public boolean equals(Object other) {
        // Two rules are equal when they print the same, for example "m 1-2 Years" and "M 1-2
        // years".
        return other instanceof EligibilityRule && toString().equals(other.toString());
    }

    @Override
    public int hashCode() { return toString().hashCode(); }

    /** Writes the groups back out as one cell, or null when there are none. */
    public static String format(List<EligibilityRule> rules) {
        if (rules == null || rules.isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        for (EligibilityRule rule : rules) {
            if (out.length() > 0) { out.append(SEPARATOR).append(' '); }
            out.append(rule);
        }
        return out.toString();
    }

    /** Parses a cell; groups that do not parse are skipped. */
    public static List<EligibilityRule> parse(String cell) {
        // A blank cell gives an empty list, which the evaluator takes as "no groups".
        if (cell == null || cell.trim().isEmpty()) return Collections.emptyList();

        List<EligibilityRule> rules = new ArrayList<>();
        // The -1 limit keeps empty trailing parts; these fail to parse and are dropped here but
        // reported by problemOf.
        for (String part : cell.split(SEPARATOR, -1)) {
            EligibilityRule rule = parseOne(part);
            if (rule != null) rules.add(rule);
        }
        // Groups that do not parse are dropped quietly, so a partly bad cell narrows the target;
        // problemOf finds this.
        return Collections.unmodifiableList(rules);
    }

    /**
     * Checks a cell. A null return means the cell is usable.
     */
    public static String problemOf(String cell) {
        // A blank cell is usable: it means the form has no groups.
        if (cell == null || cell.trim().isEmpty()) return null;

        for (String part : cell.split(SEPARATOR, -1)) {
            EligibilityRule rule = parseOne(part);
            if (rule == null) return PROBLEM_SYNTAX;
            // Parsing accepts min above max, so the check is made here; such a group admits
            // nobody.
            if (rule.min != null && rule.max != null && rule.min > rule.max)
                return PROBLEM_MIN_ABOVE_MAX;
            // A group that admits everyone, at any age, restricts nothing.
            if (rule.anySex() && rule.min == null && rule.max == null)
                return PROBLEM_EMPTY;
        }
        return null;
    }

    private static EligibilityRule parseOne(String part) {
        // Each group is trimmed, so spaces around the separator are allowed.
        Matcher matcher = ONE.matcher(part == null ? "" : part.trim());
        if (!matcher.matches()) return null;

        try {
            return new EligibilityRule(
                    matcher.group(1),
                    bound(matcher.group(2)),
                    bound(matcher.group(3)),
                    matcher.group(4).toLowerCase(Locale.ROOT));
        } catch (NumberFormatException impossible) {
            // This is reached when a bound has too many digits to fit an int.
            return null; // PROBLEM_SYNTAX, not a crash
        }
    }

    private static Integer bound(String digits) {
        // An EMPTY bound is not a ZERO bound: it leaves that side open.
        return digits == null || digits.isEmpty() ? null : Integer.valueOf(digits);
    }
}
