package org.zendazo.hds.explorer.main.hdsforms.correction;

/**
 * A member's first, middle and last names. Members downloaded with only a full name get their
 * parts from it, so a correction form always starts from three name fields.
 */
public final class MemberNameParts {

    public final String firstName;
    public final String middleName;
    public final String lastName;

    private MemberNameParts(String firstName, String middleName, String lastName) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
    }

    /**
     * The stored parts when any is present; otherwise the full name split into first word, last
     * word and whatever lies between as the middle name.
     */
    public static MemberNameParts of(String first, String middle, String last, String fullName) {
        // Any stored part wins, so the full name is split only for members with no parts at all.
        if (!isBlank(first) || !isBlank(middle) || !isBlank(last)) {
            return new MemberNameParts(trimmed(first), trimmed(middle), trimmed(last));
        }
        if (isBlank(fullName)) {
            return new MemberNameParts(null, null, null);
        }

        // e.g. "Ana Maria da Silva" gives "Ana", "Maria da", "Silva"; two words leave the middle
        // null.
        String[] words = fullName.trim().split("\\s+");
        if (words.length == 1) {
            return new MemberNameParts(words[0], null, null);
        }
        String between = words.length == 2 ? null
                : String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length - 1));
        return new MemberNameParts(words[0], between, words[words.length - 1]);
    }

    /** The full name the parts make, blanks left out. */
    static String fullName(String first, String middle, String last) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] { first, middle, last }) {
            if (!isBlank(part)) {
                if (name.length() > 0) name.append(' ');
                name.append(part.trim());
            }
        }
        // Empty text, not null, when every part is blank.
        return name.toString();
    }

    private static String trimmed(String text) {
        // A blank part and a missing part both become null.
        return isBlank(text) ? null : text.trim();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
