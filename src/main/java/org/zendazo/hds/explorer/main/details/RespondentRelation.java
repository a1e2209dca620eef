package org.zendazo.hds.explorer.main.details;

/**
 * The respondent's relationship to the household head as the visit form codes it (the survey's
 * relationship-to-head codes), and which of its answers needs a free-text description.
 */
public final class RespondentRelation {

    /** Relationship-to-head code "Others", the one answer the form asks to be described. */
    public static final String OTHERS = "15";

    private RespondentRelation() {
    }

    /** Whether the relationship answer asks for its description; quotes and spaces are ignored. */
    public static boolean needsSpecifying(String relationCode) {
        if (relationCode == null) return false;
        String code = relationCode.trim();
        // Quotes are stripped only when one opens and another closes the code, so "'15'" and "' 15
        // '" match. A lone quote is kept and never matches.
        if (code.length() > 1 && code.startsWith("'") && code.endsWith("'")) {
            code = code.substring(1, code.length() - 1).trim();
        }
        return OTHERS.equals(code);
    }
}
