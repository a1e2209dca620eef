package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.fragment.HouseholdFilterFragment;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The households screen opened from home: the household search, whose rows open the household's
 * details and whose area card opens the area's details.
 */
public class HouseholdsActivity extends TextsAppCompatActivity implements HouseholdFilterFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_households);
        // The Toolbar stays the screen's own bar, as on the locations screen: the area card adds
        // its details item to it.
        Toolbar appBar = findViewById(R.id.appBar);
        appBar.setTitle(R.string.households_title_lbl);
        appBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        appBar.setNavigationContentDescription(R.string.appbar_navigate_up_desc);
        appBar.setNavigationOnClickListener(v -> finish());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.householdsFragment, new HouseholdFilterFragment())
                    .commit();
        }
    }

    @Override
    public void onHouseholdClick(Household household) {
        Intent intent = new Intent(this, HouseholdDetailsActivity.class);
        intent.putExtra("household", household.id);
        startActivity(intent);
    }

    @Override
    public void onShowRegionDetailsClicked(Region region) {
        Intent intent = new Intent(this, RegionDetailsActivity.class);
        intent.putExtra(RegionDetailsActivity.EXTRA_REGION, region.id);
        startActivity(intent);
    }
}
