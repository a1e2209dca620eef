package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.fragment.LocationFilterFragment;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The locations screen opened from home: the location search, whose location pages open the
 * households living there and whose area card opens the area's details.
 */
public class LocationsActivity extends TextsAppCompatActivity implements LocationFilterFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);
        // The Toolbar stays the screen's own bar, not the support action bar: the area card adds
        // its details item to this Toolbar's menu, which an options menu would clear again.
        Toolbar appBar = findViewById(R.id.appBar);
        appBar.setTitle(title());
        appBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        appBar.setNavigationContentDescription(R.string.appbar_navigate_up_desc);
        // Up only closes this screen, which returns to whichever screen opened it.
        appBar.setNavigationOnClickListener(v -> finish());
        // A re-created screen gets its search back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.locationsFragment, newSearch())
                    .commit();
        }
    }

    /** The screen's title and its search; the households screen has its own. */
    protected int title() {
        return R.string.locations_title_lbl;
    }

    /**
     * Called only on a first creation, so each call may build a fresh fragment; a re-created
     * screen keeps the one it restored.
     */
    protected Fragment newSearch() {
        return new LocationFilterFragment();
    }

    @Override
    public void onHouseholdClick(Household hh) {
        // Only the household's id travels in the extra, under the plain key "household".
        Intent intent = new Intent(this, HouseholdDetailsActivity.class);
        intent.putExtra("household", hh.id);
        startActivity(intent);
    }

    @Override
    public void onShowRegionDetailsClicked(Region region) {
        Intent intent = new Intent(this, RegionDetailsActivity.class);
        // The area screen reads its region by this id and closes itself when no region has it.
        intent.putExtra(RegionDetailsActivity.EXTRA_REGION, region.id);
        startActivity(intent);
    }
}
