/*
 * Hosts the member filter fragment and answers its Listener callbacks. The filter reports an idle
 * whole-site search, a missing area, a search starting and the members found. Each of these swaps
 * the screen between the progress view, an empty state and a list. Every result builds a fresh
 * MemberAdapter rather than updating the old one. The adapter field is what taps read from, so
 * showState clears it together with the list. onRestart asks the filter to search again when the
 * screen comes back.
 */
package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.data.status.MemberDue;
import org.zendazo.hds.explorer.fragment.MemberFilterFragment;
import org.zendazo.hds.explorer.main.maps.LocationActions;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.widget.EmptyState;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.ListPickerDialog;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The members search: the filter on top, and under it the members it finds, with their villages
 * and any follow-up due. Tapping a member opens the member's details; a long press offers the
 * member's place on the map or the members nearby.
 */
public class MembersActivity extends TextsAppCompatActivity implements MemberFilterFragment.Listener {

    private RecyclerListView lvMembers;
    private View progress;
    private EmptyState emptyState;

    /**
     * Null before the first result and after showState; the click handlers check for null before
     * reading from it.
     */
    private MemberAdapter adapter;
    private MemberFilterFragment filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);
        AppBar.setup(this, R.string.title_members);

        lvMembers = findViewById(R.id.lvMembers);
        progress = findViewById(R.id.membersProgress);
        // The empty state sits in the content view next to the list and takes the list's place
        // when there is nothing to show.
        emptyState = EmptyState.in(findViewById(android.R.id.content), lvMembers);

        lvMembers.addItemDecoration(ListDividers.hairline(this));
        lvMembers.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index, long id) {
                // A tap can land after the adapter was cleared or replaced by a shorter list, so
                // the index is checked against the current adapter.
                if (adapter != null && index >= 0 && index < adapter.getItemCount()) {
                    openMember(adapter.getItem(index));
                }
            }

            @Override
            public void onItemLongClick(View view, int index, long id) {
                if (adapter != null && index >= 0 && index < adapter.getItemCount()) {
                    showPlaceActions(adapter.getItem(index));
                }
            }
        });

        // A re-created screen gets its filter back from the fragment manager.
        filter = (MemberFilterFragment) getSupportFragmentManager().findFragmentById(R.id.membersFilter);
        if (filter == null) {
            filter = new MemberFilterFragment();
            // commitNow attaches the filter before onCreate returns, so the field is always set by
            // the time onRestart calls refresh.
            getSupportFragmentManager().beginTransaction().add(R.id.membersFilter, filter).commitNow();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a member's page or household, whose visit may have changed what the members show.
        filter.refresh();
    }

    @Override
    public void onShowRegionDetailsClicked(@NonNull Region region) {
        Intent intent = new Intent(this, RegionDetailsActivity.class);
        intent.putExtra(RegionDetailsActivity.EXTRA_REGION, region.id);
        startActivity(intent);
    }

    @Override
    public void onWholeSiteIdle() {
        // The idle whole-site state prompts for a search and offers no button.
        showState(R.drawable.ic_ui_search_20, R.string.su_search_member_whole_site_title,
                R.string.su_search_member_whole_site_hint);
        emptyState.noAction();
    }

    @Override
    public void onNoArea(@NonNull View.OnClickListener onChooseArea) {
        showState(R.drawable.ic_home_members, R.string.members_no_area_title, R.string.members_no_area_hint);
        // With no working area, the button runs the filter's own choose-area callback.
        emptyState.action(R.string.su_working_area_choose, onChooseArea);
    }

    @Override
    public void onSearchStarted() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMembersFound(@NonNull List<Member> members, @NonNull Map<String, MemberDue> dues,
                               @NonNull Map<String, String> villages, boolean keepScroll) {
        progress.setVisibility(View.GONE);
        // The extra line of each row says which follow-up list is still due for the member.
        List<String> dueLines = new ArrayList<>();
        // One entry per member, in member order; the entry is null when the member has no due
        // record or the record is not due.
        for (Member member : members) {
            MemberDue due = dues.get(member.code);
            dueLines.add(due != null && due.isDue() ? getString(R.string.members_due_lbl, due.listName()) : null);
        }
        adapter = new MemberAdapter(this, members, dueLines);
        adapter.setShowExtraDetails(true);
        adapter.setVillages(villages);
        // keepScroll, passed in by the filter, decides whether the list keeps its position or
        // starts again at the top.
        if (keepScroll) {
            lvMembers.setAdapterKeepingScroll(adapter);
        } else {
            lvMembers.setAdapter(adapter);
        }
        // The no-match state is set again after every result and registered on the new adapter,
        // because showState may have left a different state in place.
        emptyState.set(R.drawable.ic_ui_search_20, R.string.members_no_match_title, R.string.members_no_match_hint)
                .noAction();
        emptyState.watch(adapter);
    }

    /** Empties the list and shows the given state in its place. */
    private void showState(int iconRes, int titleRes, int hintRes) {
        progress.setVisibility(View.GONE);
        // Clearing the adapter makes taps on rows that are still visible do nothing.
        adapter = null;
        lvMembers.setAdapter(null);
        emptyState.set(iconRes, titleRes, hintRes);
        emptyState.showEmpty();
    }

    /** A member's place: shown on the map, or the members living near it. */
    private void showPlaceActions(Member member) {
        CharSequence[] actions = {getString(R.string.members_show_on_map_lbl), getString(R.string.members_search_nearby_lbl)};
        ListPickerDialog.single(this, member.name, actions, position -> {
            // Entry 0 shows the member on the map; the other entry searches for members nearby.
            if (position == 0) {
                LocationActions.showMemberOnMap(this, member);
            } else {
                LocationActions.searchNearbyMembers(this, member);
            }
        }).show();
    }

    private void openMember(Member member) {
        Intent intent = new Intent(this, MemberDetailsActivity.class);
        // The member page loads the member by this id and shows its not-found line if the id is
        // gone.
        intent.putExtra(MemberDetailsActivity.EXTRA_MEMBER, member.id);
        startActivity(intent);
    }
}
