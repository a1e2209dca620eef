package org.zendazo.hds.explorer.fragment;

import java.util.Collection;
import java.util.EnumSet;

import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/**
 * Criteria for "does this {@link CoreCollectedData} record concern this subject?" for members
 * and households.
 */
public final class CoreCollectedDataSubjects {

    /**
     * Forms about visits, households, regions or locations never match a member, even when their
     * entity code equals the member code.
     */
    private static final EnumSet<CoreFormEntity> NOT_ABOUT_A_MEMBER = EnumSet.of(
            CoreFormEntity.VISIT,
            CoreFormEntity.HOUSEHOLD,
            CoreFormEntity.PRE_HOUSEHOLD,
            CoreFormEntity.CHANGE_HOUSEHOLD_HEAD,
            CoreFormEntity.CHANGE_PROXY_HEAD,
            CoreFormEntity.HOUSEHOLD_RELOCATION,
            CoreFormEntity.HOUSEHOLD_CORRECTION,
            CoreFormEntity.REGION,
            CoreFormEntity.LOCATION,
            CoreFormEntity.EDITED_LOCATION,
            CoreFormEntity.INVALID_ENUM);

    private CoreCollectedDataSubjects() {}

    /** A marital relationship record carries {@code ;}-separated member codes in its secondary
     *  codes; an ordinary record carries a single primary code. */
    public static boolean concernsMember(CoreCollectedData row, String memberCode) {
        if (row == null || row.formEntity == null || memberCode == null || memberCode.isEmpty()) return false;
        if (NOT_ABOUT_A_MEMBER.contains(row.formEntity)) return false;
        // Only marital relationship rows fall back to the secondary code list; other rows match on
        // formEntityCode alone.
        return memberCode.equals(row.formEntityCode)
                || (row.formEntity == CoreFormEntity.MARITAL_RELATIONSHIP
                    && hasCode(row.formEntityCodes, memberCode));
    }

    /** True when {@code row} was collected during one of the household's {@code visitIds}, or its
     *  {@code formEntityCode} equals {@code householdUid}. */
    public static boolean concernsHousehold(CoreCollectedData row, String householdUid,
                                            Collection<Long> visitIds) {
        if (row == null || row.formEntity == null || row.formEntity == CoreFormEntity.INVALID_ENUM)
            return false;
        // A visitId of zero or less is treated as no visit, so such rows match only by household
        // uid.
        boolean inVisit = row.visitId > 0 && visitIds != null && visitIds.contains(row.visitId);
        // An empty uid is rejected so that rows with an empty entity code cannot match every
        // household.
        boolean aboutHousehold = householdUid != null && !householdUid.isEmpty()
                && householdUid.equals(row.formEntityCode);
        return inVisit || aboutHousehold;
    }

    /** Whether {@code code} appears as one of the {@code ;}-separated entries in {@code codeList}. */
    static boolean hasCode(String codeList, String code) {
        if (codeList == null || code == null) return false;
        for (String entry : codeList.split(";")) {
            // Entries are trimmed, so "A; B" contains B; code itself is compared untrimmed.
            if (code.equals(entry.trim())) return true;
        }
        return false;
    }
}
