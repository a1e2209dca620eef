package org.zendazo.hds.explorer.idgen;

/**
 * A value a code is built from.
 */
public enum CodeSource {

    /** The code of the region. */
    REGION("region"),
    /** The code of the location. */
    LOCATION("location"),
    /** The code of the worker collecting. */
    USER("user"),
    /** The household's code. */
    HOUSEHOLD("household"),
    /** The member's code. */
    MEMBER("member"),
    /** The collection round's number. */
    ROUND("round"),
    /** A name. */
    NAME("name"),

    /** A fixed piece of text. */
    TEXT("text");

    /** The source's code, as found in a rule's parts. */
    public final String code;

    CodeSource(String code) {
        this.code = code;
    }

    /**
     * Null when no source has this code; the match is exact and case-sensitive.
     */
    public static CodeSource getFrom(String value) {
        for (CodeSource source : values()) {
            if (source.code.equals(value)) return source;
        }
        return null;
    }
}
