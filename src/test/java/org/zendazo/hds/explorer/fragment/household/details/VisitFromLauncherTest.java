package org.zendazo.hds.explorer.fragment.household.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeFromLauncher;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.householdFromHome;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;

import standin.server.StandInServer;

/**
 * A household's page as a field worker reaches it from the launcher (setup, sign-in, home, the
 * households search), before any visit is open: where the household lives, and the pregnancy
 * panel, which records only within a visit.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitFromLauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @After
    public void stop() {
        server.stop();
        // Signing in through the launcher sets a session and a current user; both are cleared so
        // the next test starts signed out.
        UserSession.clear();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void withNoVisitOpenTheLocationShowsAndThePregnancyPanelSaysAVisitIsNeeded() throws Exception {
        server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        HouseholdDetailsActivity screen = householdFromHome(homeFromLauncher(server.url()), "RG01-001-001");
        // The page is made only for its row and visitPanel helpers; its own setup never runs, so
        // its screen is set by hand.
        HouseholdVisitTest page = new HouseholdVisitTest();
        page.screen = screen;

        // The sample plot has no point yet: the card says so and its map and nearby actions wait for one.
        TextView where = screen.findViewById(R.id.location_card_value);
        assertEquals(screen.getString(R.string.location_no_position_lbl), where.getText().toString());
        assertFalse(screen.findViewById(R.id.location_card_map).isEnabled());
        assertFalse(screen.findViewById(R.id.location_card_nearby).isEnabled());

        page.row(R.id.lvVisitPanel, R.id.txtSubjectName, "Ana Banda").findViewById(R.id.layoutSubjectRow).performLongClick();
        idle();
        DialogFragment pregnancy = (DialogFragment) page.visitPanel().getChildFragmentManager()
                .findFragmentByTag("PregnancySurveillanceDialog");
        // Recording in the antepartum section with no visit open shows a message instead of
        // opening a form.
        pregnancy.requireView().findViewById(R.id.sectionAntepartum).findViewById(R.id.btSectionRecord).performClick();
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.pregnancy_panel_no_visit_lbl), message.getText().toString());
    }
}
