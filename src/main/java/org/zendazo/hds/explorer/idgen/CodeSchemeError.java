package org.zendazo.hds.explorer.idgen;

import java.util.Arrays;
import java.util.List;

/**
 * A problem found in a code scheme: the kind it concerns, a message key and the values that go
 * with it.
 */
public final class CodeSchemeError {

    /**
     * Null makes toString begin with "scheme".
     */
    public final CodeKind kind; // null when it is about the scheme rather than a kind
    public final String key;
    public final List<Object> args; // the values of the message, in order

    public CodeSchemeError(CodeKind kind, String key, Object... args) {
        this.kind = kind;
        this.key = key;
        // Backed by the given array, with a fixed size.
        this.args = Arrays.asList(args);
    }

    @Override
    public String toString() {
        return (kind == null ? "scheme" : kind.code) + ": " + key + " " + args;
    }
}
