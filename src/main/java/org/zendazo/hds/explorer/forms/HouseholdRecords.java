package org.zendazo.hds.explorer.forms;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.Form;

/**
 * Which add-on records belong to a household rather than to one of its members, and how a record
 * is filed under its subject when it is saved.
 */
public final class HouseholdRecords {

    private HouseholdRecords() {
    }

    /** A household's own record: filed under a household and under no member. */
    public static boolean isHouseholds(AddOnCollectedData record) {
        // A record carrying both a household code and a member code belongs to the member, not the
        // household.
        return record != null && !StringUtil.isBlank(record.householdCode) && StringUtil.isBlank(record.memberCode);
    }

    /** Whether the form is collected for a household. */
    public static boolean isForHousehold(Form form) {
        return form != null && form.isHouseholdForm;
    }

    /**
     * Files a record under the household and member it is collected for. An edited record stays
     * where it was first filed, so reopening it from another screen does not move it.
     */
    public static void fileUnder(AddOnCollectedData record, String householdCode, String memberCode,
                                 boolean editingExisting) {
        // An edited record returns before anything is assigned, so the codes passed in are
        // ignored, null ones included.
        if (editingExisting) return;
        // A new record takes both codes as given; a null member code makes it the household's own
        // record.
        record.householdCode = householdCode;
        record.memberCode = memberCode;
    }
}
