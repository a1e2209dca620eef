/*
 * Applies the same code-to-constant scheme to out-migration kinds, keyed by "CHG" and "EXT"; here
 * code and name are final, so each MAP key matches its constant's code for the life of the class.
 */
package org.zendazo.hds.explorer.model.enums.temporal;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

public enum OutMigrationType {

    INTERNAL("CHG", R.string.eventType_internal_outmigration),
    EXTERNAL("EXT", R.string.eventType_external_outmigration),

    INVALID_ENUM("-1",R.string.invalid_enum_value);

    public final String code;
    /**
     * name holds the R.string resource id, an int, not the text returned by the constant's enum
     * name().
     */
    public final int name;

    OutMigrationType(String code, int name) {
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return code;
    }

    public static OutMigrationType getFrom(String code) {

        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, OutMigrationType> MAP;

    static {
        MAP = new HashMap<>();
        for (OutMigrationType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
