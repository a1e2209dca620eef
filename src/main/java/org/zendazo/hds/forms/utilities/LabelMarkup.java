package org.zendazo.hds.forms.utilities;

import java.util.regex.Pattern;

/**
 * Escapes '&lt;' characters in a label that do not start markup, so the markup renderer does not
 * read them as a tag.
 *
 * Android-free so the rule is testable in isolation.
 */
public final class LabelMarkup {

    /**
     * A '&lt;' not followed by '/', '!', '?' or a letter: tags (&lt;br&gt;, &lt;/b&gt;),
     * declarations and comments are left untouched.
     */
    private static final Pattern STRAY_LT = Pattern.compile("<(?![/!?a-zA-Z])");

    private LabelMarkup() {
    }

    public static String escapeStrayAngles(String label) {
        // Labels without '<' are returned as they are.
        if (label == null || label.indexOf('<') < 0) {
            return label;
        }
        return STRAY_LT.matcher(label).replaceAll("&lt;");
    }
}
