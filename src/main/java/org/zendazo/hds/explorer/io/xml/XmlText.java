package org.zendazo.hds.explorer.io.xml;

/**
 * Turns text into XML character data or attribute values.
 *
 * Call text() or attribute() exactly once, on the innermost value. Escaping
 * twice writes {@code &amp;amp;}.
 */
public final class XmlText {

    private XmlText() {}

    /**
     * Escape characters that are not plain character data, preserving everything else.
     */
    public static String text(CharSequence value) {
        return escape(value, false);
    }

    /**
     * As {@link #text(CharSequence)}, but a tab, line feed or carriage return is written
     * as a character reference, so an attribute cannot lose it to the parser's whitespace
     * normalisation.
     */
    public static String attribute(CharSequence value) {
        return escape(value, true);
    }

    /**
     * Render one element, escaped once: {@code <tag>text</tag>}. A null or empty
     * value is rendered self-closing.
     */
    public static String element(String tag, Object value) {
        String body = value == null ? "" : text(value.toString());
        if (body.isEmpty()) {
            return "<" + tag + " />";
        }
        return "<" + tag + ">" + body + "</" + tag + ">";
    }

    /**
     * As {@link #element(String, Object)}, but the text passes through clean() before
     * it is escaped, and a value that is blank after cleaning is rendered self-closing.
     */
    public static String elementUnlessBlank(String tag, Object value) {
        String clean = value == null ? "" : clean(value.toString());
        if (clean.trim().isEmpty()) {
            return "<" + tag + " />";
        }
        return "<" + tag + ">" + text(clean) + "</" + tag + ">";
    }

    /**
     * Drop every character outside the XML 1.0 Char production, such as a NUL or
     * half of a surrogate pair whose other half is missing.
     */
    public static String clean(String value) {
        if (value == null) return null;

        int length = value.length();

        // Scans for the first character to drop, so input that needs nothing back is returned
        // without copying.
        int firstDrop = 0;
        while (firstDrop < length) {
            int units = carried(value, firstDrop);
            if (units == 0) break;
            firstDrop += units;
        }
        // Nothing to drop.
        if (firstDrop == length) return value;

        StringBuilder clean = new StringBuilder(length);
        clean.append(value, 0, firstDrop);

        int index = firstDrop;
        while (index < length) {
            int units = carried(value, index);
            // A dropped unit moves on by one, so a lone high surrogate loses only itself and the
            // next unit is checked again.
            if (units == 0) {
                index++;
            } else {
                clean.append(value, index, index + units);
                index += units;
            }
        }
        return clean.toString();
    }

    /**
     * The Char production of the XML 1.0 specification — #x9 | #xA | #xD, then
     * #x20..#xFFFD, then #x10000..#x10FFFF.
     *
     * @return the number of UTF-16 units in the character kept at index, or 0 if it
     *         must be dropped
     */
    private static int carried(CharSequence value, int index) {
        char unit = value.charAt(index);

        if (unit < 0x20) {
            if (unit == 0x9 || unit == 0xA || unit == 0xD) return 1;
            return 0;
        }
        if (unit < 0xD800) {
            return 1;
        }
        // Surrogates only travel in well-formed pairs.
        if (Character.isHighSurrogate(unit)) {
            // A high surrogate at the end of the string, or followed by anything other than a low
            // surrogate, is dropped.
            return index + 1 < value.length() && Character.isLowSurrogate(value.charAt(index + 1)) ? 2 : 0;
        }
        if (Character.isLowSurrogate(unit)) {
            return 0;
        }
        // The non-characters U+FFFE and U+FFFF are outside the keep-set.
        return unit <= 0xFFFD ? 1 : 0;
    }

    private static String escape(CharSequence value, boolean attribute) {
        if (value == null) return "";
        int length = value.length();

        int firstToEscape = 0;
        // Same fast path as clean(): text with nothing to rewrite comes back as its own
        // toString().
        while (firstToEscape < length && plain(value.charAt(firstToEscape), attribute)) {
            firstToEscape++;
        }
        // Nothing to rewrite.
        if (firstToEscape == length) return value.toString();

        StringBuilder escaped = new StringBuilder(length + 16);
        escaped.append(value, 0, firstToEscape);

        for (int i = firstToEscape; i < length; i++) {
            char current = value.charAt(i);

            if (plain(current, attribute)) {
                escaped.append(current);
                continue;
            }

            // Reached only for characters plain() rejected. A valid pair becomes one reference,
            // for example U+1F600 is written as "&#128512;".
            switch (XmlText.carried(value, i)) {
                case 2:
                    // Two chars, one character: written as a single reference to the
                    // full code point.
                    escaped.append("&#")
                            .append(Character.toCodePoint(current, value.charAt(i + 1)))
                            .append(';');
                    i++;
                    continue;

                case 0:
                    // Not an XML character, so it is dropped, as clean() does.
                    continue;

                default:
                    break;
            }

            if (current == '&') {
                escaped.append("&amp;");
            } else if (current == '<') {
                escaped.append("&lt;");
            } else if (current == '>') {
                escaped.append("&gt;");
            } else if (current == '"') {
                escaped.append("&quot;");
            } else {
                // Catches the remaining XML characters that plain() rejects, such as a tab in an
                // attribute ("&#9;"), a carriage return anywhere ("&#13;") or 127..159 in text.
                escaped.append("&#").append((int) current).append(';');
            }
        }

        return escaped.toString();
    }

    private static boolean plain(char current, boolean attribute) {
        if (current == '&' || current == '<' || current == '>') return false;

        if (current < 32) {
            // Only tab and line feed are written as-is, and only outside an attribute.
            return !attribute && (current == '\t' || current == '\n');
        }
        if (current == '"') return !attribute;

        // 127..159 are written as-is in an attribute and as references in text.
        if (current >= 127 && current <= 159) return attribute;
        // Surrogates return false here so that escape() pairs or drops them through carried().
        return current < 0xD800 || (current >= 0xE000 && current <= 0xFFFD);
    }
}
