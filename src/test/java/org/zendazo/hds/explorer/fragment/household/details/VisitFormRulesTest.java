package org.zendazo.hds.explorer.fragment.household.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeFromLauncher;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.householdFromHome;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.ScreenTestSupport;
import org.zendazo.hds.explorer.main.hdsforms.FormOnScreen;
import org.zendazo.hds.explorer.widget.RecyclerListView;

import standin.server.StandInServer;

/**
 * The core forms' question rules, on forms opened from the visit panel's tiles of the Banda
 * household after setup and sign-in: a question is asked or skipped as its rule says, and an
 * answer a rule forbids is refused with the form's message.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitFormRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    /**
     * Used only for its helpers; its page is a HouseholdVisitTest whose own setup never runs, so
     * its screen is set below from the launcher.
     */
    private final VisitTilesTest tiles = new VisitTilesTest();

    @Before
    public void openTheVisitFromTheLauncher() throws Exception {
        server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        // The household is reached the way a field worker reaches it: setup, sign-in, home, then
        // the search by code.
        tiles.page.screen = householdFromHome(homeFromLauncher(server.url()), "RG01-001-001");
        tiles.page.openTheRoundVisit();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theDeathForm() throws InterruptedException {
        // A man is not screened for pregnancy.
        tiles.startTile("Paulo Banda", R.string.household_visit_bt_death_lbl);
        DialogFragment form = FormOnScreen.review(panel());
        assertFalse(FormOnScreen.asked(panel(), "Pregnant at death"));
        // Leaving closes the form without saving, so the next tile starts on a new form.
        FormOnScreen.leave(form);

        // A woman of 36 is, and the cause's confirmation and the kind of accident follow the answers.
        tiles.startTile("Ana Banda", R.string.household_visit_bt_death_lbl);
        // The head's death names the new head first.
        VisitMemberPickersTest.choose(VisitMemberPickersTest.picker(panel()), "RG01-001-001-002");
        form = FormOnScreen.review(panel());
        assertTrue(FormOnScreen.asked(panel(), "Pregnant at death"));
        assertTrue(FormOnScreen.asked(panel(), "Recent birth"));
        FormOnScreen.chooseToday(form, "Death date");
        // Changing the cause from 888 to 5 brings the confirmation question in, so asked() follows
        // the current answer.
        FormOnScreen.answer(form, "Death cause", "888");
        assertFalse(FormOnScreen.asked(panel(), "Death cause confirmed"));
        FormOnScreen.answer(form, "Death cause", "5");
        assertTrue(FormOnScreen.asked(panel(), "Death cause confirmed"));
        assertFalse(FormOnScreen.asked(panel(), "Accident type"));
        FormOnScreen.answer(form, "Death by accident", "1");
        assertTrue(FormOnScreen.asked(panel(), "Accident type"));

        // Each refusal, once answered, gives way to the next.
        String specify = form.getString(R.string.core_event_specify_lbl);
        // Care place 12 needs its "other" text, and saving is refused with the specify message
        // until that text is given.
        FormOnScreen.answer(form, "Care place", "12");
        assertEquals(specify, refusal(form));
        FormOnScreen.answer(form, "Care place other", "A neighbour's house");
        FormOnScreen.answer(form, "Relation head", "15");
        assertEquals(specify, refusal(form));
        FormOnScreen.answer(form, "Relation head other", "Cousin");
        FormOnScreen.answer(form, "Pregnant at death", "1");
        FormOnScreen.answer(form, "Recent birth", "0");
        // Pregnant at death with no recent birth is refused with the birth-timing message.
        assertEquals(form.getString(R.string.death_birth_timing_lbl), refusal(form));
        FormOnScreen.answer(form, "Recent birth", "1");
        FormOnScreen.answer(form, "Pregnant at death", "0");
        // Cause 13 is refused while the woman is not pregnant at death.
        FormOnScreen.answer(form, "Death cause", "13");
        assertEquals(form.getString(R.string.death_cause_needs_pregnancy_lbl), refusal(form));
        FormOnScreen.answer(form, "Pregnant at death", "1");
        // With every rule met, the death saves with the new head the picker named.
        FormOnScreen.save(form);
        // A saved form is removed, so isAdded() being false marks success, the opposite of what
        // refusal() checks.
        assertFalse(form.isAdded());
    }

    @Test
    public void thePregnancyForms() throws InterruptedException {
        // The visit asks the outcome's questions when it finds the antepartum mother delivered.
        tiles.startTile("Ana Banda", R.string.household_visit_bt_pregnancy_visit_lbl);
        DialogFragment form = FormOnScreen.review(panel());
        FormOnScreen.answer(form, "Pregnant", "1");
        assertFalse(FormOnScreen.asked(panel(), "Outcome date"));
        FormOnScreen.answer(form, "Pregnant", "0");
        FormOnScreen.answer(form, "Recent delivery", "1");
        assertTrue(FormOnScreen.asked(panel(), "Outcome date"));
        FormOnScreen.answer(form, "Anc visits", "25");
        // The refusal message is built with the allowed range of 1 to 20, so 25 is out of it.
        assertEquals(form.getString(R.string.core_event_anc_visits_lbl, 1, 20), refusal(form));
        FormOnScreen.leave(form);

        // The outcome: one child can't make a birth and a loss, and "don't know" is chosen alone.
        tiles.startTile("Ana Banda", R.string.household_visit_bt_birth_lbl);
        VisitMemberPickersTest.choose(VisitMemberPickersTest.picker(panel()), "RG01-001-001-002");
        form = FormOnScreen.review(panel());
        FormOnScreen.chooseToday(form, "Outcome date");
        FormOnScreen.answer(form, "Child outcome", "1");
        // End type 3 together with a live child outcome is refused; end type 1 is then accepted.
        FormOnScreen.answer(form, "End type", "3");
        assertEquals(form.getString(R.string.core_event_outcomes_both_lbl), refusal(form));
        FormOnScreen.answer(form, "End type", "1");
        // A multiple choice is answered as comma-separated codes; 999 alongside 2 is refused, and
        // 2 alone is accepted.
        FormOnScreen.answer(form, "Birth assistance", "2,999");
        assertEquals(form.getString(R.string.core_event_chosen_alone_lbl), refusal(form));
        FormOnScreen.answer(form, "Birth assistance", "2");
        FormOnScreen.answer(form, "Child first name", "Lina");
        FormOnScreen.answer(form, "Child sex", "2");
        FormOnScreen.save(form);
        assertFalse(form.isAdded());

        // Opened again, it shows the child's outcome the record stored.
        tiles.page.row(R.id.lvVisitPanel, R.id.txtCollectedName, "Pregnancy outcome").performClick();
        idle();
        // A saved record opens on its review.
        form = (DialogFragment) panel().getChildFragmentManager().findFragmentByTag("FormFragment");
        // shown() reads the answer on the reopened form, which is the value the record stored.
        assertEquals("1", FormOnScreen.shown(form, "Child outcome"));
        FormOnScreen.leave(form);

        // A new pregnancy: its number is from the second, "none" of the conditions is chosen alone,
        // and a condition named asks for its treatment.
        tiles.startTile("Ana Banda", R.string.household_visit_bt_pregnancy_lbl);
        form = FormOnScreen.review(panel());
        FormOnScreen.answer(form, "Pregnant", "1");
        FormOnScreen.answer(form, "Pregnancy number", "1");
        // The allowed numbers run from 2 to 20, so 1 is refused and 3 is accepted.
        assertEquals(form.getString(R.string.core_event_pregnancy_number_lbl, 2, 20), refusal(form));
        FormOnScreen.answer(form, "Pregnancy number", "3");
        // While 9 is chosen with 2, saving is refused but the treatment question is still asked;
        // with 9 alone it is skipped.
        FormOnScreen.answer(form, "Chronic conditions", "2,9");
        assertEquals(form.getString(R.string.core_event_chosen_alone_lbl), refusal(form));
        assertTrue(FormOnScreen.asked(panel(), "Chronic treatment"));
        FormOnScreen.answer(form, "Chronic conditions", "9");
        assertFalse(FormOnScreen.asked(panel(), "Chronic treatment"));
    }

    @Test
    public void theMigrationForms() throws InterruptedException {
        // Paulo, 41, can't have lived 50 years in the household; a refused answer is taken.
        tiles.startTile("Paulo Banda", R.string.household_visit_bt_outmig_lbl);
        DialogFragment form = FormOnScreen.review(panel());
        FormOnScreen.chooseToday(form, "Migration date");
        FormOnScreen.answer(form, "Duration years", "50");
        assertEquals(form.getString(R.string.core_event_duration_years_lbl, 120), refusal(form));
        // 888 passes the check that refused 50, and the migration saves.
        FormOnScreen.answer(form, "Duration years", "888");
        FormOnScreen.save(form);
        assertFalse(form.isAdded());

        // Joao Phiri moving in is not the visit's respondent, so he can't be answered as the respondent.
        tiles.startTile(household(), R.string.household_visit_bt_intinmig_lbl);
        RecyclerListView movers = ShadowDialog.getLatestDialog().findViewById(R.id.lvPickerMembers);
        // The picker's list is waited on until its adapter is set and shows a single mover; a
        // fixed read could come too early.
        waitFor(() -> movers.getAdapter() != null && movers.getAdapter().getItemCount() == 1);
        ScreenTestSupport.row(movers, 0).performClick();
        idle();
        form = FormOnScreen.review(panel());
        FormOnScreen.chooseToday(form, "Migration date");
        FormOnScreen.answer(form, "Relation head", "16");
        assertEquals(form.getString(R.string.core_event_not_respondent_lbl), refusal(form));
        FormOnScreen.leave(form);

        // The previous location is asked of someone from one of the site's kebeles only.
        tiles.startTile(household(), R.string.household_visit_bt_extinmig_lbl);
        // A new person, not a member returning.
        ((DialogFragment) panel().getChildFragmentManager().findFragmentByTag("member-picker")).requireDialog()
                .findViewById(R.id.btPickerAction).performClick();
        idle();
        form = FormOnScreen.review(panel());
        // Answer 0 skips the previous location; answer 4 asks for it.
        FormOnScreen.answer(form, "Inmigration within hdss", "0");
        assertFalse(FormOnScreen.asked(panel(), "Inmigrant previous location"));
        FormOnScreen.answer(form, "Inmigration within hdss", "4");
        assertTrue(FormOnScreen.asked(panel(), "Inmigrant previous location"));
    }

    @Test
    public void theEnumerationForm() {
        // Only a person living in the household is registered.
        tiles.startTile(household(), R.string.household_visit_bt_enum_lbl);
        DialogFragment form = FormOnScreen.review(panel());
        FormOnScreen.answer(form, "Resides", "0");
        assertEquals(form.getString(R.string.core_event_member_not_resident_lbl), refusal(form));
        FormOnScreen.answer(form, "Resides", "1");
        // With the residence rule met, saving stops next at a question that is still unanswered.
        assertEquals(form.getString(R.string.core_event_required_lbl), refusal(form));
    }

    private String household() {
        // The household-wide tiles are chosen by the label the panel shows for the household's own
        // events.
        return tiles.page.screen.getString(R.string.household_visit_events_for_household_lbl);
    }

    private HouseholdVisitFragment panel() {
        return tiles.page.visitPanel();
    }

    /** Saves the form, which refuses: the message it shows, with the form back on its review. */
    private String refusal(DialogFragment form) {
        FormOnScreen.save(form);
        // A saved form would have been removed, so a form still added means the save was refused.
        assertTrue("the form was saved", form.isAdded());
        String message = FormOnScreen.error(form);
        // Reopening the review lets the caller give the next answer on the same form.
        FormOnScreen.review(panel());
        return message;
    }
}
