package org.zendazo.hds.explorer.eligibility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Which form register a form sits under.
 *
 * Categories are plain strings, not an enum: a form definition carries
 * whatever its author wrote.
 */
public final class FormCategory {

    public static final String HOUSEHOLD = "HOUSEHOLD";

    public static final String MEMBERSHIP = "MEMBERSHIP";

    public static final String MIGRATION = "MIGRATION";

    public static final String PREGNANCY = "PREGNANCY";

    public static final String DEATH = "DEATH";

    public static final String CHILD_HEALTH = "CHILD_HEALTH";

    public static final String SOCIO_ECONOMIC = "SOCIO_ECONOMIC";

    public static final String ADULT_HEALTH = "ADULT_HEALTH";

    public static final String REPRODUCTIVE_HEALTH = "REPRODUCTIVE_HEALTH";

    /** The catch-all. */
    public static final String OTHER = "OTHER";

    /**
     * Every named category is listed here, OTHER last.
     */
    public static final List<String> ALL =
            Collections.unmodifiableList(Arrays.asList(
                    HOUSEHOLD, MEMBERSHIP, MIGRATION, PREGNANCY, DEATH,
                    SOCIO_ECONOMIC, CHILD_HEALTH, ADULT_HEALTH,
                    REPRODUCTIVE_HEALTH, OTHER
            ));

    private FormCategory() { }

    /**
     * A category is always returned, so a grouping can never lose a form;
     * a missing or blank one falls into OTHER.
     */
    public static String of(String raw) {
        // The value is trimmed but its case is kept, so "death" and "DEATH" stay separate
        // categories.
        if (raw == null || raw.trim().isEmpty()) return OTHER;
        return raw.trim();
    }
}
