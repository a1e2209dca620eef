package org.zendazo.hds.explorer.fragment.showcollected.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.io.UploadRejection;
import org.zendazo.hds.explorer.io.UploadRejectionText;
import org.zendazo.hds.explorer.io.addon.AddOnSyncStatus;
import org.zendazo.hds.explorer.main.hdsforms.CollectorStamp;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.Badges;

/**
 * Paints one add-on collected module record row ({@code module_collected_item}). Callers
 * resolve member and form names up front.
 */
public final class AddOnCollectedRowBinder {

    private AddOnCollectedRowBinder() { }

    public static void bind(Context context, View view, AddOnCollectedData data,
                            Member member, String formName) {
        TextView name = view.findViewById(R.id.txtItem1);
        TextView form = view.findViewById(R.id.txtItem2);
        TextView visit = view.findViewById(R.id.txtItem3);
        TextView date = view.findViewById(R.id.txtItem4);
        TextView finalized = view.findViewById(R.id.txtFinalized);
        TextView notFinalized = view.findViewById(R.id.txtNotFinalized);
        TextView syncError = view.findViewById(R.id.txtSyncError);

        DateUtil dateUtil = Bootstrap.getDateUtil();

        // Without a member, only the code is shown; with one, e.g. "Ana (M01)".
        name.setText(member != null ? member.name + " (" + data.memberCode + ")" : data.memberCode);
        // Falls back to the raw form id when no name was resolved, followed by the version, e.g.
        // "F1  v3".
        form.setText((formName == null ? data.formId : formName) + "  v" + data.formVersion);
        // The visit line carries the collector stamp as a suffix.
        visit.setText(context.getString(R.string.add_on_collected_visit_lbl, data.visitCode)
                + CollectorStamp.rowSuffix(context, data));
        // Prefers the last update, then creation time; a record with neither shows an empty date.
        Date shownDate = data.updatedDate != null ? data.updatedDate : data.createdDate;
        date.setText(shownDate == null ? "" : dateUtil.formatYMDHMS(shownDate));

        // Finalized = the collector completed the questionnaire.
        boolean isFinalized = data.isCompleted();
        if (isFinalized) {
            notFinalized.setVisibility(View.GONE);
        } else {
            // Only the draft branch tints this badge; it is assumed visible from the layout, since
            // a recycled row hidden by a finalized record is not made visible here.
            Badges.tint(notFinalized, R.string.add_on_collected_draft_lbl);
        }

        // Upload state rides the trailing badge of a finalized record: settled once synced,
        // amber when the upload failed, muted while pending.
        if (isFinalized) {
            String sync = context.getString(syncLabelOf(data));
            switch (syncBadgeOf(data.syncStatus)) {
                case SETTLED: Badges.settled(finalized, sync); break;
                case AMBER: Badges.amber(finalized, sync); break;
                default: Badges.muted(finalized, sync); break;
            }
        } else {
            // Drafts carry no upload badge, whatever their sync status.
            finalized.setVisibility(View.GONE);
        }

        // Only a failed upload that has left a readable message shows the red error block; a pending
        // or succeeded upload keeps it gone so normal rows stay uncluttered.
        boolean failed = AddOnSyncStatus.isFailed(data.syncStatus)
                && data.syncError != null && !data.syncError.trim().isEmpty();
        syncError.setVisibility(failed ? View.VISIBLE : View.GONE);
        // The text is also cleared when hidden, so a recycled row never keeps an old error.
        syncError.setText(failed ? data.syncError : "");
    }

    /** The trailing badge's words for a record's sync state. */
    private static int syncLabelOf(AddOnCollectedData data) {
        if (AddOnSyncStatus.isSynced(data.syncStatus)) return R.string.add_on_collected_status_synced_lbl;
        // A failed upload shows the label for its rejection.
        if (AddOnSyncStatus.isFailed(data.syncStatus)) return UploadRejectionText.label(UploadRejection.of(data));
        return R.string.add_on_collected_status_pending_lbl;
    }

    /** How a finalized record's sync badge looks. */
    enum SyncBadge { SETTLED, AMBER, MUTED }

    /**
     * Synced is settled; still-pending reads as muted neutral, not settled. A failed upload is
     * drawn amber.
     */
    static SyncBadge syncBadgeOf(String syncStatus) {
        // Synced is checked first, so a status both helpers accept is drawn settled.
        if (AddOnSyncStatus.isSynced(syncStatus)) return SyncBadge.SETTLED;
        if (AddOnSyncStatus.isFailed(syncStatus)) return SyncBadge.AMBER;
        return SyncBadge.MUTED;
    }
}
