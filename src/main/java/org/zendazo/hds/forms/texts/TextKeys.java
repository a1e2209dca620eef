package org.zendazo.hds.forms.texts;

/**
 * Key grammar for runtime text entries: an array value is flattened to one entry per
 * {@link #arrayKey(String, int)} index, and a plural value to one entry per
 * {@link #pluralKey(String, String)} quantity key.
 */
public final class TextKeys {

    /** The fallback quantity key of a plural; see {@link #simpleQuantity}. */
    public static final String OTHER = "other";

    private TextKeys() {}

    /** {@code "radioButtonText#one"} */
    public static String pluralKey(String base, String quantity) {
        return base + "#" + quantity;
    }

    /** {@code "radioButtonText[2]"} */
    public static String arrayKey(String base, int index) {
        return base + "[" + index + "]";
    }

    /**
     * The quantity key for {@code count}, distinguishing only {@code 1} from everything else,
     * which maps to {@link #OTHER}.
     */
    public static String simpleQuantity(int count) {
        // Only 1 maps to "one"; 0, negatives and all other counts use "other".
        return count == 1 ? "one" : OTHER;
    }

    /** The plural's text for {@code quantity}, else its {@link #OTHER} key. Null when
     * {@code base} is null or neither key holds. */
    public static String pluralText(Lookup lookup, String base, String quantity) {
        if (base == null) return null;
        String exact = quantity == null ? null : lookup.text(pluralKey(base, quantity));
        // Falls back to the "other" entry when the exact quantity has none, e.g. "base#one" then
        // "base#other".
        return exact != null ? exact : lookup.text(pluralKey(base, OTHER));
    }

    /**
     * The given array with its server-delivered children overlaid; null when no index holds
     * a text. A child without a text keeps its original.
     */
    public static CharSequence[] arrayTexts(Lookup lookup, String base, CharSequence[] design) {
        if (base == null || design == null) return null;
        CharSequence[] out = null;
        for (int i = 0; i < design.length; i++) {
            String serverText = lookup.text(arrayKey(base, i));
            if (serverText != null) {
                // The design array is copied only on the first override, so it is never modified
                // and null signals that nothing changed.
                if (out == null) out = design.clone();
                out[i] = serverText;
            }
        }
        return out;
    }

    /** {@code "@2131755009"} → {@code 2131755009}; 0 for anything else. */
    public static int resourceRef(String ref) {
        // Needs "@" plus at least one character; text that does not parse as an int, including
        // values beyond its range, gives 0.
        if (ref == null || ref.length() < 2 || ref.charAt(0) != '@') return 0;
        try {
            return Integer.parseInt(ref.substring(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A read of one text by key; {@link ServerTexts#text(String)} satisfies it directly.
     */
    public interface Lookup {
        String text(String key);
    }
}
