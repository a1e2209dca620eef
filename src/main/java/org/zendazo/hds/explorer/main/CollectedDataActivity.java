package org.zendazo.hds.explorer.main;

import android.os.Bundle;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.fragment.showcollected.ShowAddOnCollectedDataFragment;
import org.zendazo.hds.explorer.fragment.showcollected.ShowCoreCollectedDataFragment;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The collected-data screen opened from home: the module (add-on) forms collected on this tablet,
 * with their follow-ons, to open, continue or delete; and the core forms, to reopen.
 */
public class CollectedDataActivity extends TextsAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collected_data);
        // After setContentView, so AppBar can find the layout's toolbar.
        AppBar.setup(this, R.string.collected_data_title_lbl);
        // A recreated screen finds its list again in the fragment manager.
        if (savedInstanceState == null) {
            // commitNow attaches both lists before onCreate returns, not on a later pass of the
            // main thread.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.collectedDataModules, ShowAddOnCollectedDataFragment.newInstance(null))
                    .add(R.id.collectedDataCore, new ShowCoreCollectedDataFragment())
                    .commitNow();
        }
    }
}
