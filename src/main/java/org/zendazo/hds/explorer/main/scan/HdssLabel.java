package org.zendazo.hds.explorer.main.scan;

/**
 * Reads an HDSS label from scanned text. Only the prefix is looked at: text that is not in
 * the label format simply is not HDSS, so it must not block normal use.
 *
 * <ul>
 *   <li>{@code HDSX:L:<location_code>} — points at a Location</li>
 *   <li>{@code HDSX:H:<household_code>} — points at a Household</li>
 * </ul>
 */
public final class HdssLabel {

    /** Prefix for a location QR. */
    static final String LOCATION_PREFIX = "HDSX:L:";
    /** Prefix for a household QR. */
    static final String HOUSEHOLD_PREFIX = "HDSX:H:";

    /**
     * The three kinds a scanned text can come out as.
     */
    public enum Kind {
        /** Points at a Location. */
        LOCATION,
        /** Points at a Household. */
        HOUSEHOLD,
        /**
         * Not an HDSS label, or one without a code. Never fails a scan; the caller just
         * falls through to normal handling.
         */
        NOT_HDSS
    }

    /** What the scanned text is. */
    public final Kind kind;
    /** The Location or Household code, or {@code null} when {@link #kind} is {@link Kind#NOT_HDSS}. */
    public final String code;

    private HdssLabel(Kind kind, String code) {
        this.kind = kind;
        this.code = code;
    }

    private static final HdssLabel NOT_HDSS = new HdssLabel(Kind.NOT_HDSS, null);

    /**
     * Reads a scanned text. Anything that is not in the HDSS label format comes back as
     * {@link Kind#NOT_HDSS} rather than as an error.
     */
    public static HdssLabel parse(String scanned) {
        // A null scan is treated like any other non-label text, so callers never need their own
        // null check.
        if (scanned == null) return NOT_HDSS;

        // Surrounding whitespace from the scanner is dropped before the prefix test, so "
        // HDSX:L:A1 " still reads as a location.
        String text = scanned.trim();
        // Prefixes are matched case-sensitively; "hdsx:l:A1" is NOT_HDSS.
        if (text.startsWith(LOCATION_PREFIX)) {
            return of(Kind.LOCATION, text.substring(LOCATION_PREFIX.length()));
        } else if (text.startsWith(HOUSEHOLD_PREFIX)) {
            return of(Kind.HOUSEHOLD, text.substring(HOUSEHOLD_PREFIX.length()));
        }
        return NOT_HDSS;
    }

    private static HdssLabel of(Kind kind, String rawCode) {
        String code = rawCode.trim();
        // A prefix with nothing or only blanks after it, such as "HDSX:H: ", yields NOT_HDSS, so
        // code is never empty for LOCATION or HOUSEHOLD.
        return code.isEmpty() ? NOT_HDSS : new HdssLabel(kind, code);
    }

    public boolean isHdss() {
        return kind != Kind.NOT_HDSS;
    }
}
