package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a core form record registers something new or updates what is already registered.
 */
public enum CoreFormRecordType {

    NEW_RECORD("NEW"),
    /**
     * There is no INVALID_ENUM here. "-1" and the constant names "NEW_RECORD" and "UPDATE_RECORD"
     * all give null; only "NEW" and "UPDATE" match.
     */
    UPDATE_RECORD("UPDATE");

    public final String code;

    CoreFormRecordType(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static CoreFormRecordType getFrom(String code) {
        if (code == null) return null;

        return MAP.get(code);
    }

    private static final Map<String, CoreFormRecordType> MAP;

    static {
        MAP = new HashMap<>();
        for (CoreFormRecordType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
