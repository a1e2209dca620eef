/*
 * Checks that a subject row's ViewHolder, bound first to a household subject and then reused for a
 * region subject, leaves no drawable or background on its icon.
 */
package org.zendazo.hds.explorer.adapter.trackinglist;

import static org.junit.Assert.assertNull;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.model.TrackingSubListItem;
import org.zendazo.hds.explorer.adapter.model.TrackingSubjectItem;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;

/** A follow-up list's subject row, recycled from one subject to another. */
@RunWith(RobolectricTestRunner.class)
public class TrackingListExpandableViewHolderTest {

    @Test
    public void aRowRecycledForARegionDropsTheHouseholdsIcon() {
        // Inflated with a parent but not attached, so the root layout params resolve as in a real
        // list.
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.tracking_list_subject_item, new FrameLayout(RuntimeEnvironment.getApplication()), false);
        TrackingListExpandableViewHolder holder = new TrackingListExpandableViewHolder(row);
        TrackingSubListItem list = new TrackingSubListItem(1, "Areas");
        Household household = new Household();
        household.code = "RG01-001";
        household.name = "Banda";
        Region region = new Region();
        region.code = "RG01";
        region.name = "Village 1";

        // The same holder is bound twice, as a recycled row would be.
        holder.setValues(TrackingGroupItem.child(list, subject("household", null, household)));
        // Anything the household binding left on the icon must be cleared by this second binding.
        holder.setValues(TrackingGroupItem.child(list, subject("region", region, null)));

        ImageView icon = row.findViewById(R.id.iconView);
        // Both the image and the background are checked, since either could keep the household's
        // look.
        assertNull(icon.getDrawable());
        assertNull(icon.getBackground());
    }

    /**
     * Builds a subject of the given type with only region or household set; the other arguments
     * are null or empty lists.
     */
    private static TrackingSubjectItem subject(String type, Region region, Household household) {
        TrackingSubjectList subject = new TrackingSubjectList();
        subject.subjectType = type;
        return new TrackingSubjectItem(subject, region, household, null, Collections.emptyList(), Collections.emptyList());
    }
}
