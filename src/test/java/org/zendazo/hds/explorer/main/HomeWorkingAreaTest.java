/*
 * A Robolectric test checks the first run of home when the user has no remembered working area. It
 * seeds a store with a two-level hierarchy (one district, two villages), a household and a
 * signed-in user, all in the DSS module. It then opens home, picks the second village in the area
 * sheet's popup and presses show. Finally it checks that the choice is saved for the user and
 * shown on the home card.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.objectbox.BoxStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.settings.RememberedArea;

/**
 * The working area card on home: with no area yet the chooser opens on its own, and the village
 * picked there is remembered and shown on the card.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWorkingAreaTest {

    /**
     * Bootstrap's current user outlives a single test, so it is cleared to keep it from leaking
     * into other tests.
     */
    @After
    public void signOut() {
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void firstUsePicksTheWorkingAreaOnHome() throws Exception {
        BoxStore store = ObjectBoxDatabase.get();
        // Names the two hierarchy levels; regions refer to them by the keys hierarchy1 and
        // hierarchy2.
        store.boxFor(ApplicationParam.class).put(Arrays.asList(new ApplicationParam("hierarchy1", "string", "District"),
                new ApplicationParam("hierarchy2", "string", "Village")));
        // District RG with villages RG01 and RG02 below it.
        store.boxFor(Region.class).put(Arrays.asList(region("RG", "hierarchy1", null), region("RG01", "hierarchy2", "RG"),
                region("RG02", "hierarchy2", "RG")));
        Household household = new Household();
        household.code = "RG02-001-001";
        household.name = "Banda";
        household.region = "RG02";
        household.modules = new HashSet<>(Collections.singleton("DSS"));
        store.boxFor(Household.class).put(household);
        User user = new User();
        user.code = "FW1";
        user.username = "fw1";
        // DSS matches the module set on every seeded region and the household.
        user.selectedModules = new HashSet<>(Collections.singleton("DSS"));
        Bootstrap.setCurrentUser(user);

        // setup runs the activity through resume; with no area remembered for FW1, the sheet
        // dialog should already be showing.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());

        // The district is picked for the user; the village row opens its choices.
        ViewGroup rows = sheet.findViewById(R.id.areaSheetLevels);
        rows.getChildAt(1).performClick();
        // The village choices appear in a popup window, found through the application shadow; its
        // list may sit inside wrapper views.
        PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        ListView options = findList(popup.getContentView());
        // Position 1 is the second choice; the assertions below expect it to be RG02.
        options.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        sheet.findViewById(R.id.btAreaSheetShow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The remembered area is stored per user code, here FW1.
        assertEquals("RG02", RememberedArea.get().load("FW1").code);
        // The card shows "RG02" because region() sets each name equal to its code.
        assertEquals("RG02", ((TextView) home.findViewById(R.id.txtHomeAreaName)).getText().toString());
    }

    /**
     * Depth-first, in child order: returns the first ListView found under view, including view
     * itself, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Builds a region whose name equals its code and which belongs only to the DSS module, so it
     * shows for the test user.
     */
    private static Region region(String code, String level, String parent) {
        Region region = new Region();
        region.code = code;
        region.name = code;
        region.level = level;
        region.parent = parent;
        region.modules = new HashSet<>(Collections.singleton("DSS"));
        return region;
    }
}
