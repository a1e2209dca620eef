/*
 * Drives home's scan button under Robolectric and hands a made-up scanner answer back as the
 * activity result, then checks where the app goes. Each test first stores what it needs in the
 * ObjectBox store. Setup stores the household and then opens home as a field worker, and scan then
 * walks the round trip. A test then reads the next started activity, the latest dialog or the
 * fragment tagged "locations". Teardown clears the current user so that the next test starts with
 * no one signed in.
 */
package org.zendazo.hds.explorer.main.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeAsFieldWorker;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.objectbox.BoxStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.HomeActivity;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdRelocation;
import org.zendazo.hds.explorer.model.Location;

/**
 * A door label read from home: the scanner app's answer comes back as the activity result, and a
 * household label opens that household, after a notice when the household has moved, and a
 * location label opens the location's page.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelScanFromHomeTest {

    /**
     * The household the labels point at; its store id is what the details screen must receive.
     */
    private Household banda;
    private HomeActivity home;

    @Before
    public void aHouseholdOnTheTablet() {
        BoxStore store = ObjectBoxDatabase.get();
        banda = new Household();
        banda.code = "RG01-001-001";
        banda.name = "Banda";
        banda.location = "RG01-002";
        // put gives banda its id, which assertOpened later compares with the intent extra.
        store.boxFor(Household.class).put(banda);
        home = homeAsFieldWorker();
    }

    @After
    public void signOut() {
        // Clears the signed-in user so that it does not carry over into the next test.
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void aHouseholdLabelOpensTheHousehold() {
        scan(" HDSX:H:RG01-001-001 ");

        assertOpened(banda);
    }

    @Test
    public void aMovedHouseholdIsOpenedAfterTheNotice() {
        // A whole-household move whose destination, RG01-002, is the location the notice is
        // expected to name.
        HouseholdRelocation move = new HouseholdRelocation();
        move.householdCode = banda.code;
        move.wholeHousehold = true;
        move.relocationDestination = "1";
        move.originLocationId = "RG01-001";
        move.destinationLocationId = "RG01-002";
        ObjectBoxDatabase.get().boxFor(HouseholdRelocation.class).put(move);

        scan("HDSX:H:RG01-001-001");

        // Nothing may open before the notice is answered.
        assertNull(shadowOf(home).getNextStartedActivity());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This household has moved; it now lives at location RG01-002.",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so that the details screen has been
        // started before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpened(banda);
    }

    @Test
    public void aLocationLabelOpensTheLocationsPage() {
        Location plot = new Location();
        plot.code = "RG01-002";
        plot.name = "Plot 2";
        ObjectBoxDatabase.get().boxFor(Location.class).put(plot);

        scan("HDSX:L:RG01-002");

        // The location page is a dialog fragment found by its tag, and its title shows the stored
        // location's name.
        DialogFragment page = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("locations");
        assertEquals("Plot 2", ((TextView) page.requireView().findViewById(R.id.txtLocationListTitle)).getText().toString());
    }

    /** Home's scan button, and the scanner app answering with the text it read. */
    private void scan(String text) {
        home.findViewById(R.id.btHomeScan).performClick();
        // The scan button must start the scanner for a result; the action checked is the ZXing
        // scan action.
        ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        // the launch is recorded among the started activities too
        shadowOf(home).getNextStartedActivity();
        // Hands the text back in the SCAN_RESULT extra of an OK result, as the scanner app would;
        // the padded text in the first test shows that surrounding spaces are accepted.
        shadowOf(home).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        // The result is handled through the main looper, so it is drained before the caller looks
        // for what opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpened(Household household) {
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(HouseholdDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The default of 0 makes a missing extra fail, since put gave the household a nonzero id.
        assertEquals(household.id, opened.getLongExtra("household", 0));
    }
}
