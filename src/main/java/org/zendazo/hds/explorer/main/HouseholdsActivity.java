package org.zendazo.hds.explorer.main;

import androidx.fragment.app.Fragment;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.fragment.HouseholdFilterFragment;

/**
 * The households screen opened from home: the household search, whose rows open the household's
 * details and whose area card opens the area's details, on the locations screen's frame.
 */
public class HouseholdsActivity extends LocationsActivity {

    /**
     * Only the title and the search differ; the frame, the back arrow and the household and area
     * clicks all come from the locations screen.
     */
    @Override
    protected int title() {
        // The locations screen's onCreate calls this, so the households title is set on the same
        // Toolbar.
        return R.string.households_title_lbl;
    }

    @Override
    protected Fragment newSearch() {
        return new HouseholdFilterFragment();
    }
}
