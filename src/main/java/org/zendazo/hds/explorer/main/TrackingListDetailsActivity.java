/*
 * Shows one follow-up list, read from the store by the id in the intent, as sub-lists that open
 * and close, each holding the regions, households and members it names, with the forms asked and
 * the forms already collected. The load method groups the list's subject rows by listId, resolves
 * each row to its record on this tablet and builds a new expandable adapter. Tapping a group row
 * toggles it, and tapping a subject row opens that subject's screen for a result. When one of
 * those three screens returns, the listIds of the open groups are gathered and the screen is
 * loaded again with those groups still open.
 */
package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.model.TrackingSubListItem;
import org.zendazo.hds.explorer.adapter.model.TrackingSubjectItem;
import org.zendazo.hds.explorer.adapter.trackinglist.TrackingGroupItem;
import org.zendazo.hds.explorer.adapter.trackinglist.TrackingListExpandableAdapter;
import org.zendazo.hds.explorer.data.status.FollowUpEntries;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.followup.TrackingList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList_;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * One follow-up list: its sub-lists (the subject rows sharing a listId), each opening to show its
 * regions, households and members with how many of the asked forms were collected. Tapping a
 * subject opens it: a region's details, a household, or a member's details.
 */
public class TrackingListDetailsActivity extends TextsAppCompatActivity {

    /** The TrackingList id. */
    public static final String EXTRA_TRACKING_LIST = "trackingList";

    private RecyclerListView lvTrackingListDetails;
    /**
     * Replaced on every load; null until the first load, so the click listener checks for it.
     */
    private TrackingListExpandableAdapter adapter;
    private TrackingList trackingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_list_details);
        AppBar.setup(this, R.string.trackinglist_title_lbl);
        // The extra defaults to 0 when missing; if no list is found, trackingList stays null and
        // load shows no groups.
        trackingList = ObjectBoxDatabase.get().boxFor(TrackingList.class)
                .get(getIntent().getLongExtra(EXTRA_TRACKING_LIST, 0));
        AppBar.setSubtitle(this, FollowUpEntries.listName(trackingList));

        lvTrackingListDetails = findViewById(R.id.lvTrackingListDetails);
        lvTrackingListDetails.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index, long id) {
                // Taps before any adapter exists or outside its rows are ignored.
                if (adapter == null || index < 0 || index >= adapter.getItemCount()) return;
                TrackingGroupItem item = adapter.getItem(index);
                // The adapter lays group rows and subject rows out in one flat list; a group row
                // toggles, a subject row opens.
                if (item.isGroupItem()) {
                    adapter.toggle(index);
                } else {
                    openSubject(item.getChildItem());
                }
            }

            @Override
            public void onItemLongClick(View view, int index, long id) {}
        });
        load(new HashSet<>());
    }

    /** Back from a subject, the forms collected there move the percentages; open sections stay open. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the three subject screens opened by openSubject reload; any other
        // request code leaves the screen as it is.
        if (requestCode == RequestCodes.REGION_DETAILS_FROM_TRACKING_LIST_DETAILS
                || requestCode == RequestCodes.HOUSEHOLD_DETAILS_FROM_TRACKING_LIST_DETAILS
                || requestCode == RequestCodes.MEMBER_DETAILS_FROM_TRACKING_LIST_DETAILS) {
            // Gathered before load replaces the adapter, since new groups start closed unless
            // their listId is in the set; with groups 1, 2 and 3 and only 2 open, the set is {2}
            // and group 2 comes back open.
            Set<Integer> expanded = new HashSet<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                TrackingGroupItem item = adapter.getItem(i);
                if (item.isGroupItem() && item.getGroupItem().isExpanded()) expanded.add(item.getGroupItem().getListId());
            }
            load(expanded);
        }
    }

    private void load(Set<Integer> expanded) {
        List<TrackingSubListItem> groups = new ArrayList<>();
        if (trackingList != null) {
            BoxStore store = ObjectBoxDatabase.get();
            // Ordered by listId, and the LinkedHashMap keeps the first-seen order, so groups
            // appear in ascending listId.
            List<TrackingSubjectList> rows = store.boxFor(TrackingSubjectList.class)
                    .query(TrackingSubjectList_.trackingId.equal(trackingList.id))
                    .order(TrackingSubjectList_.listId).build().find();
            // Read once for the whole load and shared by every row's count of collected forms.
            List<AddOnCollectedData> records = SubjectStatuses.get().followUpRecords();
            Map<Integer, TrackingSubListItem> byListId = new LinkedHashMap<>();
            for (TrackingSubjectList row : rows) {
                TrackingSubListItem group = byListId.get(row.listId);
                if (group == null) {
                    // A sub-list without its own title takes the follow-up list's name.
                    String title = StringUtil.isBlank(row.title) ? FollowUpEntries.listName(trackingList) : row.title;
                    group = new TrackingSubListItem(row.listId, title);
                    // Only the first row of each listId creates the group, so its open state is
                    // set once, from the set passed in.
                    group.setExpanded(expanded.contains(row.listId));
                    byListId.put(row.listId, group);
                    groups.add(group);
                }
                TrackingSubjectItem subject = subjectOf(store, row, records);
                // A subject that is not on this tablet can't be shown or opened.
                if (subject != null) group.getSubjects().add(subject);
            }
        }
        adapter = new TrackingListExpandableAdapter(groups);
        lvTrackingListDetails.setAdapter(adapter);
    }

    private TrackingSubjectItem subjectOf(BoxStore store, TrackingSubjectList row, List<AddOnCollectedData> records) {
        // Rows without a type or a code cannot be matched to a subject and are left out.
        if (row.subjectType == null || row.subjectCode == null) return null;
        List<String> forms = FollowUpEntries.formsOf(row);
        // Collected forms are matched through the key built from this list and this row.
        List<String> collected = FollowUpEntries.collectedForms(row, FollowUpEntries.keyOf(trackingList, row), records);
        // The type is compared ignoring case; the region's code must match exactly, and the first
        // matching region is taken.
        if (row.subjectType.equalsIgnoreCase(TrackingSubjectList.TYPE_REGION)) {
            Region region = store.boxFor(Region.class).query(Region_.code
                    .equal(row.subjectCode, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
            return region == null ? null : new TrackingSubjectItem(row, region, null, null, forms, collected);
        }
        if (row.subjectType.equalsIgnoreCase(TrackingSubjectList.TYPE_HOUSEHOLD)) {
            Household household = Queries.getHouseholdByCode(store.boxFor(Household.class), row.subjectCode);
            return household == null ? null : new TrackingSubjectItem(row, null, household, null, forms, collected);
        }
        if (row.subjectType.equalsIgnoreCase(TrackingSubjectList.TYPE_MEMBER)) {
            Member member = Queries.getMemberByCode(store.boxFor(Member.class), row.subjectCode);
            return member == null ? null : new TrackingSubjectItem(row, null, null, member, forms, collected);
        }
        // A type that is none of region, household or member yields no subject, so the row is
        // dropped.
        return null;
    }

    /**
     * Each subject carries exactly one of region, household or member, and the request code names
     * which screen was opened, so onActivityResult can tell a return from these screens.
     */
    private void openSubject(TrackingSubjectItem subject) {
        if (subject.isRegionSubject()) {
            Intent intent = new Intent(this, RegionDetailsActivity.class);
            intent.putExtra(RegionDetailsActivity.EXTRA_REGION, subject.getRegion().id);
            startActivityForResult(intent, RequestCodes.REGION_DETAILS_FROM_TRACKING_LIST_DETAILS);
        } else if (subject.isHouseholdSubject()) {
            Intent intent = new Intent(this, HouseholdDetailsActivity.class);
            intent.putExtra(HouseholdDetailsActivity.EXTRA_HOUSEHOLD, subject.getHousehold().id);
            startActivityForResult(intent, RequestCodes.HOUSEHOLD_DETAILS_FROM_TRACKING_LIST_DETAILS);
        } else if (subject.isMemberSubject()) {
            Intent intent = new Intent(this, MemberDetailsActivity.class);
            intent.putExtra(MemberDetailsActivity.EXTRA_MEMBER, subject.getMember().id);
            startActivityForResult(intent, RequestCodes.MEMBER_DETAILS_FROM_TRACKING_LIST_DETAILS);
        }
    }
}
