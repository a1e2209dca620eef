/*
 * Lists the core form records saved on the tablet, newest first by creation date, in a
 * RecyclerView whose adapter reads the shared records list. showCollectedData reloads that list
 * from the store and, when the fragment was built for a household or member code, narrows it in
 * memory through CoreCollectedDataSubjects. It runs on every resume and again from the open and
 * delete callbacks, so the rows follow each change. A tap passes the record to CoreRecordOpener
 * and a long press passes it to CoreCollectedDataDeletionUtil.
 */
package org.zendazo.hds.explorer.fragment.showcollected;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.forms.list.CollectedRecords;
import org.zendazo.hds.explorer.fragment.CoreCollectedDataSubjects;
import org.zendazo.hds.explorer.fragment.showcollected.utilities.CoreCollectedDataDeletionUtil;
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordOpener;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;

/**
 * Collected core forms list: every core form saved on this tablet, newest first, with how it
 * reopens (to edit, to correct or only to review). A tap reopens the form on its record; a long
 * press deletes a record not sent yet, undoing what it changed.
 * On a household's or a member's details, only the forms that concern that subject.
 */
public class ShowCoreCollectedDataFragment extends Fragment {

    /**
     * The factories set at most one of these keys; if both were present, the household filter
     * would win.
     */
    private static final String ARG_HOUSEHOLD = "household_code";
    private static final String ARG_MEMBER = "member_code";

    private RecyclerListView listView;
    /**
     * Filled in place rather than replaced, so the adapter and the click handlers always index the
     * same list object.
     */
    private final List<CoreCollectedData> records = new ArrayList<>();

    /** The core forms collected in the household's visits or about the household itself. */
    public static ShowCoreCollectedDataFragment newInstance(Household household) {
        return withArgument(ARG_HOUSEHOLD, household.code);
    }

    /** The core forms about the member. */
    public static ShowCoreCollectedDataFragment newInstance(Member member) {
        return withArgument(ARG_MEMBER, member.code);
    }

    /**
     * Stores the single subject code under the given key, so getArguments keeps the filter across
     * fragment re-creation.
     */
    private static ShowCoreCollectedDataFragment withArgument(String key, String code) {
        ShowCoreCollectedDataFragment fragment = new ShowCoreCollectedDataFragment();
        Bundle args = new Bundle();
        args.putString(key, code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_core_collected_data, container, false);
        listView = view.findViewById(R.id.lvCoreCollectedData);
        listView.addItemDecoration(ListDividers.hairline(getContext()));
        listView.setAdapter(new Rows());
        // The list is shown again when the form saves; a cancelled form changes nothing.
        listView.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View row, int position, long id) {
                // The row position indexes records directly, since the adapter binds
                // records.get(position) to each row.
                CoreRecordOpener.open(ShowCoreCollectedDataFragment.this, records.get(position), () -> showCollectedData());
            }

            @Override
            public void onItemLongClick(View row, int position, long id) {
                // confirmDelete shows no dialog for a record that is no longer pending, and the
                // reload runs only after the user confirms and the deletion is done.
                new CoreCollectedDataDeletionUtil(getContext()).confirmDelete(records.get(position), () -> showCollectedData());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up records saved or deleted while another screen was in
        // front.
        showCollectedData();
    }

    public void showCollectedData() {
        // Before onCreateView has run there is no view to refresh, so the call does nothing.
        if (listView == null) return;
        records.clear();
        // Loads every record, then filters in memory, so the newest-first order survives the
        // filtering.
        records.addAll(ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).query()
                .orderDesc(CoreCollectedData_.createdDate).build().find());
        Bundle args = getArguments();
        String householdCode = args == null ? null : args.getString(ARG_HOUSEHOLD);
        String memberCode = args == null ? null : args.getString(ARG_MEMBER);
        if (householdCode != null) {
            // The ids of all visits to this household are gathered once and passed to each
            // concernsHousehold check, rather than queried per record.
            List<Long> visitIds = new ArrayList<>();
            for (Visit visit : ObjectBoxDatabase.get().boxFor(Visit.class).query(Visit_.householdCode.equal(householdCode)).build().find()) {
                visitIds.add(visit.id);
            }
            records.removeIf(record -> !CoreCollectedDataSubjects.concernsHousehold(record, householdCode, visitIds));
        } else if (memberCode != null) {
            records.removeIf(record -> !CoreCollectedDataSubjects.concernsMember(record, memberCode));
        }
        // The whole list may change on each reload, so every row is rebound.
        listView.getAdapter().notifyDataSetChanged();
    }

    /** The words for how a record reopens. */
    private static int openAsLabel(CollectedRecords.OpenAs openAs) {
        // Any value other than REVIEW or CORRECT, including a new one, gets the edit label.
        switch (openAs) {
            case REVIEW: return R.string.collected_core_review_lbl;
            case CORRECT: return R.string.collected_core_correct_lbl;
            default: return R.string.collected_core_edit_lbl;
        }
    }

    private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.core_collected_item, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CoreCollectedData record = records.get(position);
            // The form entity's name is a string resource id; without a form entity the row shows
            // only two spaces and the entity code, for example "  CODE".
            String form = record.formEntity == null ? "" : getString(record.formEntity.name);
            ((TextView) holder.itemView.findViewById(R.id.txtItem1)).setText(form + "  " + record.formEntityCode);
            ((TextView) holder.itemView.findViewById(R.id.txtItem2)).setText(record.createdDate == null ? ""
                    : Bootstrap.getDateUtil().formatYMDHMS(record.createdDate));
            ((TextView) holder.itemView.findViewById(R.id.txtItem3)).setText(openAsLabel(CollectedRecords.openAs(record)));
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }
}
