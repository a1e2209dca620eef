package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * The kind of a location. The store keeps the code; the location form answers with the answer
 * code, and {@link #getFrom(String)} takes either.
 */
public enum LocationType {

    RESIDENTIAL("RES", "1", R.string.locationType_residential),
    INSTITUTIONAL("INS", "2", R.string.locationType_institutional),
    OTHER("OTH", "3", R.string.locationType_other),

    /**
     * Code and answer are both "-1", so the two puts for this constant write the same key with the
     * same value.
     */
    INVALID_ENUM("-1", "-1", R.string.invalid_enum_value);

    public final String code;
    /** The answer code of the location form's type question. */
    public final String answer;
    /** The string resource of the label shown to the user. */
    public final int name;

    LocationType(String code, String answer, int name) {
        this.code = code;
        this.answer = answer;
        this.name = name;
    }

    /**
     * A stored code or a form answer gives its type; null and unknown values give null.
     */
    public static LocationType getFrom(String code) {
        if (code == null) return null;

        // getFrom("RES") and getFrom("1") both give RESIDENTIAL. The constant name "RESIDENTIAL"
        // is not a key and gives null.
        return MAP.get(code);
    }

    private static final Map<String, LocationType> MAP;

    static {
        MAP = new HashMap<>();
        // Codes are letters and answers digits, so the two never take each other's key.
        for (LocationType item : values()) {
            MAP.put(item.code, item);
            MAP.put(item.answer, item);
        }
    }
}
