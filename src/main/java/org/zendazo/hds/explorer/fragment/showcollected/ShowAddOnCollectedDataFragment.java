/*
 * Shows the module-kind add-on records from ObjectBox, newest update first, with their follow-on
 * rows listed under each one, and lets the user open, delete or continue a selected draft.
 * onCreateView opens the boxes and wires the buttons. onResume, each viewer completion and each
 * delete all call showCollectedData, which rebuilds the lookup maps and a fresh adapter. Selection
 * lives only in the adapter, so the delete and continue-draft actions read it back with
 * getSelectedItems. Each rebuild starts with an empty selection, so the button states must follow
 * it.
 */
package org.zendazo.hds.explorer.fragment.showcollected;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.forms.followon.FollowOnRow;
import org.zendazo.hds.explorer.forms.followon.FollowOnStore;
import org.zendazo.hds.explorer.forms.list.CollectedRecords;
import org.zendazo.hds.explorer.forms.list.FormKind;
import org.zendazo.hds.explorer.fragment.showcollected.adapter.ShowAddOnCollectedDataAdapter;
import org.zendazo.hds.explorer.io.addon.AddOnRecordFiles;
import org.zendazo.hds.explorer.io.addon.AddOnSyncStatus;
import org.zendazo.hds.explorer.main.details.VisitDrafts;
import org.zendazo.hds.explorer.main.hdsforms.AddOnObservationViewer;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.explorer.widget.EmptyState;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;

/**
 * Collected-module-forms list: module records, with their pending or collected add-on
 * follow-on questionnaires shown under the parent record. Selected records can be deleted,
 * and a single selected draft can be continued.
 */
public class ShowAddOnCollectedDataFragment extends Fragment {

    private RecyclerListView listView;
    private EmptyState emptyState;
    private Button btDelete;
    private Button btContinueDraft;
    /**
     * These boxes are assigned in onCreateView. showCollectedData relies on the listView null
     * check to avoid using them before then.
     */
    private Box<AddOnCollectedData> boxCollected;
    private Box<Member> boxMembers;
    private Box<Form> boxForms;

    /**
     * Set only through newInstance, so it can be null. Every use checks for that first.
     */
    private ActionListener listener;

    /**
     * Only this factory assigns the listener. A fragment built any other way keeps it null.
     */
    public static ShowAddOnCollectedDataFragment newInstance(ActionListener listener) {
        ShowAddOnCollectedDataFragment fragment = new ShowAddOnCollectedDataFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_module_collected_data, container, false);

        boxCollected = ObjectBoxDatabase.get().boxFor(AddOnCollectedData.class);
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxForms = ObjectBoxDatabase.get().boxFor(Form.class);

        listView = view.findViewById(R.id.lvAddOnCollectedData);
        listView.addItemDecoration(ListDividers.hairline(getContext()));
        btDelete = view.findViewById(R.id.btShowCollectedDelete);
        // EmptyState is bound to the list here and later told to watch each new adapter, so the
        // empty message follows the rebuilt contents.
        emptyState = EmptyState.in(view, listView)
                .set(R.drawable.ic_home_collected, R.string.empty_collected_add_on_title,
                        R.string.empty_collected_add_on_hint);

        btDelete.setOnClickListener(v -> onDeleteSelectedClicked());

        btContinueDraft = view.findViewById(R.id.btShowCollectedContinueDraft);
        btContinueDraft.setOnClickListener(v -> onContinueDraftClicked());

        return view;
    }

    /**
     * Refreshing on every resume picks up records added, edited or synced while this screen was
     * away.
     */
    @Override
    public void onResume() {
        super.onResume();
        showCollectedData();
    }

    public void showCollectedData() {
        // Before onCreateView there is no view and the boxes are unset, so a call that early does
        // nothing.
        if (listView == null) return;

        // Newest first.
        List<AddOnCollectedData> collected =
                boxCollected.query().orderDesc(AddOnCollectedData_.updatedDate).build().find();

        // Look up each distinct form once; ofKind uses this index to tell which kind of form a
        // record belongs to.
        Map<String, Form> forms = new LinkedHashMap<>();
        // Each distinct formId triggers one lookup. Records with a null formId are left out of the
        // map. For example, five records over two forms cost two lookups.
        for (AddOnCollectedData data : collected) {
            if (data.formId != null && !forms.containsKey(data.formId)) {
                forms.put(data.formId, FollowOnStore.formOf(data.formId));
            }
        }

        // A module record belongs only to its own section.
        List<AddOnCollectedData> records = CollectedRecords.ofKind(collected, forms, FormKind.MODULE);

        // Resolve names once per record up front rather than inside onBindViewHolder. Fresh maps
        // each refresh so a member deleted since last visit never lingers.
        Map<String, Member> membersByCode = new LinkedHashMap<>();
        Map<String, String> formNamesById = new LinkedHashMap<>();
        // Members and form names are looked up once per distinct code. A missing member is stored
        // as null, and containsKey keeps that null from being queried again. The row binder then
        // shows the bare member code for it.
        for (AddOnCollectedData record : new ArrayList<>(records)) {
            if (record.memberCode != null && !membersByCode.containsKey(record.memberCode)) {
                membersByCode.put(record.memberCode,
                        boxMembers.query(Member_.code.equal(record.memberCode)).build().findFirst());
            }
            // Once a form name is stored, later records with the same formId skip the Form query.
            if (record.formId != null && !formNamesById.containsKey(record.formId)) {
                Form form = boxForms.query(Form_.formId.equal(record.formId)).build().findFirst();
                // Prefer the definition's name; fall back to the id so a row is never blank.
                formNamesById.put(record.formId, form != null ? form.formName : record.formId);
            }
        }

        // Interleave each record's add-on follow-on rows under it.
        List<CollectedRecords.Item> items = CollectedRecords.withFollowOns(records, parent -> FollowOnRow.of(parent,
                FollowOnStore.statesOf(parent)));

        // Fold in the add-on follow-on form names.
        for (CollectedRecords.Item item : items) {
            // Names from the Form box are added first and are not overwritten. A follow-on's own
            // formName fills only the ids still missing.
            if (item.followOn != null && !formNamesById.containsKey(item.followOn.formId)) {
                formNamesById.put(item.followOn.formId, item.followOn.formName);
            }
        }

        // A new adapter is built on each refresh, so any earlier checkbox selection is dropped.
        ShowAddOnCollectedDataAdapter adapter = new ShowAddOnCollectedDataAdapter(getContext(),
                items, membersByCode, formNamesById, new ShowAddOnCollectedDataAdapter.OnItemActionListener() {
            // The viewer opens, and the listener is notified straight away rather than after the
            // viewer finishes. The list is rebuilt only when the viewer's completion runs.
            @Override
            public void onItemClicked(AddOnCollectedData data) {
                // View or edit in place; rebuild the list when the viewer is done, then notify the
                // listener (may be null).
                AddOnObservationViewer.open(ShowAddOnCollectedDataFragment.this, data,
                        () -> showCollectedData());
                if (listener != null) {
                    listener.onAddOnObservationSelected(data);
                }
            }

            // Only a COLLECT row starts collection, linked to row.parent. Any other action shows
            // an info dialog that names the form instead.
            @Override
            public void onFollowOnClicked(FollowOnRow row) {
                // A pending add-on follow-on row: collect it with the parent record pre-linked.
                if (row.action == FollowOnRow.Action.COLLECT) {
                    AddOnObservationViewer.collectFollowOn(
                            ShowAddOnCollectedDataFragment.this, row.parent, row.formId,
                            () -> showCollectedData());
                } else {
                    DialogFactory.createMessageInfo(getContext(), getString(R.string.dialog_title_cant_open_questionnaire), getString(R.string.follow_on_missing_msg_lbl, row.formName)).show();
                }
            }

            @Override
            public void onCheckedStatusChanged(boolean checked) {
                // checked is true while at least one record remains selected. The continue-draft
                // button is rechecked on every change.
                if (btDelete != null) btDelete.setEnabled(checked);
                updateContinueDraft();
            }
        });

        listView.setAdapter(adapter);
        emptyState.watch(adapter);
        // The new adapter has nothing selected, so this normally disables continue-draft after a
        // rebuild.
        updateContinueDraft();
    }

    /**
     * Returns null when there is no adapter. Otherwise it passes the adapter's selected records to
     * VisitDrafts.onlyDraft and returns that result. A null result disables continue-draft and
     * makes its click a no-op.
     */
    private AddOnCollectedData selectedDraft() {
        ShowAddOnCollectedDataAdapter adapter = listView == null ? null
                : (ShowAddOnCollectedDataAdapter) listView.getAdapter();
        if (adapter == null) return null;
        return VisitDrafts.onlyDraft(adapter.getSelectedItems());
    }

    private void updateContinueDraft() {
        if (btContinueDraft != null) {
            btContinueDraft.setEnabled(selectedDraft() != null);
        }
    }

    /** Reopens the one selected in-progress record for editing — same viewer as a row tap. */
    private void onContinueDraftClicked() {
        AddOnCollectedData data = selectedDraft();
        if (data == null) return;

        // Delete is disabled before the rebuild because the new adapter starts with no selection.
        AddOnObservationViewer.open(this, data, () -> {
            if (btDelete != null) btDelete.setEnabled(false);
            showCollectedData();
        });
    }

    /**
     * Runs only with an adapter and a non-empty selection. The confirmation dialog holds onto the
     * selected list, and only Yes goes on to delete.
     */
    private void onDeleteSelectedClicked() {
        ShowAddOnCollectedDataAdapter adapter = (ShowAddOnCollectedDataAdapter) listView.getAdapter();
        if (adapter == null) return;

        List<AddOnCollectedData> toDelete = adapter.getSelectedItems();
        if (toDelete.isEmpty()) return;

        // Count the already-synced records for an extra note in the confirmation.
        int alreadySent = 0;
        // For example, with 3 records selected and 1 of them synced, the title is pluralised for 3
        // and an extra note for 1 is appended.
        for (AddOnCollectedData data : toDelete) {
            if (AddOnSyncStatus.isSynced(data.syncStatus)) alreadySent++;
        }

        int count = toDelete.size();
        String title = getResources().getQuantityString(R.plurals.show_collected_data_delete_title_lbl, count, count);
        String message = getResources().getQuantityString(R.plurals.show_collected_data_delete_msg_lbl, count);
        if (alreadySent > 0) {
            message += "\n\n" + getResources().getQuantityString(
                    R.plurals.add_on_collected_delete_sent_note_lbl, alreadySent, alreadySent);
        }

        // The Yes button is relabelled as delete, marked destructive and given cancel and close
        // options. No does nothing.
        DialogFactory dialog = DialogFactory.createMessageYN(getContext(), title, message,
                new DialogFactory.OnYesNoClickListener() {
            @Override public void onYesClicked() { deleteRecords(toDelete); }
            @Override public void onNoClicked() { }
        });
        dialog.setYesText(R.string.dialog_bt_delete);
        dialog.setCancelOption(true);
        dialog.setCloseButton(true);
        dialog.setDestructive(true);
        dialog.show();
    }

    /**
     * For each record, its files under the instances root are deleted first, then the record is
     * removed from the box. The record is removed whatever happens to its files. An exception from
     * one file is logged, and the loop moves on to the next file.
     */
    private void deleteRecords(List<AddOnCollectedData> toDelete) {
        // Remove each record's files from storage along with the record itself.
        File instancesRoot = new File(Bootstrap.getInstancesPath(getContext()));
        for (AddOnCollectedData data : toDelete) {
            for (File file : AddOnRecordFiles.of(data, instancesRoot)) {
                try {
                    file.delete();
                } catch (Exception ex) {
                    Log.e("module-delete", "could not delete " + file, ex);
                }
            }
            boxCollected.remove(data);
        }
        // After the removals the list is rebuilt with no selection, so delete is disabled to
        // match.
        if (btDelete != null) btDelete.setEnabled(false);
        showCollectedData();
    }

    public interface ActionListener {
        void onAddOnObservationSelected(AddOnCollectedData observation);
    }
}
