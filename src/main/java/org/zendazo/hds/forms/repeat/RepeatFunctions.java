package org.zendazo.hds.forms.repeat;

import j$.util.DesugarCollections;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pure evaluation of the synthetic cross-row repeat functions {@link #ANY} and {@link #COUNT}.
 *
 * <p>This class loads no data and touches no I/O. The caller supplies the candidate rows
 * through {@link Repeats}, already as {@link Row}s answering by column name.
 */
public final class RepeatFunctions {

    public static final String ANY = "repeat_any";
    public static final String COUNT = "repeat_count";
    public static final List<String> NAMES = DesugarCollections.unmodifiableList(Arrays.asList(ANY, COUNT));

    private RepeatFunctions() {}

    /** The function name in raw text, without its argument list. */
    public static String nameOf(String raw) {
        if (raw == null) return "";
        int open = raw.indexOf('(');
        // Everything before the first parenthesis, trimmed: " repeat_count (a,b)" gives
        // "repeat_count"; text without a parenthesis is taken whole.
        return (open < 0 ? raw : raw.substring(0, open)).trim();
    }

    public static boolean answers(String raw) {
        return NAMES.contains(nameOf(raw));
    }

    /**
     * Evaluates one repeat function as text. Returns {@code null} when {@code raw} is not a
     * repeat function. The arguments are the group, the column, and then the values to match.
     * An unknown group yields no rows — {@code repeat_any} is {@code "false"},
     * {@code repeat_count} is {@code "0"}.
     */
    public static String answer(String raw, String[] args, Repeats repeats) {
        if (!answers(raw)) return null;
        String group = arg(args, 0);
        // A missing group, missing provider or a provider returning null all leave rows null,
        // which count treats as zero rows.
        List<? extends Row> rows = group == null || repeats == null ? null : repeats.rowsOf(group);
        String column = arg(args, 1);
        List<String> equalTo = new ArrayList<String>();
        // Values start at index 2; blank arguments are dropped, so a call whose values are all
        // blank behaves like one with no values and matches any filled cell.
        for (int i = 2; args != null && i < args.length; i++) {
            String value = arg(args, i);
            if (value != null) equalTo.add(value);
        }
        int matching = count(rows, column, equalTo);
        // ANY is derived from the same count, so both functions always agree on which rows match.
        return ANY.equals(nameOf(raw)) ? String.valueOf(matching > 0) : String.valueOf(matching);
    }

    /**
     * How many {@code rows} carry an answer in {@code column}. A {@code null} column matches
     * every row.
     *
     * <ul>
     *   <li><b>no values given</b> — matches any filled cell;</li>
     *   <li><b>values given</b> — matches any listed value.</li>
     * </ul>
     */
    public static int count(List<? extends Row> rows, String column, List<String> equalTo) {
        if (rows == null) return 0;
        int count = 0;
        for (Row row : rows) {
            // With no column there is no cell to inspect, so every row counts, blank or not.
            if (column == null) {
                count++;
                continue;
            }
            String stored = row.answer(column);
            // Blank or whitespace-only answers never count, even when a listed value is blank.
            if (stored == null || stored.trim().isEmpty()) continue;
            if (equalTo == null || equalTo.isEmpty() || matches(stored, equalTo)) count++;
        }
        return count;
    }

    /**
     * Whether the answer matches one of the candidates: identical, or two numbers carrying
     * the same value however they are spelled ({@code 1} and {@code 1.0}).
     *
     * <p>One answer can carry several values joined with commas; it matches when any of its
     * values is one of the candidates.
     */
    public static boolean matches(String answer, List<String> equalTo) {
        // "1, 2.0" is checked value by value, so it matches a candidate of "2".
        for (String value : answer.split(",")) {
            String trimmed = value.trim();
            if (trimmed.isEmpty()) continue;
            for (String candidate : equalTo) if (same(trimmed, candidate.trim())) return true;
        }
        return false;
    }

    private static boolean same(String a, String b) {
        if (a.equals(b)) return true;
        // Plain decimal notation only.
        java.math.BigDecimal x = number(a), y = number(b);
        // compareTo ignores scale, so "1" and "1.00" are the same while equals would differ.
        return x != null && y != null && x.compareTo(y) == 0;
    }

    private static java.math.BigDecimal number(String text) {
        // The pattern rejects "1.", ".5" and surrounding spaces before BigDecimal is tried.
        if (!text.matches("[+-]?\\d+(\\.\\d+)?")) return null;
        try {
            return new java.math.BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String arg(String[] args, int index) {
        if (args == null || index >= args.length) return null;
        String raw = args[index];
        if (raw == null) return null;
        String trimmed = raw.trim();
        // Blank arguments become null so callers treat them exactly like absent ones.
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * One row of a repeat group, answering by its columns' names. {@code null} means the row
     * leaves the column unanswered.
     */
    public interface Row {
        String answer(String column);
    }

    /** Where a caller's rows of a repeat group come from; {@code null} means there are none. */
    public interface Repeats {
        List<? extends Row> rowsOf(String relation);
    }
}
