package org.zendazo.hds.explorer.idgen;

/**
 * One piece of an ID code: a value of a source taking a given number of characters, or a fixed
 * text whose length is its own.
 */
public final class CodePart {

    public final CodeSource source;
    public final int length;

    public final String text;   // text pieces only

    private CodePart(CodeSource source, int length, String text) {
        this.source = source;
        this.length = length;
        this.text = text;
    }

    /**
     * The length is taken as given and is not checked against the source's values.
     */
    public static CodePart of(CodeSource source, int length) {
        return new CodePart(source, length, null);
    }

    /**
     * The length is the text's own, so "-" takes one character.
     */
    public static CodePart text(String text) {
        return new CodePart(CodeSource.TEXT, text.length(), text);
    }

    /** The form used in rule text, e.g. "member:4" or "text:-". */
    @Override public String toString() {
        return source.code + ":" + (source == CodeSource.TEXT ? text : length);
    }

    /**
     * Two parts are equal when their rule text is, so a text part and a part of another source
     * never match, and a part's width counts.
     */
    @Override public boolean equals(Object other) {
        return other instanceof CodePart && toString().equals(other.toString());
    }

    @Override public int hashCode() {
        return toString().hashCode();
    }
}
