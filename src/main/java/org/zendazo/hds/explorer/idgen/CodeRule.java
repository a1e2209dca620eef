package org.zendazo.hds.explorer.idgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rule that builds the codes of one kind: an optional leading text, a sequence of parts, a
 * number of digits, the start of the numbering, the length of the code and whether a check
 * digit is used.
 *
 * <p>As text the rule is the run of its settings joined by ";", the settings written name=value
 * -- for example {@code prefix=X;parts=region:4;digits=4;start=1;length=9;check=off}. The
 * leading text is its own setting, so it cannot be confused with a part that happens to be
 * text.</p>
 */
@SuppressWarnings("WeakerAccess")
public final class CodeRule {

    public final CodeKind kind;
    public final String prefix;         // leading literal text, in front of the parts
    public final List<CodePart> parts;  // in order
    public final int digits;
    public final int start;
    public final int length;
    public final boolean checkDigit;

    public CodeRule(CodeKind kind, String prefix, List<CodePart> parts, int digits, int start,
                    int length, boolean checkDigit) {
        this.kind = kind;
        this.prefix = prefix == null ? "" : prefix;
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
        this.digits = digits;
        this.start = start;
        this.length = length;
        this.checkDigit = checkDigit;
    }

    /** A rule of these parts, the default length derived from them. */
    public static CodeRule of(CodeKind kind, String prefix, int digits, int start, CodePart... parts) {
        List<CodePart> list = new ArrayList<>();
        Collections.addAll(list, parts);
        // The rule is built once with length 0 just to compute the length of its parts and digits;
        // check digit is always off here.
        return new CodeRule(kind, prefix, list, digits, start, 0, false)
                .withLength(new CodeRule(kind, prefix, list, digits, start, 0, false).computedLength());
    }

    public CodeRule withLength(int length) {
        return new CodeRule(kind, prefix, parts, digits, start, length, checkDigit);
    }

    /** Changing the digits changes the length by the same amount. */
    public CodeRule withDigits(int digits) {
        // The old digits come off the current length, so a length set by hand keeps its
        // difference: length 9 with 4 digits becomes 11 with 6.
        return new CodeRule(kind, prefix, parts, digits, start, length - this.digits + digits, checkDigit);
    }

    /** The length the rule fills: the leading text, every part at its own width, and the digits. */
    public int computedLength() {
        return baseLength() + digits;
    }

    /**
     * The leading text and the parts without the digits, e.g. prefix "X" and region:4 give 5.
     */
    public int baseLength() {
        int base = prefix.length();
        for (CodePart part : parts) base += part.length;
        return base;
    }

    /** The largest number the digits hold. */
    public long maxNumber() {
        long max = 1;
        for (int i = 0; i < digits; i++) max *= 10;
        return max - 1;
    }

    public boolean has(CodeSource source) {
        return part(source) != null;
    }

    /** The part of this source, or null when the rule does not take it. */
    public CodePart part(CodeSource source) {
        for (CodePart part : parts) {
            if (part.source == source) return part;
        }
        return null;
    }

    /** Where the source's characters start in a code built by this rule, or -1. */
    public int offsetOf(CodeSource source) {
        int offset = prefix.length();
        for (CodePart part : parts) {
            if (part.source == source) return offset;
            offset += part.length;
        }
        return -1;
    }

    /**
     * Reads the rule written by {@link #toString()}. Settings may come in any order; the
     * length is computed when missing.
     *
     * @throws IllegalArgumentException on text that is not a rule, naming what is wrong
     */
    public static CodeRule parse(CodeKind kind, String text) {
        String prefix = "";
        List<CodePart> parts = new ArrayList<>();
        int digits = 0;
        int start = 1;
        int length = 0;
        boolean check = false;
        boolean lengthGiven = false;

        // Empty entries, as from a trailing ";", are skipped; a setting given twice keeps the
        // last.
        for (String entry : text.trim().split(";")) {
            if (entry.trim().isEmpty()) continue;

            int separator = entry.indexOf('=');
            if (separator < 0) {
                throw new IllegalArgumentException("'" + entry + "' is not name=value");
            }
            String name = entry.substring(0, separator).trim();
            String value = entry.substring(separator + 1).trim();

            switch (name) {
                case "prefix": prefix = value; break;
                case "parts": parts = parseParts(value); break;
                case "digits": digits = number(name, value); break;
                case "start": start = number(name, value); break;
                case "length": length = number(name, value); lengthGiven = true; break;
                // Any value other than "on" turns the check digit off.
                case "check": check = value.equals("on"); break;
                default: throw new IllegalArgumentException("'" + name + "' is not a setting of an ID rule");
            }
        }

        // Digits default to 0 and start to 1 when not given.
        CodeRule rule = new CodeRule(kind, prefix, parts, digits, start, 0, check);
        return rule.withLength(lengthGiven ? length : rule.computedLength());
    }

    private static List<CodePart> parseParts(String text) {
        List<CodePart> parts = new ArrayList<>();
        for (String entry : text.split(",")) {
            if (entry.trim().isEmpty()) continue;

            int separator = entry.indexOf(':');
            if (separator < 0) {
                throw new IllegalArgumentException("part '" + entry + "' is not source:characters");
            }
            String source = entry.substring(0, separator).trim();
            // The value is not trimmed, so a text part keeps its spaces; other values are trimmed
            // before reading them as numbers.
            String value = entry.substring(separator + 1);

            CodeSource codeSource = CodeSource.getFrom(source);
            if (codeSource == null) {
                throw new IllegalArgumentException("'" + source + "' is not a part of an ID");
            }
            // A text part after "text:" may be empty, giving a part of length 0.
            parts.add(codeSource == CodeSource.TEXT
                    ? CodePart.text(value)
                    : CodePart.of(codeSource, number(source, value.trim())));
        }
        return parts;
    }

    private static int number(String setting, String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(setting + " must be a number, got '" + value + "'");
        }
    }

    /** The form used for storage and comparison. */
    @Override
    public String toString() {
        // Written in a fixed order, so two rules with the same settings give the same text
        // whatever order they were parsed in.
        StringBuilder text = new StringBuilder();
        text.append("prefix=").append(prefix);

        text.append(";parts=");
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) text.append(',');
            text.append(parts.get(i));
        }

        text.append(";digits=").append(digits);
        text.append(";start=").append(start);
        text.append(";length=").append(length);
        text.append(";check=").append(checkDigit ? "on" : "off");

        return text.toString();
    }

    @Override
    public boolean equals(Object other) {
        // The kind is compared as well, since the text does not hold it; hashCode uses only the
        // text, which stays consistent with this.
        return other instanceof CodeRule
                && ((CodeRule) other).kind == kind && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
