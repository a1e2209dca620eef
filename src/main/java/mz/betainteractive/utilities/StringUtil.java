package mz.betainteractive.utilities;

import java.util.Collection;

/** Tests on answer and field text. */
public final class StringUtil {

    private StringUtil() {}

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True when the two collections share at least one element, such as a household's modules
     * and the modules a user works with. A null collection shares nothing.
     */
    public static boolean containsAny(Collection<String> values, Collection<String> targets) {
        if (values == null || targets == null) return false;
        for (String value : values) {
            if (targets.contains(value)) return true;
        }
        return false;
    }

    /**
     * Reads a yes/no answer: "true" (as a boolean preload is written) and the yes code "1" are
     * true, case and surrounding spaces ignored; anything else, null included, is false.
     */
    public static boolean getBooleanValue(String value) {
        if (value == null) return false;
        String v = value.trim();
        return v.equalsIgnoreCase("true") || v.equals("1");
    }
}
