package org.zendazo.hds.explorer.model.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The legs of a download from the server, one SyncReport row each. The int code is what the store
 * keeps, so a code must never be given to another leg.
 */
public enum SyncEntity {

    PARAMETERS(1),
    MODULES(2),
    CORE_FORMS_OPTIONS(3),
    USERS(4),
    ROUNDS(5),
    DATASETS(6),
    DATASETS_CSV_FILES(7),
    FORMS(8),
    CORE_FORMS_EXT(9),
    CORE_FORMS_EXT_FILES(10),
    FORM_DEFINITIONS(11),
    FORM_DEFINITION_FILES(12),
    REGIONS(13),
    LOCATIONS(14),
    HOUSEHOLDS(15),
    MEMBERS(16),
    RESIDENCIES(17),
    VISITS(18),
    PREGNANCY_REGISTRATIONS(19),
    PREGNANCY_OUTCOMES(20),
    PREGNANCY_VISITS(21),
    DEATHS(22),
    HEAD_RELATIONSHIPS(23),
    MARITAL_RELATIONSHIPS(24),
    REGION_HEADS(25),
    HOUSEHOLD_PROXY_HEADS(26),
    /**
     * Codes run from 1 to 27 without gaps. A new leg must take an unused number, since a repeated
     * code would replace the earlier leg in MAP.
     */
    TRACKING_LISTS(27);

    public final int code;

    SyncEntity(int code) {
        this.code = code;
    }

    /**
     * Unknown codes give null.
     */
    public static SyncEntity getFrom(int code) {
        // The int is boxed to an Integer key; 0, 28 and any other unused code give null.
        return MAP.get(code);
    }

    private static final Map<Integer, SyncEntity> MAP;

    static {
        MAP = new HashMap<>();
        for (SyncEntity item : values()) {
            MAP.put(item.code, item);
        }
    }
}
