/*
 * Gives each marital status a three-letter code, and getFrom turns a stored code back into its
 * constant through a table built once when the enum loads.
 */
package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * A member's marital status.
 */
public enum MaritalStatus {

    SINGLE("SIN"),
    /**
     * MARRIED and LIVING_TOGHETER share their codes with MaritalStartStatus, so a start status's
     * code looks up the same status here; renaming either code breaks that conversion.
     */
    MARRIED("MAR"),
    SEPARATED("SEP"),
    DIVORCED("DIV"),
    SEPARATED_DIVORCED("SDV"),
    WIDOWED("WID"),
    LIVING_TOGHETER("LIV");

    public final String code;

    MaritalStatus(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static MaritalStatus getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, MaritalStatus> MAP;

    static {
        MAP = new HashMap<>();
        for (MaritalStatus item : values()) {
            MAP.put(item.code, item);
        }
    }
}
