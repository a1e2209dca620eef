/*
 * Drives the app end to end under Robolectric against a StandInServer running on a copy of the
 * sample data. It reads the Newborns tracking list share from the launcher, opens the round visit
 * of one household, and checks that the listed mother is offered the postnatal check and her
 * husband is not. It then saves her form with every Yes answer picked, puts its follow-on off, and
 * checks that the follow-on is due and opens. Finally it reads the share again.
 */
package org.zendazo.hds.explorer.fragment.household.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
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
import org.zendazo.hds.explorer.main.HomeActivity;
import org.zendazo.hds.explorer.main.ScreenTestSupport;
import org.zendazo.hds.explorer.main.TrackingListActivity;
import org.zendazo.hds.explorer.main.hdsforms.FormOnScreen;

import standin.server.StandInServer;

/**
 * The server stand-in's follow-up list from the launcher: the mother it lists is offered the form
 * only the list asks for, her husband is not, and the form collected in the visit moves the list's
 * share and leaves its follow-on due on the visit panel.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowUpVisitTest {

    /**
     * Reuses that test's screen helpers and state; screen is set later from the home activity.
     */
    private final HouseholdVisitTest page = new HouseholdVisitTest();

    @Rule
    public TemporaryFolder folder = page.folder;

    private StandInServer server;

    @After
    public void stop() {
        // Only stopped if the test got as far as starting it; the current user is cleared so the
        // next test does not start signed in.
        if (server != null) server.stop();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void aListedMembersFormIsOfferedToHerOnlyAndCollectingItMovesTheList() throws Exception {
        server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        HomeActivity home = ScreenTestSupport.homeFromLauncher(server.url());
        // Two subjects on the list, none done before the visit.
        assertEquals("2 subjects, 0% done", newbornsShare(home));

        page.screen = ScreenTestSupport.householdFromHome(home, "RG01-001-001");
        page.openTheRoundVisit();
        // The husband is picked first to show that he is not offered the list's form.
        pick("Paulo Banda");
        assertFalse(listed("Postnatal check"));
        pick("Ana Banda");
        View check = page.row(R.id.lvFormList, R.id.txtFormListName, "Postnatal check");
        String detail = ((TextView) check.findViewById(R.id.txtFormListDetail)).getText().toString();
        // The row's detail names the follow-up list that asks for the form.
        assertTrue(detail, detail.contains("Follow-up of Newborns"));

        // Ana was ill: her check is saved and its follow-on put off.
        check.performClick();
        // idle lets the posted UI work run before the form fragment is looked up.
        idle();
        DialogFragment form = (DialogFragment) page.visitPanel().getChildFragmentManager().findFragmentByTag("FormFragment");
        // Moves past the form's first page so its radio buttons are on screen.
        form.requireView().findViewById(org.zendazo.hds.forms.R.id.btFormNext).performClick();
        idle();
        for (RadioButton button : FormOnScreen.of(form.requireView(), RadioButton.class)) {
            if ("Yes".contentEquals(button.getText())) button.performClick();
        }
        FormOnScreen.save(form);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        View followOn = page.row(R.id.lvVisitPanel, R.id.txtCollectedName, "Follow-on: Care sought");
        assertEquals("Due", ((TextView) followOn.findViewById(R.id.txtCollectedDetail)).getText().toString());
        followOn.performClick();
        idle();
        // Opening the follow-on row shows a new form whose title names it.
        Toolbar bar = ((DialogFragment) page.visitPanel().getChildFragmentManager().findFragmentByTag("FormFragment"))
                .requireView().findViewById(org.zendazo.hds.forms.R.id.tbForm);
        assertTrue(bar.getTitle().toString(), bar.getTitle().toString().contains("Care sought"));

        // Ana's row is done; her household's is not.
        assertEquals("2 subjects, 50% done", newbornsShare(home));
    }

    /** The share the follow-up lists screen shows for the sample list. */
    private static String newbornsShare(HomeActivity home) {
        // Opened afresh each time, so the share reflects what was collected so far.
        TrackingListActivity lists = ScreenTestSupport.open(home, R.id.btHomeTrackingLists, TrackingListActivity.class);
        // Row 0 must be the Newborns list for the share to mean anything, hence the name check.
        View newborns = ScreenTestSupport.row(lists.findViewById(R.id.lvTrackingLists), 0);
        assertEquals("Newborns", ((TextView) newborns.findViewById(R.id.txtTrackingListName)).getText().toString());
        return ((TextView) newborns.findViewById(R.id.txtTrackingListSummary)).getText().toString();
    }

    private void pick(String resident) {
        page.row(R.id.lvVisitPanel, R.id.txtSubjectName, resident).findViewById(R.id.layoutSubjectRow).performClick();
        idle();
        // Every resident is offered Member update, so its row shows the picked member's list has
        // loaded before the caller looks for other forms.
        assertNotNull(page.row(R.id.lvFormList, R.id.txtFormListName, "Member update"));
    }

    private boolean listed(String form) {
        // row fails with an AssertionError when no row has that name, which this turns into false.
        try {
            page.row(R.id.lvFormList, R.id.txtFormListName, form);
            return true;
        } catch (AssertionError notListed) {
            return false;
        }
    }
}
