package org.zendazo.hds.explorer.idgen;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Codes drawn from names: the first combination of characters not already taken, or null when
 * every combination is taken.
 */
final class NameCodes {

    /**
     * The fill tries digits before letters; zero is not among them.
     */
    private static final String LETTERS_A_TO_Z = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS_1_TO_9 = "123456789";
    private static final String FILL = DIGITS_1_TO_9 + LETTERS_A_TO_Z;

    private NameCodes() {
    }

    /**
     * The first free code of an area: the first character of the name, then for each further
     * position the rest of the name, falling back on digits and letters. Null when the name has
     * no usable character, or every combination is taken.
     */
    static String areaCode(String prefix, String name, int length, Collection<String> taken) {
        // Null follows for names with no letter or digit, such as "--".
        String left = clean(name);
        if (left.isEmpty()) return null;

        // the name gives the first character, its remaining characters the choices of the others
        List<String> pieces = new ArrayList<>();
        pieces.add(left.substring(0, 1));
        for (int i = 1; i < length; i++) {
            boolean last = i == length - 1; // the last position may also fall back on the fill
            // A position past the name's end takes only the fill; the last position keeps the rest
            // of the name first, then the fill.
            String piece = left.length() > i ? left.substring(i) : "";
            if (piece.isEmpty()) piece = FILL;
            else if (last) piece = piece + FILL;
            pieces.add(piece);
        }

        return firstFree(prefix, pieces, taken);
    }

    /**
     * The first free code of a worker: drawn from the forename and the surname, padded with
     * digits and letters. A username of the form "FW" and three letters gives the three letters
     * when the code has length 3. Null when the names have no usable character, or every
     * combination is taken.
     */
    static String userCode(String prefix, String username, String forename, String surname, int length, Collection<String> taken) {
        // For "FWabc" this gives prefix plus "ABC", without checking whether it is taken.
        if (length == 3 && username != null && username.matches("^FW[A-Za-z]{3}$")) {
            return prefix + username.substring(2).toUpperCase();
        }

        String first = clean(forename);
        String last = clean(surname);
        // Both names need a usable character, else null.
        if (first.isEmpty() || last.isEmpty()) return null;

        List<String> pieces = new ArrayList<>();
        pieces.add(first);
        // Length 1 keeps only the forename's characters; length 0 gives just the prefix.
        if (length > 1) pieces.add(last);

        // the further positions run over digits, the rest of the surname and letters
        for (int i = 2; i < length; i++) {
            // The surname's first character is in the second position already, so only its rest
            // joins the further choices.
            String tail = last.length() > 1 ? last.substring(1) : "";
            pieces.add(DIGITS_1_TO_9 + tail + LETTERS_A_TO_Z);
        }

        return firstFree(prefix, pieces, taken);
    }

    /** Upper-case, unaccented, the characters a code may hold: letters and digits. */
    static String clean(String name) {
        if (name == null) return "";
        // Decomposing first lets "É" become "E" once its mark is stripped; letters with no
        // decomposition, like "Ø", are dropped.
        return Normalizer.normalize(name.trim().toUpperCase(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "") // the marks stripped off their letters
                .replaceAll("[^A-Z0-9]", "");
    }

    /**
     * An odometer over the positions' choices, the last position turning first, giving the first
     * code not taken.
     */
    private static String firstFree(String prefix, List<String> pieces, Collection<String> taken) {
        // Each position starts at its first choice, so the first try is the first character of
        // every piece.
        int[] at = new int[pieces.size()];
        while (true) {
            StringBuilder code = new StringBuilder(prefix);
            for (int i = 0; i < pieces.size(); i++) {
                code.append(pieces.get(i).charAt(at[i]));
            }
            String given = code.toString();
            if (taken == null || !taken.contains(given)) return given;

            int position = pieces.size() - 1;
            while (position >= 0) {
                // The last position turns first; when it wraps to 0 the one before moves on, like
                // an odometer.
                if (++at[position] < pieces.get(position).length()) break;
                at[position--] = 0;
            }
            if (position < 0) return null; // every combination is taken
        }
    }
}
