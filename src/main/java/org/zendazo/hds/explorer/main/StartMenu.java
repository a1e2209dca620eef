package org.zendazo.hds.explorer.main;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.forms.texts.XmlTexts;

/**
 * The options menu of the screens shown before sign-in, which leads to the settings.
 */
final class StartMenu {

    /**
     * Only static helpers; no instances.
     */
    private StartMenu() { }

    static boolean create(Activity activity, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.start_menu, menu);
        // Menu titles are read past the screen's resources, so the server texts are put on them here.
        XmlTexts.applyToMenu(activity, menu, R.menu.start_menu);
        return true;
    }

    static boolean selected(Activity activity, MenuItem item) {
        // Other items return false, so the calling screen's own handling runs.
        if (item.getItemId() != R.id.menuSettings) return false;
        activity.startActivity(new Intent(activity, SettingsActivity.class));
        return true;
    }
}
