/*
 * Binds a household's resident members to RecyclerView rows. The constructor copies the member
 * list and keeps a map from member code to due. onCreateViewHolder inflates a row, and Holder
 * looks up its views once. onBindViewHolder then fills the icon, name, meta line and three badges
 * for the member at each position. No method here changes the list after construction, and getItem
 * returns the same entries that the rows show.
 */
package org.zendazo.hds.explorer.fragment.household.details.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.data.status.MemberDue;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.Badges;

/**
 * Resident members of a household: status icon, name, an
 * "<code> · <gender>, <age> · <relationship>" meta line, and trailing
 * NEW (recently-created) / head-of-household / due badges.
 */
public class ResidentAdapter extends RecyclerView.Adapter<ResidentAdapter.Holder> {

    private final Context context;
    /**
     * A private copy of the caller's list, so later changes to the passed list don't shift rows
     * here; a null list leaves it empty, so no rows are shown.
     */
    private final List<Member> members = new ArrayList<>();

    /** member code → due (absent = no due). */
    private final Map<String, MemberDue> dues;

    public ResidentAdapter(Context context, List<Member> members, Map<String, MemberDue> dues) {
        this.context = context;
        if (members != null) this.members.addAll(members);
        // A null map becomes an empty one, so onBindViewHolder can call get without a null check.
        this.dues = dues != null ? dues : Collections.emptyMap();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passes parent so the layout's root parameters apply, with attachToRoot false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.su_details_resident_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Member member = members.get(position);

        MemberAdapter.showStatusIcon(holder.icon, member);
        holder.name.setText(member.getName());
        holder.meta.setText(metaText(member));

        Badges.showNew(holder.newBadge, member.isRecentlyCreated());

        // Explicit else: holders are reused, so a previous head badge must be hidden on rebind.
        if (member.isHouseholdHead()) {
            Badges.tint(holder.headBadge, R.string.shared_badge_head);
        } else {
            holder.headBadge.setVisibility(View.GONE);
        }

        // A member whose code has no entry gets a null due, which is passed on as is.
        Badges.showDue(holder.dueBadge, dues.get(member.getCode()));
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public Member getItem(int position) {
        return members.get(position);
    }

    private String metaText(Member member) {
        // For code "H01-001", gender id "M", age 34 and a non-head relationship, this builds
        // "H01-001 · M, 34 · <relationship>"; a null code and a null gender give " · , 34".
        StringBuilder meta = new StringBuilder();
        meta.append(member.getCode() != null ? member.getCode() : "");
        String genderId = member.gender != null ? member.gender.getId() : null;
        meta.append(" · ").append(genderId != null ? genderId : "");
        meta.append(", ").append(member.getAge());

        // Relationship to the head is skipped for the head itself and when unknown.
        if (member.headRelationshipType != null && !member.isHouseholdHead()) {
            // The relationship type's name holds a string resource id that is resolved through the
            // context.
            meta.append(" · ").append(context.getString(member.headRelationshipType.name));
        }
        return meta.toString();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView meta;
        final TextView headBadge;
        final TextView dueBadge;
        final TextView newBadge;
        final ImageView icon;

        Holder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.suResidentName);
            meta = itemView.findViewById(R.id.suResidentMeta);
            headBadge = itemView.findViewById(R.id.suResidentHeadBadge);
            dueBadge = itemView.findViewById(R.id.suResidentDueBadge);
            newBadge = itemView.findViewById(R.id.suResidentNewBadge);
            icon = itemView.findViewById(R.id.suResidentIcon);
        }
    }
}
