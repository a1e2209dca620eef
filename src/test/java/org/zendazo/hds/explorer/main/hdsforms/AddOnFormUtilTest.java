/*
 * Drives a household module form end to end under Robolectric. ScreenTestSupport signs in from the
 * launcher against a StandInServer, opens a household and its round visit, and starts the "Member
 * health" form, which is found as FormFragment among the visit panel's child fragments. Answers go
 * through the on-screen buttons. The test checks which questions show and the Next button's label,
 * then reads the saved AddOnCollectedData record and its XML file. The form is kept in a field so
 * the helper methods act on it.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.answerDialog;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeFromLauncher;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.householdFromHome;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.openTheRoundVisit;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.startForm;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.model.AddOnCollectedData;

import standin.server.StandInServer;

/**
 * A module form from the launcher: the stand-in's member health form for a resident on the visit
 * panel, with a question asked only when its relevance holds, a calculated answer and a repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnFormUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DialogFragment form;

    @Test
    public void theHealthFormAsksByItsRelevanceCalculatesAndRepeats() throws Exception {
        StandInServer server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        try {
            HouseholdDetailsActivity screen = householdFromHome(homeFromLauncher(server.url()), "RG01-001-001");
            openTheRoundVisit(screen);
            startForm(screen, "Ana Banda", "Member health");
            Fragment panel = screen.getSupportFragmentManager().findFragmentById(R.id.householdVisitContainer);
            // The form is held by the panel's child fragment manager, not the activity's, so a
            // lookup by tag on the activity would miss it.
            form = (DialogFragment) panel.getChildFragmentManager().findFragmentByTag("FormFragment");

            // Not ill: the days ill and the medicines are not asked, the review follows.
            next();
            // Answering No skips the questions that depend on it, so the next page is the last one
            // and its button reads Finish.
            pick("No");
            next();
            assertEquals("Finish", ((TextView) form.requireView().findViewById(R.id.btFormNext)).getText().toString());
            assertFalse(asked("For how many days?"));

            // Ill: they are, and two medicines give two entries of the repeat.
            form.requireView().findViewById(R.id.btFormBack).performClick();
            idle();
            pick("Yes");
            next();
            assertTrue(asked("For how many days?"));
            // 15 days are entered, and the XML check below expects a calculated weeks value of 2
            // from this answer.
            FormOnScreen.answer(form, "For how many days?", "15");
            next();
            // A count of 2 medicines gives two entries of the repeat, each asking for a Medicine.
            FormOnScreen.answer(form, "How many medicines were taken?", "2");
            next();
            FormOnScreen.answer(form, "Medicine", "Paracetamol");
            next();
            FormOnScreen.answer(form, "Medicine", "Oral rehydration salts");
            next();
            next();
            // Its follow-on, where care was sought, is left for later.
            answerDialog(DialogInterface.BUTTON_NEGATIVE);

            // get(0) assumes the health form's record is the only AddOnCollectedData stored;
            // formFilename points to its XML answers.
            AddOnCollectedData health = ObjectBoxDatabase.get().boxFor(AddOnCollectedData.class).getAll().get(0);
            assertEquals("HEALTH", health.formId);
            String xml = new String(Files.readAllBytes(new File(health.formFilename).toPath()));
            assertTrue(xml, xml.contains("<days>15</days>") && xml.contains("<weeks>2</weeks>"));
            // The regex returns the medicine values in document order, so the two entries must
            // appear in the order they were typed.
            Matcher medicines = Pattern.compile("<medicine>([^<]*)</medicine>").matcher(xml);
            assertTrue(xml, medicines.find() && medicines.group(1).equals("Paracetamol"));
            assertTrue(xml, medicines.find() && medicines.group(1).equals("Oral rehydration salts"));
        } finally {
            server.stop();
        }
    }

    /**
     * Each click is followed by idle() so the next page is built before the test reads it.
     */
    private void next() {
        form.requireView().findViewById(R.id.btFormNext).performClick();
        idle();
    }

    private void pick(String option) {
        // Clicks each radio button whose text equals the option exactly; contentEquals compares
        // the CharSequence directly.
        for (RadioButton button : FormOnScreen.of(form.requireView(), RadioButton.class)) {
            if (option.contentEquals(button.getText())) button.performClick();
        }
        idle();
    }

    /** Whether a question with the label shows on the form. */
    private boolean asked(String label) {
        // endsWith also matches labels that are shown with extra leading text.
        for (TextView text : FormOnScreen.of(form.requireView(), TextView.class)) {
            if (text.getText().toString().endsWith(label)) return true;
        }
        return false;
    }
}
