package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.R;

/**
 * The outcome of one fetus of a pregnancy, by the outcome type codes the pregnancy outcome form
 * writes.
 */
public enum PregnancyOutcomeType {

    LIVEBIRTH("LBR", R.string.pregOutcomeType_livebirth),
    STILLBIRTH("SBR", R.string.pregOutcomeType_stillbirth),
    MISCARRIAGE("MIS", R.string.pregOutcomeType_miscarriage),
    ABORTION("ABT", R.string.pregOutcomeType_abortion),
    /**
     * getFrom("-1") gives this constant, not null.
     */
    INVALID_ENUM("-1", R.string.invalid_enum_value);

    public final String code;
    /** The string resource of the label shown to the user. */
    public final int name;

    PregnancyOutcomeType(String code, int name) {
        this.code = code;
        // This field holds the label resource; name() still returns the identifier, such as
        // "LIVEBIRTH".
        this.name = name;
    }

    /**
     * Null or unknown codes give null.
     */
    public static PregnancyOutcomeType getFrom(String code) {
        if (code == null) return null;

        // Only the three-letter codes are keys: "LBR" gives LIVEBIRTH, while "LIVEBIRTH" gives
        // null.
        return MAP.get(code);
    }

    private static final Map<String, PregnancyOutcomeType> MAP;

    static {
        MAP = new HashMap<>();
        for (PregnancyOutcomeType item : values()) {
            MAP.put(item.code, item);
        }
    }
}
