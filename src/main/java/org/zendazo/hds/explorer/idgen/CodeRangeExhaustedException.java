package org.zendazo.hds.explorer.idgen;

/**
 * Thrown when a series of codes has no number left: the next one would need more digits than
 * its rule allows.
 */
public class CodeRangeExhaustedException extends RuntimeException {

    /**
     * The kind's name is lower-cased with Locale.ROOT, so the message reads the same under any
     * device language.
     */
    public CodeRangeExhaustedException(CodeKind kind, String base, long maxNumber) {
        // Unchecked, since a scheme that runs out is a setup the caller can only report.
        super("no " + kind.name().toLowerCase(java.util.Locale.ROOT) + " code left after " + base
                + " (the highest number is " + maxNumber + ")");
    }
}
