package org.zendazo.hds.explorer.idgen;

import java.util.EnumMap;
import java.util.Map;

/**
 * The values each {@link CodeSource} holds for one code to be built.
 */
public final class CodeValues {

    private final Map<CodeSource, String> values = new EnumMap<>(CodeSource.class);

    /** Values holding just this one. */
    public static CodeValues of(CodeSource source, String value) {
        return new CodeValues().with(source, value);
    }

    /**
     * A later value of the same source replaces the earlier one; the same instance is returned for
     * chaining.
     */
    public CodeValues with(CodeSource source, String value) {
        values.put(source, value);
        return this;
    }

    /** Sets the round. */
    public CodeValues round(long round) {
        return with(CodeSource.ROUND, String.valueOf(round));
    }

    /**
     * Null when the source has no value.
     */
    public String get(CodeSource source) {
        return values.get(source);
    }
}
