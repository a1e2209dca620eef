/*
 * Builds an in-memory IncompleteVisit row for a member who was not fully visited. It then builds
 * the CoreCollectedData record that links that row to a visit and a form, and lists the reasons a
 * user can pick. collectedData reads visit.id, so it should get the visit once its id is set.
 * Nothing here saves either object.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.IncompleteVisit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;

/**
 * Incomplete visit row builders.
 */
public final class IncompleteVisitRecords {

    private IncompleteVisitRecords() {
    }

    public static IncompleteVisit incompleteVisit(String visitCode, String memberCode,
                                                  IncompleteVisitReason reason, String reasonOther,
                                                  String collectedId, String recentlyCreatedUri) {
        IncompleteVisit visit = new IncompleteVisit();
        visit.visitCode = visitCode;
        visit.memberCode = memberCode;
        visit.reason = reason;
        // Free text is kept only when the reason is OTHER. Any other reason stores null, even if
        // text was passed.
        visit.reasonOther = reason == IncompleteVisitReason.OTHER ? reasonOther : null;
        visit.collectedId = collectedId;
        // Flags the row as newly created, alongside the URI passed in for it.
        visit.recentlyCreated = true;
        visit.recentlyCreatedUri = recentlyCreatedUri;
        return visit;
    }

    public static CoreCollectedData collectedData(long visitId, IncompleteVisit visit,
                                                  String formEntityCode, String formEntityName,
                                                  String formUuid, String formFilename) {
        CoreCollectedData data = new CoreCollectedData();
        data.visitId = visitId;
        data.formEntity = CoreFormEntity.INCOMPLETE_VISIT;
        // Copies visit.id as it stands at call time.
        data.formEntityId = visit.id;
        data.formEntityCode = formEntityCode;
        data.formEntityName = formEntityName;
        data.formUuid = formUuid;
        data.formFilename = formFilename;
        // The timestamp is the time of this call.
        data.createdDate = new Date();
        data.collectedId = visit.collectedId;
        return data;
    }

    public static List<IncompleteVisitReason> reasonsForAll() {
        List<IncompleteVisitReason> list = new ArrayList<>();
        for (IncompleteVisitReason reason : IncompleteVisitReason.values()) {
            // OTHER and INVALID_ENUM are excluded. The list keeps the remaining constants in
            // declaration order.
            if (reason != IncompleteVisitReason.OTHER && reason != IncompleteVisitReason.INVALID_ENUM) {
                list.add(reason);
            }
        }
        return list;
    }
}
