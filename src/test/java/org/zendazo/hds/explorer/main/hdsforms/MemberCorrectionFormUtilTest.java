/*
 * Drives a member correction through the real screens against a server started on a copy of the
 * stub data: launcher, household RG01-001-001, the round visit, then the correction for one
 * resident. It declines both parent prompts, fills the first and middle names and a reason, and
 * saves. It checks the rebuilt name and the stored sex, then deletes the correction from the visit
 * panel and checks that the old name is back and the correction box is empty.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.answerDialog;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeFromLauncher;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.householdFromHome;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.openTheRoundVisit;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.row;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.startForm;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberCorrection;
import org.zendazo.hds.explorer.model.enums.Gender;

import standin.server.StandInServer;

/**
 * A member correction from the launcher: saved on the visit panel with the sex preloaded, then
 * deleted before upload.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberCorrectionFormUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aCorrectionSavedOnTheVisitPanelAndDeletedBeforeUploadPutsTheMemberBack() throws Exception {
        // The copy lives in the temporary folder, so the save and the deletion never touch the
        // stub files.
        StandInServer server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        try {
            HouseholdDetailsActivity screen = householdFromHome(homeFromLauncher(server.url()), "RG01-001-001");
            openTheRoundVisit(screen);
            startForm(screen, "Ana Banda", "Member correction");
            // Her parents stay as registered.
            answerDialog(DialogInterface.BUTTON_NEGATIVE);
            answerDialog(DialogInterface.BUTTON_NEGATIVE);
            Fragment panel = screen.getSupportFragmentManager().findFragmentById(R.id.householdVisitContainer);
            DialogFragment form = FormOnScreen.review(panel);
            FormOnScreen.answer(form, "First name", "Anabela");
            FormOnScreen.answer(form, "Middle name", "Maria");
            FormOnScreen.answer(form, "Correction reason", "1");
            FormOnScreen.save(form);
            Member ana = Queries.getMemberByCode(ObjectBoxDatabase.get().boxFor(Member.class), "RG01-001-001-001");
            // The stored name joins the new first and middle names with the unchanged last name,
            // Banda, separated by spaces.
            assertEquals("Anabela Maria Banda", ana.name);
            // The sex is never answered in the form, so FEMALE comes from the preloaded value.
            assertEquals(Gender.FEMALE, ObjectBoxDatabase.get().boxFor(MemberCorrection.class).getAll().get(0).gender);

            row(screen, R.id.lvVisitPanel, R.id.txtCollectedName, "Member correction").performLongClick();
            idle();
            answerDialog(DialogInterface.BUTTON_POSITIVE);

            // Read back by id, because the deletion reverts the name, and the name is not a stable
            // key.
            Member restored = ObjectBoxDatabase.get().boxFor(Member.class).get(ana.id);
            assertEquals("Ana Banda", restored.name);
            assertEquals(0, ObjectBoxDatabase.get().boxFor(MemberCorrection.class).count());
        } finally {
            // Stopped in finally so the server shuts down even when an assertion fails.
            server.stop();
        }
    }
}
