package org.zendazo.hds.explorer.fragment.household.details;

import org.zendazo.hds.explorer.model.AddOnCollectedData;

/**
 * Decides which add-on form rows feed the household visit panel and which resident a row
 * belongs to.
 */
final class VisitPanelAddOns {

    private VisitPanelAddOns() {}

    /**
     * Should this add-on form be listed in the visit panel? Rows without a form id and
     * voided rows are excluded.
     */
    static boolean isListed(AddOnCollectedData d) {
        // A null row or a row with no form id is never listed, whatever its status.
        if (d == null || d.formId == null) return false;
        // The status match ignores case, so "voided" is excluded as well; a null status keeps the
        // row listed.
        return !"VOIDED".equalsIgnoreCase(d.status);
    }

    /**
     * The resident (memberCode) this row is about, or {@code null} for a household-level
     * row. Rows of the "ses" form and rows without a memberCode are treated as
     * household-level.
     */
    static String residentCodeOf(AddOnCollectedData d) {
        if (d == null) return null;
        // The "ses" form is household-level even when the row carries a memberCode, and an empty
        // memberCode counts the same as none.
        if (!"ses".equalsIgnoreCase(d.formId) && d.memberCode != null && !d.memberCode.isEmpty()) {
            return d.memberCode;
        }
        return null; // household-level row (no residentCode)
    }
}
