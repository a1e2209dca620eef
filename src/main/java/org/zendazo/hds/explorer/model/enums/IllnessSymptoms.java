package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * A symptom of illness recorded for a child at a postpartum visit; a child can have several.
 */
public enum IllnessSymptoms {

    FEVER("FEVER"),
    COUGH("COUGH"),
    DIARRHEA("DIARRHEA"),
    VOMITING("VOMITING"),
    OTHER("OTHER");

    public final String code;

    IllnessSymptoms(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes give null.
     */
    public static IllnessSymptoms getFrom(String code) {
        if (code == null) return null;

        // Takes one code per call. A joined value such as "FEVER,COUGH" is not a key and gives
        // null, so several symptoms convert one by one.
        return MAP.get(code);
    }

    private static final Map<String, IllnessSymptoms> MAP;

    static {
        MAP = new HashMap<>();
        for (IllnessSymptoms item : values()) {
            MAP.put(item.code, item);
        }
    }
}
