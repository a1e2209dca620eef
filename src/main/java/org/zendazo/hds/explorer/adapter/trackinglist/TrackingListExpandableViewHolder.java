/*
 * Binds one row of an expandable tracking list in a RecyclerView, either as a group header or as a
 * child subject row, depending on what the item reports. setValues chooses the branch. A group row
 * shows its title, its expand state, how many subjects it holds and a completion percentage summed
 * over their forms. A child row shows a region, household or member, with name, meta line, badges
 * and icon, and a bar of collected forms against total forms. Views are looked up on every bind,
 * and each branch resets the icon and badges so a recycled row keeps nothing from its previous
 * subject.
 */
package org.zendazo.hds.explorer.adapter.trackinglist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.adapter.model.TrackingSubListItem;
import org.zendazo.hds.explorer.adapter.model.TrackingSubjectItem;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.enums.HouseholdType;
import org.zendazo.hds.explorer.widget.Badges;
import org.zendazo.hds.explorer.widget.CirclePercentageBar;
import org.zendazo.hds.explorer.widget.HouseholdEndedText;
import org.zendazo.hds.explorer.widget.SectionHeader;

public class TrackingListExpandableViewHolder extends RecyclerView.ViewHolder {

    /**
     * The row's root view, cast to ViewGroup in the constructor, so the item layout's root must be
     * a ViewGroup or construction throws ClassCastException.
     */
    private ViewGroup mainView;

    public TrackingListExpandableViewHolder(View itemView) {
        super(itemView);
        this.mainView = (ViewGroup) itemView;
    }

    /**
     * An item that is neither a group nor a child leaves the row as it was bound before.
     */
    public void setValues(TrackingGroupItem item) {
        if (item.isGroupItem()) {
            setGroup(item);
        } else if (item.isChildItem()) {
            setChild(item);
        }
    }

    /**
     * The count of subjects is passed twice to getQuantityString: once to pick the plural form and
     * once as the first format argument, with completion as the second.
     */
    private void setGroup(TrackingGroupItem item) {
        View headerView = mainView.findViewById(R.id.sectionHeader);
        TextView extrasView = mainView.findViewById(R.id.txtTrackSubListExtras);

        TrackingSubListItem g = item.getGroupItem();
        int subjects = item.getChilds().size();
        // Percentage across all forms of all child subjects, not an average of per-subject
        // percentages.
        int completion = getCompletionOfList(item.getChilds());

        SectionHeader.bind(headerView, g.getTitle(), g.isExpanded());
        extrasView.setText(mainView.getResources().getQuantityString(
                R.plurals.trackinglist_group_summary_lbl, subjects, subjects, completion));
    }

    private void setChild(TrackingGroupItem item) {
        // Row: domain icon + subject-type badge + status badge / NEW pill + a % bar.
        Context ctx = mainView.getContext();
        ImageView iconView = mainView.findViewById(R.id.iconView);
        TextView txtMemberItemName = mainView.findViewById(R.id.txtMemberItemName);
        TextView txtMemberItemCode = mainView.findViewById(R.id.txtMemberItemCode);
        TextView txtSubjectType = mainView.findViewById(R.id.txtSubjectType);
        TextView txtStatusBadge = mainView.findViewById(R.id.txtStatusBadge);
        TextView txtNewBadge = mainView.findViewById(R.id.txtNewBadge);
        CirclePercentageBar pbarTrackListItem = mainView.findViewById(R.id.pbarTrackListItem);

        TrackingSubjectItem child = item.getChildItem();

        // The three subject checks are separate ifs, and each sets the name, meta line, type
        // badge, status badge, NEW pill and icon for its kind.
        if (child.isRegionSubject()) {
            Region region = child.getRegion();
            txtMemberItemName.setText(region.getName());
            txtMemberItemCode.setText(meta(region.getCode(), region.getLevel()));
            showSubjectType(txtSubjectType, child.getSubjectType());
            txtStatusBadge.setVisibility(View.GONE);
            Badges.showNew(txtNewBadge, false);
            // A region has no icon; a recycled row would otherwise keep the last subject's.
            iconView.setImageDrawable(null);
            iconView.setBackground(null);
        }

        if (child.isHouseholdSubject()) {
            Household household = child.getHousehold();
            txtMemberItemName.setText(household.nameOrCode());
            txtMemberItemCode.setText(meta(household.getCode(), household.getHeadName()));
            showSubjectType(txtSubjectType, child.getSubjectType());
            // An ended household takes priority over a displayable status, so only one amber badge
            // text is shown.
            if (household.hasEnded()) {
                Badges.amber(txtStatusBadge, HouseholdEndedText.of(ctx, household));
            } else if (household.isDisplayableStatus()) {
                Badges.amber(txtStatusBadge, household.status.shortName);
            } else {
                txtStatusBadge.setVisibility(View.GONE);
            }
            Badges.showNew(txtNewBadge, household.isRecentlyCreated());
            // A pre-registered household always uses the muted house icon, whatever its type;
            // otherwise the icon follows the household type.
            if (household.preRegistered) {
                iconView.setImageResource(R.drawable.ic_ui_house_20);
                iconView.setBackgroundResource(R.drawable.ui_ring_idle);
                iconView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.ui_text_muted)));
            } else {
                int iconRes = household.type == HouseholdType.INSTITUTIONAL
                        ? R.drawable.ic_ui_institution_20 : R.drawable.ic_ui_house_20;
                iconView.setImageResource(iconRes);
                iconView.setBackgroundResource(R.drawable.ui_ring_household);
                // Clears any muted tint left from a pre-registered household shown earlier in this
                // recycled row.
                iconView.setImageTintList(null);
            }
        }

        if (child.isMemberSubject()) {
            Member member = child.getMember();
            txtMemberItemName.setText(member.getName());
            txtMemberItemCode.setText(meta(Household.nameOrCode(member.getHouseholdCode(), member.getHouseholdName()), member.getCode()));
            showSubjectType(txtSubjectType, child.getSubjectType());
            txtStatusBadge.setVisibility(View.GONE);
            Badges.showNew(txtNewBadge, member.isRecentlyCreated());
            MemberAdapter.showStatusIcon(iconView, member);
        }

        // The bar's maximum is the subject's total form count and its value is the collected
        // count, so 2 of 4 forms fills half the bar.
        pbarTrackListItem.setMaxValue(child.getForms().size());
        pbarTrackListItem.setValue(child.getCollectedForms().size());
    }

    /**
     * A blank type hides the badge; otherwise Badges.tint styles it with the type text.
     */
    private static void showSubjectType(TextView badge, String subjectType) {
        if (StringUtil.isBlank(subjectType)) {
            badge.setVisibility(View.GONE);
        } else {
            Badges.tint(badge, subjectType);
        }
    }

    /**
     * Joins two secondary values with a middle dot, skipping blank ones.
     */
    static String meta(String a, String b) {
        boolean hasA = !StringUtil.isBlank(a);
        boolean hasB = !StringUtil.isBlank(b);
        // For example, ("R01", "3") gives "R01 · 3", ("R01", " ") gives "R01", and two blanks give
        // an empty string.
        if (hasA && hasB) return a + " \u00b7 " + b;
        if (hasA)         return a;
        if (hasB)         return b;
        return "";
    }

    /**
     * Sums in doubles so the ratio is not cut to zero by integer division.
     */
    public int getCompletionOfList(List<TrackingSubjectItem> subjects) {
        double formsTotal = 0;
        double formsCollected = 0;

        for (TrackingSubjectItem item : subjects) {
            formsTotal += 1d * item.getForms().size();
            formsCollected += 1d * item.getCollectedForms().size();
        }

        // An empty list, or subjects with no forms, counts as complete rather than dividing by
        // zero.
        if (formsTotal == 0) {
            return 100;
        }

        // The cast truncates: 3 collected of 8 forms gives 0.375 × 100 = 37.5, returned as 37.
        return (int) ((formsCollected / (formsTotal )) * 100);
    }

}
