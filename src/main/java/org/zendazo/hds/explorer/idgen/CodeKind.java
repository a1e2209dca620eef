/*
 * Lists the kinds of codes, each with a code text, whether it is numbered, and whether it is
 * optional; the code text also names the kind's rule parameter.
 */
package org.zendazo.hds.explorer.idgen;

public enum CodeKind {
    REGION("region", false, false),
    LOCATION("location", true, true),
    HOUSEHOLD("household", true, false),
    MEMBER("member", true, false),
    VISIT("visit", false, false),
    PREGNANCY("pregnancy", true, false),
    USER("user", false, false),
    MODULE("module", true, false),
    TRACKING_LIST("trackinglist", true, false);

    public static final String PARAM_PREFIX = "hds.explorer.id.";

    public final String code;   // also the name suffix of this kind's rule parameter
    public final boolean numbered;
    public final boolean optional;

    CodeKind(String code, boolean numbered, boolean optional) {
        this.code = code;
        this.numbered = numbered;
        this.optional = optional;
    }

    /**
     * For example, LOCATION gives "hds.explorer.id.location".
     */
    public String paramName() {
        return PARAM_PREFIX + code;
    }

    /**
     * Matches the code text exactly and case-sensitively.
     */
    public static CodeKind getFrom(String value) {
        for (CodeKind kind : values()) {
            if (kind.code.equals(value)) return kind;
        }
        // Returns null for unknown text, including null.
        return null;
    }
}
