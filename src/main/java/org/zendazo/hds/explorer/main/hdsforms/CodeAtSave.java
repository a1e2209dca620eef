package org.zendazo.hds.explorer.main.hdsforms;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Settles the code to persist at save time: a blank code or an in-session
 * token is replaced by the final one, any other code is kept.
 */
public final class CodeAtSave {

    private CodeAtSave() {
    }

    /**
     * Returns the final code to persist.
     *
     * @param value      the stored code or token
     * @param isToken    true when {@code value} is an in-session token
     * @param finalCode  supplies the final code
     */
    public static String finalCode(String value,
                                   Predicate<String> isToken, Supplier<String> finalCode) {
        return finalCode(true, value, isToken, finalCode);
    }

    /** As above, but the stored value is kept unchanged when {@code addOnEvent} is false. */
    public static String finalCode(boolean addOnEvent, String value,
                                   Predicate<String> isToken, Supplier<String> finalCode) {
        // Operator precedence makes this read "!addOnEvent || (non-blank && not a token)". So a
        // null, blank or token value is replaced, and everything else is returned as is, untouched
        // and untrimmed.
        if (!addOnEvent || value != null && !value.trim().isEmpty() && !isToken.test(value)) {
            return value;
        }
        // The supplier is only called here, so a code is never generated for a value that is kept.
        return finalCode.get();
    }
}
