package org.zendazo.hds.explorer.main.hdsforms;

import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.MaritalRelationship;
import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;
import org.zendazo.hds.explorer.model.enums.MaritalStatus;

/**
 * The marital relationship form's rules on unions that other forms share: which of a member's
 * unions is the current one and what status closing a union leaves. The form itself
 * ({@code rawMaritalRelationship}, opened by CoreRecordOpener) is not written yet; it belongs here.
 */
public class MaritalRelationshipFormUtil {

    /**
     * The union that decides a member's status: an open union before a closed one, then the one
     * started last, since a member's later union replaces the earlier.
     * @return null for no unions
     */
    public static MaritalRelationship currentUnion(List<MaritalRelationship> unions) {
        MaritalRelationship current = null;
        for (MaritalRelationship union : unions) {
            if (current == null || rank(union, current) > 0) {
                current = union;
            }
        }
        return current;
    }

    /**
     * The status a union's end leaves its members in; an end that is not applicable leaves
     * {@code whenOpen}, the status the member had while the union was open.
     */
    public static MaritalStatus statusAfterClosing(MaritalEndStatus endStatus, MaritalStatus whenOpen) {
        if (endStatus == null) return whenOpen;
        switch (endStatus) {
            case SEPARATED: return MaritalStatus.SEPARATED;
            case DIVORCED:  return MaritalStatus.DIVORCED;
            case WIDOWED:   return MaritalStatus.WIDOWED;
            default:        return whenOpen;
        }
    }

    private static int rank(MaritalRelationship a, MaritalRelationship b) {
        boolean aOpen = isOpen(a), bOpen = isOpen(b);
        if (aOpen != bOpen) return aOpen ? 1 : -1;
        return Long.compare(time(a.startDate), time(b.startDate));
    }

    private static boolean isOpen(MaritalRelationship union) {
        return union.endStatus == null || union.endStatus == MaritalEndStatus.NOT_APPLICABLE;
    }

    private static long time(Date date) {
        return date == null ? Long.MIN_VALUE : date.getTime();
    }
}
