package mz.betainteractive.utilities;

import java.util.Collection;

/**
 * Tests on text and on lists of codes that the screens, rules and forms repeat: whether an answer
 * is blank, whether two lists of module codes meet, and whether an answer means yes.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** True for null, empty or only whitespace: an answer nobody gave. */
    public static boolean isBlank(String text) {
        // trim() drops spaces and control characters from both ends.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Whether any value of {@code values} is also in {@code targets}. A null list shares nothing,
     * so a household or form without modules matches no selection.
     */
    public static boolean containsAny(Collection<String> values, Collection<String> targets) {
        if (values == null || targets == null) return false;
        for (String value : values) {
            if (targets.contains(value)) return true;
        }
        return false;
    }

    /**
     * Whether an answer means yes: "true" in any case, as the forms preload a flag, or "1", the
     * yes code of the site's select lists. Anything else, null included, is no.
     */
    public static boolean getBooleanValue(String text) {
        if (text == null) return false;
        String value = text.trim();
        // The text is trimmed, so " 1 " means yes. The match on "1" is exact, so "01" and "yes"
        // mean no.
        return value.equalsIgnoreCase("true") || value.equals("1");
    }
}
