/*
 * Renders a prepared list of items, with each follow-on placed under its parent and indented by
 * depth. An item with a record is painted by AddOnCollectedRowBinder and gets a selection
 * checkbox. An item without a record is drawn as a follow-on row with no checkbox. Selection is a
 * set of record uuids: toggle changes it and tells the listener whether any remain, and
 * getSelectedItems maps the uuids back to records in list order. Taps and checkbox changes are
 * passed to OnItemActionListener.
 */
package org.zendazo.hds.explorer.fragment.showcollected.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.forms.followon.FollowOnRow;
import org.zendazo.hds.explorer.forms.list.CollectedRecords;
import org.zendazo.hds.explorer.forms.list.FormListLabels;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.Member;

/**
 * Adapter for add-on module entries. Reads AddOnCollectedData and its own layout
 * (module_collected_item).
 *
 * <p>Taps pass through to the listener: collected records open for viewing/editing, pending
 * add-on follow-on rows are handed to {@link OnItemActionListener#onFollowOnClicked}.
 */
public class ShowAddOnCollectedDataAdapter extends RecyclerView.Adapter<ShowAddOnCollectedDataAdapter.ViewHolder> {

    private final Context context;
    // Every collected record and every pending add-on follow-on, interleaved by
    // CollectedRecords.withFollowOns -- depth indents an add-on child under its parent.
    private final List<CollectedRecords.Item> items = new ArrayList<>();
    /**
     * Holds record uuids, not positions. A record with a null uuid can never be selected.
     */
    private final Set<String> selected = new HashSet<String>();
    private final Map<String, Member> membersByCode;
    private final Map<String, String> formNamesById;
    private final OnItemActionListener listener;

    /**
     * Results follow list order, not the order in which boxes were ticked. Items without a record
     * are skipped.
     */
    public List<AddOnCollectedData> getSelectedItems() {
        // Selection is record-keyed; only real records can be selected, pending slots never.
        List<AddOnCollectedData> selectedItems = new ArrayList<>();
        for (CollectedRecords.Item item : items) {
            if (item.record != null && item.record.uuid != null && selected.contains(item.record.uuid)) {
                selectedItems.add(item.record);
            }
        }
        return selectedItems;
    }

    /**
     * The items are copied into this adapter's own list. The two name maps are kept as given and
     * read at bind time.
     */
    public ShowAddOnCollectedDataAdapter(Context context, List<CollectedRecords.Item> items,
            Map<String, Member> membersByCode, Map<String, String> formNamesById,
            OnItemActionListener listener) {
        this.context = context;
        this.items.addAll(items);
        this.membersByCode = membersByCode;
        this.formNamesById = formNamesById;
        this.listener = listener;
    }

    /**
     * A record with a null uuid is ignored. Otherwise the uuid is flipped in the set and every row
     * is rebound, so all the checkboxes redraw from the set.
     */
    private void toggle(AddOnCollectedData data) {
        if (data.uuid == null) return;

        if (selected.contains(data.uuid)) {
            selected.remove(data.uuid);
        } else {
            selected.add(data.uuid);
        }

        this.notifyDataSetChanged();
        if (listener != null) listener.onCheckedStatusChanged(!selected.isEmpty());
    }

    /**
     * The left padding of the first inflated row, reused as the base for indents. Zero means it
     * has not been captured yet.
     */
    private int startPadding;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView name;
        final TextView form;
        final TextView subject;
        final TextView date;
        final TextView finalized;
        final TextView notFinalized;
        final TextView syncError;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.chkSelected);
            name = itemView.findViewById(R.id.txtItem1);
            form = itemView.findViewById(R.id.txtItem2);
            subject = itemView.findViewById(R.id.txtItem3);
            date = itemView.findViewById(R.id.txtItem4);
            finalized = itemView.findViewById(R.id.txtFinalized);
            notFinalized = itemView.findViewById(R.id.txtNotFinalized);
            syncError = itemView.findViewById(R.id.txtSyncError);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.module_collected_item, parent, false);
        if (startPadding == 0) startPadding = view.getPaddingLeft(); // base padding, before any indent
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CollectedRecords.Item item = items.get(position);

        // Indent is 24dp per depth level, with the dp value truncated to whole pixels before
        // multiplying. At density 1.5 and depth 2 that gives 36 × 2 = 72px, and depth 0 adds none.
        // Padding is reset on every bind because recycled views keep their previous padding.
        final int indent = (int) (24 * context.getResources().getDisplayMetrics().density) * item.depth;
        holder.itemView.setPadding(startPadding + indent, holder.itemView.getPaddingTop(),
                holder.itemView.getPaddingRight(), holder.itemView.getPaddingBottom());

        // Only follow-on items lack a record.
        if (item.record == null) {
            bindPendingFollowOn(holder, item.followOn);
            return;
        }
        final AddOnCollectedData data = item.record;

        AddOnCollectedRowBinder.bind(context, holder.itemView, data,
                membersByCode.get(data.memberCode), formNamesById.get(data.formId));
        // A record that is itself a follow-on gets a follow-on marker added to its form line. It
        // gets a "no longer due" suffix too when its status is NO_LONGER_APPLIES.
        if (item.followOn != null) {
            holder.form.setText(holder.form.getText() + " \u00b7 " + context.getString(R.string.follow_on_title_lbl)
                    + (item.followOn.status == FollowOnRow.Status.NO_LONGER_APPLIES
                            ? " \u00b7 " + context.getString(R.string.follow_on_no_longer_due_lbl) : ""));
        }

        // The checkbox selects the record for deletion.
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkBox.setClickable(true);
        // Clearing any change listener stops setChecked on a recycled view from firing old
        // callbacks.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(data.uuid != null && selected.contains(data.uuid));
        // onClick, not the checked-change callback, so rebinding a recycled row doesn't toggle it.
        holder.checkBox.setOnClickListener(v -> toggle(data));

        // The whole row opens the record. The checkbox has its own click handler for selection.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClicked(data);
        });
    }

    /**
     * A pending add-on follow-on row for one eligible parent. A tap is passed to the listener.
     */
    private void bindPendingFollowOn(ViewHolder holder, final FollowOnRow row) {
        // Every field is overwritten or hidden because a recycled holder may still show a record's
        // text, badges or error.
        holder.name.setText(context.getString(R.string.follow_on_row_name_lbl, row.formName));
        holder.form.setText(FormListLabels.followOnStatus(context, row));
        holder.subject.setText("");
        holder.date.setText("");
        holder.finalized.setVisibility(View.GONE);
        holder.notFinalized.setVisibility(View.GONE);
        holder.syncError.setVisibility(View.GONE);

        // Pending rows are never checklist-selectable (selection is record-keyed).
        holder.checkBox.setVisibility(View.INVISIBLE);
        holder.checkBox.setOnClickListener(null);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onFollowOnClicked(row);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Implemented by the fragment. onCheckedStatusChanged reports whether any record is still
     * selected after a toggle.
     */
    public interface OnItemActionListener {
        /** A pending add-on follow-on row was tapped. */
        void onFollowOnClicked(FollowOnRow row);
        void onItemClicked(AddOnCollectedData data);
        void onCheckedStatusChanged(boolean hasSelectedItems);
    }
}
