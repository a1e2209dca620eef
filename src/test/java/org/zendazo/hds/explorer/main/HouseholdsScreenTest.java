/*
 * Robolectric tests open the households screen from home after downloading the settings, areas and
 * households parts from StandInServer's sample data. Setup waits until the screen has listed the
 * two households of the working area. The tests then search by name and by code and open a
 * household, search for a name that matches nothing and clear the filter again, and start
 * registering a new household. Each search types into the filter and advances the main looper
 * clock by 300 ms. Teardown stops the server and clears the signed-in user.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.LocationsScreenTest.assertOpenedBanda;
import static org.zendazo.hds.explorer.main.LocationsScreenTest.homeOnSampleData;
import static org.zendazo.hds.explorer.main.LocationsScreenTest.rowName;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.open;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.row;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.enums.LocationType;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.widget.RecyclerListView;

import standin.server.StandInServer;

/**
 * The households screen home opens, on the server stand-in's sample village and its two
 * households: a search by name and by code, a household opened, a search that finds nothing, and
 * a new household registered in a location of the village.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseholdsScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private HouseholdsActivity screen;
    private RecyclerListView list;
    private TextView summary;

    @Before
    public void openFromHome() throws Exception {
        // Serves the data under stubs/server/data from a fresh folder inside the test's temporary
        // folder.
        server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        // Only these three download parts are fetched before home is returned.
        HomeActivity home = homeOnSampleData(server, folder, DownloadPart.SETTINGS, DownloadPart.AREAS, DownloadPart.HOUSEHOLDS);
        // Presses the households button on home and returns the activity it starts.
        screen = open(home, R.id.btHomeHouseholds, HouseholdsActivity.class);
        list = screen.findViewById(R.id.hfHouseholdsList);
        summary = screen.findViewById(R.id.txtHouseholdSummary);
        // The working area chosen on home is searched at once.
        waitFor(() -> "2 households in North Village".equals(summary.getText().toString()));
    }

    @After
    public void stop() {
        // Stops the server and clears the static current user so neither carries over into the
        // next test.
        server.stop();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void searchesByNameAndCodeAndOpensAHousehold() throws Exception {
        // Lower-case "phiri" is expected to match "Phiri".
        search("phiri");
        waitFor(() -> "1 household in North Village".equals(summary.getText().toString()));
        assertEquals("Phiri", rowName(list, 0));

        search("RG01-001");
        // The summary reads "1 household" both before and after this search, so the row name is
        // checked too; otherwise the wait could pass on the stale Phiri result.
        waitFor(() -> "1 household in North Village".equals(summary.getText().toString())
                && "Banda".equals(rowName(list, 0)));
        row(list, 0).performClick();

        assertOpenedBanda(screen);
    }

    @Test
    public void aSearchThatFindsNothingShowsTheEmptyStateAndClearsBackToTheArea() throws Exception {
        search("Mutola");
        waitFor(() -> "0 households in North Village".equals(summary.getText().toString()));
        View empty = screen.findViewById(R.id.empty_state);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.empty_state_no_match_title, "Mutola"),
                ((TextView) empty.findViewById(R.id.empty_state_title)).getText().toString());

        // Clearing the search lists the area's households again.
        empty.findViewById(R.id.empty_state_action).performClick();
        // Advances the clock by the same 300 ms that search() uses, so the work queued by clearing
        // the filter runs before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> "2 households in North Village".equals(summary.getText().toString()));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aNewHouseholdIsRegisteredInALocationOfTheWorkingArea() throws Exception {
        // Plot 2 is complete, so it takes the household as it is; without a tablet fix no distance
        // warning is shown.
        Location plot2 = ObjectBoxDatabase.get().boxFor(Location.class)
                .query(Location_.code.equal("RG01-002", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        plot2.type = LocationType.RESIDENTIAL;
        plot2.setPoint(-25.9, 32.6, null, null);
        // Stores the edited plot back so the location list built next reads the updated type and
        // point.
        ObjectBoxDatabase.get().boxFor(Location.class).put(plot2);

        screen.findViewById(R.id.btHfNewHousehold).performClick();
        idle();
        // The location chooser is a DialogFragment tagged "locations"; requireView gives its
        // content.
        View page = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("locations")).requireView();
        assertEquals(screen.getString(R.string.location_new_household_title_lbl),
                ((TextView) page.findViewById(R.id.txtLocationListTitle)).getText().toString());
        // Row 1 is expected to be plot 2; the last assertion checks its id against the started
        // intent.
        row(page.findViewById(R.id.lvLocationList), 1).performClick();
        idle();

        // The details screen is recorded by the shadow but not launched, so its intent extras can
        // be read directly.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(HouseholdDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(RequestCodes.HOUSEHOLD_DETAILS_FROM_HFILTER_NEW_HOUSEHOLD, details.getIntExtra("request_code", -1));
        assertEquals(plot2.id, details.getLongExtra("location", -1));
    }

    /**
     * Sets the filter text, then advances the main looper clock by 300 ms so the search queued by
     * the text change has run.
     */
    private void search(String text) {
        ((EditText) screen.findViewById(R.id.txtHouseholdFilter)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
