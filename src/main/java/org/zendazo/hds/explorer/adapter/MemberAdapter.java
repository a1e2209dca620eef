package org.zendazo.hds.explorer.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Member rows for the search results and the member pickers: the name, a
 * "<code> · <gender>, <age> · <household> · <village>" details line, an optional extra line per
 * member and, for members that cannot be picked, a mark saying why.
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.Holder> {

    private final Context context;
    private final List<Member> members = new ArrayList<>();
    /** One line per member, kept aligned with the members by index; may be shorter or null. */
    private final List<String> extraDetails = new ArrayList<>();

    private boolean showExtraDetails;
    private boolean showMemberDetails = true;
    private boolean showHousehold = true;
    private boolean wrapRowText;

    /** household code → village name. */
    private Map<String, String> villages = Collections.emptyMap();
    /** member code → mark shown on rows that cannot be picked. */
    private Map<String, CharSequence> unavailable = Collections.emptyMap();

    public MemberAdapter(Context context, List<Member> members, List<String> extraDetails) {
        this.context = context;
        // Both lists are copied, so later changes to the caller's lists are not seen.
        if (members != null) this.members.addAll(members);
        if (extraDetails != null) this.extraDetails.addAll(extraDetails);
    }

    /** Rows of the member search: details with household and village on one line. */
    public static MemberAdapter forSearch(Context context, List<Member> members) {
        return new MemberAdapter(context, members, null);
    }

    /** Rows of the pickers: as the search, but long lines wrap so the marks stay readable. */
    public static MemberAdapter forPicker(Context context, List<Member> members) {
        MemberAdapter adapter = new MemberAdapter(context, members, null);
        // The copied lists are already in place, so the notify here only refreshes an adapter with
        // no rows bound yet.
        adapter.setWrapRowText(true);
        return adapter;
    }

    /** Rows of the respondent list: all from the visited household, so its code is left out. */
    public static MemberAdapter forRespondent(Context context, List<Member> members) {
        MemberAdapter adapter = new MemberAdapter(context, members, null);
        // Set directly because nothing is bound yet, so no notify is needed.
        adapter.showHousehold = false;
        return adapter;
    }

    public void setShowExtraDetails(boolean show) {
        this.showExtraDetails = show;
        notifyDataSetChanged();
    }

    public void setShowMemberDetails(boolean show) {
        this.showMemberDetails = show;
        notifyDataSetChanged();
    }

    public void setWrapRowText(boolean wrap) {
        this.wrapRowText = wrap;
        notifyDataSetChanged();
    }

    /** Village names by household code; null clears them. */
    public void setVillages(Map<String, String> villages) {
        this.villages = villages != null ? villages : Collections.emptyMap();
        notifyDataSetChanged();
    }

    /** Marks for the members that cannot be picked, by member code; null clears them. */
    public void setUnavailable(Map<String, CharSequence> unavailable) {
        this.unavailable = unavailable != null ? unavailable : Collections.emptyMap();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Member member = members.get(position);

        holder.name.setText(member.getName());
        show(holder.details, showMemberDetails ? details(member) : null);
        // The index check keeps a shorter extra list from throwing; members past its end get no
        // extra line.
        show(holder.extra, showExtraDetails && position < extraDetails.size() ? extraDetails.get(position) : null);
        // Only a non-empty mark is shown. A member code mapped to an empty mark still fades the
        // row below.
        show(holder.mark, unavailable.get(member.getCode()));

        // Holders are reused, so the wrapping is set on every bind.
        holder.name.setSingleLine(!wrapRowText);
        holder.details.setSingleLine(!wrapRowText);
        // A refused row stays clickable (the picker explains the refusal) but looks disabled.
        holder.itemView.setAlpha(unavailable.containsKey(member.getCode()) ? 0.6f : 1f);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /** The member at the position; positions follow the copied list. */
    public Member getItem(int position) {
        return members.get(position);
    }

    /**
     * The member icon, tinted by where the member stands: resident (no end yet), died, or moved
     * out; used by the lists that show members beside other subjects.
     */
    public static void showStatusIcon(ImageView icon, Member member) {
        icon.setImageResource(R.drawable.ic_home_members);
        ResidencyEndType end = member == null ? null : member.endType;
        // No end or NOT_APPLICABLE means resident. DEATH takes the blocking colour, and every
        // other end type the muted colour.
        int color = end == null || end == ResidencyEndType.NOT_APPLICABLE ? R.color.colorPrimary
                : end == ResidencyEndType.DEATH ? R.color.status_blocking : R.color.ui_text_muted;
        // The tint is set on every call, so a reused icon never keeps another member's colour.
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(ContextCompat.getColor(icon.getContext(), color)));
    }

    private String details(Member member) {
        StringBuilder text = new StringBuilder();
        // Null values become empty text rather than "null".
        text.append(member.getCode() != null ? member.getCode() : "");
        String genderId = member.gender != null ? member.gender.getId() : null;
        // The age is appended as getAge() gives it, with no unit.
        text.append(" · ").append(genderId != null ? genderId : "").append(", ").append(member.getAge());

        String household = member.getHouseholdCode();
        if (showHousehold && household != null && !household.isEmpty()) {
            text.append(" · ").append(household);
        }
        // The village is looked up even when the household code is hidden, so respondent rows
        // still name the village.
        String village = household != null ? villages.get(household) : null;
        if (village != null && !village.isEmpty()) {
            text.append(" · ").append(village);
        }
        return text.toString();
    }

    private static void show(TextView view, CharSequence text) {
        // Empty text counts as absent. The view is set to GONE, so it leaves no blank line.
        boolean shown = text != null && text.length() > 0;
        view.setText(shown ? text : "");
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView details;
        final TextView extra;
        final TextView mark;

        Holder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.memberItemName);
            details = itemView.findViewById(R.id.memberItemDetails);
            extra = itemView.findViewById(R.id.memberItemExtra);
            mark = itemView.findViewById(R.id.memberItemMark);
        }
    }
}
