package org.zendazo.hds.forms.model.enums;

/**
 * How a question shows its options, from the {@code display_style} cell; a blank cell is the
 * ordinary style, which shows every displayable option.
 */
public enum ColumnDisplayStyle {
    /** Only the options already chosen are shown. */
    SELECTED_ONLY("selected_only");

    private final String code;

    ColumnDisplayStyle(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The style written as {@code code}; null for a blank or unknown code. */
    public static ColumnDisplayStyle getFrom(String code) {
        for (ColumnDisplayStyle style : values()) {
            // An exact, case-sensitive match. equals is called on the constant, so a null code
            // returns null without failing.
            if (style.code.equals(code)) return style;
        }
        return null;
    }
}
