/*
 * Pairs the internal and external in-migration kinds with their codes "ENT" and "XEN" and a string
 * resource id, and resolves a code back to its constant through a HashMap keyed by code.
 */
package org.zendazo.hds.explorer.model.enums.temporal;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

public enum InMigrationType {

    INTERNAL("ENT", R.string.eventType_internal_inmigration),
    EXTERNAL("XEN", R.string.eventType_external_inmigration),

    INVALID_ENUM("-1",R.string.invalid_enum_value);

    public String code;
    public int name;

    InMigrationType(String code, int name) {
        this.code = code;
        this.name = name;
    }

    public String getId() {
        return code;
    }

    public static InMigrationType getFrom(String code) {

        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, InMigrationType> MAP;

    static {
        MAP = new HashMap<>();
        // Codes must stay unique, because a repeated code would overwrite the earlier constant and
        // getFrom would return the later one.
        for (InMigrationType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
