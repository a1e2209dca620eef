/*
 * Checks the static getFrom lookups that turn stored codes and form answers back into enum
 * constants. CoreFormEntity is looked up by form id, LocationType by either its code or its
 * answer, HouseholdStatus and MaritalStatus by codes taken from other enums, and SyncEntity and
 * SyncStatus by int codes. The unknown and null inputs tested here return null instead of
 * throwing.
 */
package org.zendazo.hds.explorer.model.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The code lookups the forms and the stored values rest on. */
public class EnumCodesTest {

    @Test
    public void aCoreFormIdGivesItsEntityAndOtherIdsGiveNone() {
        assertEquals(CoreFormEntity.CHANGE_PROXY_HEAD, CoreFormEntity.getFrom("rawHouseholdProxyHead"));
        assertEquals(CoreFormEntity.MEMBER_ENU, CoreFormEntity.getFrom("rawMemberEnu"));
        // An id that names no core form gives null, and so does null itself.
        assertNull(CoreFormEntity.getFrom("ses"));
        assertNull(CoreFormEntity.getFrom(null));
    }

    @Test
    public void aLocationTypeIsFoundByItsStoredCodeAndByTheFormAnswer() {
        assertEquals(LocationType.OTHER, LocationType.getFrom(LocationType.OTHER.code));
        assertEquals(LocationType.OTHER, LocationType.getFrom(LocationType.OTHER.answer));
        // A value that matches neither a code nor an answer gives null.
        assertNull(LocationType.getFrom("9"));
    }

    @Test
    public void codesSharedAcrossEnumsConvertByCode() {
        // A house-related reason for not visiting becomes the household's status.
        for (NoVisitReason reason : NoVisitReason.values()) {
            // Only the HOUSE_ reasons are checked. The status found by such a reason's code must
            // carry the same constant name.
            if (reason.name().startsWith("HOUSE_")) {
                assertEquals(reason.name(), HouseholdStatus.getFrom(reason.code).name());
            }
        }
        // The start status of an open union is the marital status of its members.
        for (MaritalStartStatus status : MaritalStartStatus.values()) {
            // INVALID_ENUM is left out. Every other start status code must be found as a marital
            // status.
            if (status != MaritalStartStatus.INVALID_ENUM) {
                assertNotNull(status.name(), MaritalStatus.getFrom(status.code));
            }
        }
    }

    @Test
    public void syncCodesAreIntsAndUnknownOnesGiveNone() {
        assertEquals(SyncEntity.TRACKING_LISTS, SyncEntity.getFrom(SyncEntity.TRACKING_LISTS.code));
        assertEquals(SyncStatus.STATUS_SYNC_ERROR, SyncStatus.getFrom(SyncStatus.STATUS_SYNC_ERROR.code));
        // 0 is a code of neither enum, so both lookups give null.
        assertNull(SyncEntity.getFrom(0));
        assertNull(SyncStatus.getFrom(0));
    }
}
