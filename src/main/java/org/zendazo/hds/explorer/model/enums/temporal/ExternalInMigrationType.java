/*
 * Pairs each external in-migration kind with a stored string code and a string resource id, and
 * turns a stored code back into its constant through a lookup table built once when the class
 * initialises.
 */
package org.zendazo.hds.explorer.model.enums.temporal;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

public enum ExternalInMigrationType {

    ENTRY("ENTRY", R.string.external_inmigration_entry_lbl),
    REENTRY("REENTRY", R.string.external_inmigration_reentry_lbl),

    INVALID_ENUM("-1",R.string.invalid_enum_value);

    public String code;
    public int name;

    ExternalInMigrationType(String code, int name) {
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return code;
    }

    /**
     * Returns null for a null code or an unknown code; the code "-1" returns INVALID_ENUM.
     */
    public static ExternalInMigrationType getFrom(String code) {

        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, ExternalInMigrationType> MAP;

    static {
        MAP = new HashMap<>();
        for (ExternalInMigrationType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
