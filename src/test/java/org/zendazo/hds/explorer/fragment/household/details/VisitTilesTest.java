/*
 * Opens the sample household and its round visit through HouseholdVisitTest, then drives the visit
 * panel's tiles and the visit's finish button and checks what the saved forms and drafts change in
 * the object box and on screen. Two package-level helpers do the work for the other visit tests:
 * startTile picks a subject row and taps a tile in its form list, and answerAndSave steps the open
 * form to its review, sets each answer on the question found by its label tag, saves through the
 * toolbar menu and asserts the form was dismissed. Question lookup is a depth-first walk of the
 * form's views. Other test classes set page.screen themselves before calling these helpers.
 */
package org.zendazo.hds.explorer.fragment.household.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.zendazo.hds.explorer.fragment.household.details.HouseholdVisitTest.box;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import mz.betainteractive.utilities.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormDefinitions;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormDrafts;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.forms.widget.ColumnView;

/**
 * The core event tiles of the visit panel, on the household page of {@link HouseholdVisitTest}:
 * each opens its form for the subject picked, and the saved form changes the household.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitTilesTest {

    /**
     * Holds the shared screen, visit and row lookups; the other visit test classes reach it
     * through a VisitTilesTest instance and set its screen before calling the helpers.
     */
    final HouseholdVisitTest page = new HouseholdVisitTest();

    /**
     * The rule field is the page's own TemporaryFolder, so JUnit creates and deletes the folder
     * object that the page holds.
     */
    @Rule
    public TemporaryFolder folder = page.folder;

    @Before
    public void openTheVisit() throws Exception {
        // openTheRoundVisit works on the screen that openHousehold sets, so the two must run in
        // this order.
        page.openHousehold();
        page.openTheRoundVisit();
    }

    @After
    public void stop() {
        page.stop();
    }

    @Test
    public void theEnumerationTileRegistersANewMemberInTheHousehold() {
        startTile(page.screen.getString(R.string.household_visit_events_for_household_lbl), R.string.household_visit_bt_enum_lbl);
        // A TreeMap sets the answers in code order (dob, firstName, lastName, relationHead,
        // resides, sex), so every run fills them the same way.
        Map<String, String> answers = new TreeMap<>();
        answers.put("resides", "1");
        answers.put("firstName", "Lucas");
        answers.put("lastName", "Banda");
        answers.put("sex", "1");
        answers.put("dob", "2001-02-03");
        answers.put("relationHead", "3");
        answerAndSave(answers);

        // The stored name joins the first and last names given above.
        Member lucas = box(Member.class).query(Member_.name.equal("Lucas Banda")).build().findFirst();
        assertNotNull(lucas);
        assertEquals("RG01-001-001", lucas.householdCode);
        // Four residents: the three sample members plus Lucas.
        assertEquals(4, Queries.getHouseholdResidents(box(Residency.class), box(Member.class), "RG01-001-001").size());
    }

    @Test
    public void theDeathTileOfAMemberEndsTheResidency() {
        // A module form that reaches former members lists them on the panel.
        Form health = box(Form.class).query(Form_.formId.equal("HEALTH")).build().findFirst();
        health.formerMembers = true;
        // Writes the flag back so that the panel reads it when it lists subjects.
        box(Form.class).put(health);
        startTile("Rita Banda", R.string.household_visit_bt_death_lbl);
        // One day back: 86,400,000 ms before now.
        String deathDate = DateUtil.formatGregorianYMD(new java.util.Date(System.currentTimeMillis() - 86_400_000L));
        answerAndSave(java.util.Collections.singletonMap("deathDate", deathDate));

        Member rita = box(Member.class).query(Member_.code.equal("RG01-001-001-003")).build().findFirst();
        assertEquals(MemberStatus.DECEASED, rita.status);
        Residency residency = box(Residency.class).query(org.zendazo.hds.explorer.model.Residency_.memberCode
                .equal(rita.code)).build().findFirst();
        assertEquals(ResidencyEndType.DEATH, residency.endType);
        // Two residents remain, since Rita's residency has ended.
        assertEquals(2, Queries.getHouseholdResidents(box(Residency.class), box(Member.class), "RG01-001-001").size());
        // Rita is now a former member, shown at once since her death was recorded in this visit.
        String detail = ((TextView) page.row(R.id.lvVisitPanel, R.id.txtSubjectName, "Rita Banda")
                .findViewById(R.id.txtSubjectDetails)).getText().toString();
        // The expected text is built from Rita's stored end date through the app's date formatter,
        // so the test hardcodes no date.
        assertTrue(detail, detail.endsWith(page.screen.getString(R.string.su_details_died_on,
                Bootstrap.getDateUtil().formatYMD(rita.endDate))));
    }

    @Test
    public void aRespondentNotRegisteredIsEnumeratedAndAnswersOnceOldEnough() {
        // Born in 2020, Tito is under 18, so he is registered but refused as respondent with a
        // message that names him and the age of 18.
        registerRespondent("Tito", "2020-02-03");
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(page.screen.getString(R.string.household_visit_respondent_too_young_lbl, "Tito Banda", 18), message);
        // The respondent stays Ana, RG01-001-001-001.
        assertEquals("RG01-001-001-001", box(Visit.class).get(page.visit().id).respondentCode);

        // Born in 2001, Lucas is over 18, so he becomes the visit's respondent.
        registerRespondent("Lucas", "2001-02-03");
        Member lucas = box(Member.class).query(Member_.name.equal("Lucas Banda")).build().findFirst();
        assertEquals(lucas.code, box(Visit.class).get(page.visit().id).respondentCode);
    }

    /** The respondent picker's "not registered" action, and the enumeration form it opens, saved. */
    private void registerRespondent(String firstName, String dob) {
        // Opens the respondent picker; its "not registered" button then opens the enumeration
        // form.
        page.screen.findViewById(R.id.btVisitRespondent).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btRespondentNotRegistered).performClick();
        idle();
        Map<String, String> answers = new TreeMap<>();
        answers.put("firstName", firstName);
        answers.put("lastName", "Banda");
        answers.put("sex", "1");
        answers.put("dob", dob);
        answers.put("relationHead", "3");
        answers.put("resides", "1");
        answerAndSave(answers);
        // The site's member extension opens next; left as it is, the enumeration goes on without it.
        Toolbar extension = ((DialogFragment) page.visitPanel().getChildFragmentManager().findFragmentByTag("FormFragment"))
                .requireView().findViewById(org.zendazo.hds.forms.R.id.tbForm);
        // Clicks every ImageButton child of the form's toolbar instead of looking a button up by
        // id.
        for (int i = 0; i < extension.getChildCount(); i++) {
            if (extension.getChildAt(i) instanceof ImageButton) extension.getChildAt(i).performClick();
        }
        idle();
    }

    @Test
    public void unfinishedFormsAreNamedAndDiscardedToFinishTheVisit() {
        // Stores a death draft for Rita directly, giving the visit an unfinished form without
        // going through the form screen.
        CoreFormDrafts.save(null, page.visit(), "RG01-001-001", CoreFormDefinitions.DEATH,
                "RG01-001-001-003", "Rita Banda", null, "1", null, 0, new java.util.Date(), "fw1");

        page.screen.findViewById(R.id.btVisitFinish).performClick();
        idle();
        AlertDialog drafts = (AlertDialog) ShadowDialog.getLatestDialog();
        // The finish lists each draft as a bullet with the form's name and the member's name.
        assertTrue(((TextView) drafts.findViewById(android.R.id.message)).getText().toString().contains("• Death · Rita Banda"));
        // The positive button discards the drafts and lets the finish go on.
        drafts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // No drafts remain for the visit after the discard.
        assertTrue(CoreFormDrafts.forVisit(page.visit()).isEmpty());
        // The finish goes on: the residents not seen are asked about, from a list of reasons.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.layoutPickerRows));
    }

    @Test
    public void aTileWhoseFormWasLeftUnfinishedIsOutlinedForItsMemberOnly() {
        CoreFormDrafts.save(null, page.visit(), "RG01-001-001", CoreFormDefinitions.DEATH,
                "RG01-001-001-003", "Rita Banda", null, "1", null, 0, new java.util.Date(), "fw1");

        // Only Rita's death tile is outlined: her other tiles and Ana's death tile keep the plain
        // background.
        assertEquals(R.drawable.ui_visit_tile_due, tileBackground("Rita Banda", R.string.household_visit_bt_death_lbl));
        assertEquals(R.drawable.ui_visit_tile, tileBackground("Rita Banda", R.string.household_visit_bt_outmig_lbl));
        assertEquals(R.drawable.ui_visit_tile, tileBackground("Ana Banda", R.string.household_visit_bt_death_lbl));
    }

    /** The drawable behind a tile of the subject's form list. */
    private int tileBackground(String subject, int tile) {
        page.row(R.id.lvVisitPanel, R.id.txtSubjectName, subject).findViewById(R.id.layoutSubjectRow).performClick();
        idle();
        // Robolectric's shadow reports the resource id the drawable was created from, which the
        // test compares against the tile drawables.
        return org.robolectric.Shadows.shadowOf(page.row(R.id.lvFormList, R.id.txtFormListName,
                page.screen.getString(tile)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theSesTileOpensTheHouseholdsModuleForm() {
        // The household subject's SES tile opens a module form, not a core form.
        startTile(page.screen.getString(R.string.household_visit_events_for_household_lbl), R.string.household_visit_bt_ses_lbl);

        DialogFragment form = (DialogFragment) page.visitPanel().getChildFragmentManager().findFragmentByTag("FormFragment");
        assertNotNull(form);
        Toolbar bar = form.requireView().findViewById(org.zendazo.hds.forms.R.id.tbForm);
        // The title is printed in the failure message, to show what opened instead.
        assertTrue(bar.getTitle().toString(), bar.getTitle().toString().contains("Socio-economic status"));
    }

    @Test
    public void aRequiredFollowOnStillDueKeepsTheVisitOpen() {
        // The sample HEALTH form's follow-on made required, and Ana's health form saying she was ill.
        Form health = box(Form.class).query(Form_.formId.equal("HEALTH")).build().findFirst();
        // get(0) requires the sample HEALTH form to have at least one follow-on.
        health.followOns.get(0).required = true;
        box(Form.class).put(health);
        AddOnCollectedData ill = new AddOnCollectedData();
        ill.uuid = "health-1";
        ill.formId = "HEALTH";
        ill.status = "COMPLETED";
        // The follow-on is marked due on a completed form of this visit, household and member,
        // which is what the finish checks.
        ill.followOnsDue = "HEALTH_CARE";
        ill.visitCode = page.visit().code;
        ill.householdCode = "RG01-001-001";
        ill.memberCode = "RG01-001-001-001";
        box(AddOnCollectedData.class).put(ill);

        page.screen.findViewById(R.id.btVisitFinish).performClick();
        idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) refused.findViewById(android.R.id.message)).getText().toString();
        // The refusal names the due follow-on by the text "Care sought".
        assertTrue(text, text.contains("Care sought"));
        // A refused finish leaves the visit unfinished.
        assertFalse(page.visit().finished);
    }

    @Test
    public void aFormRequiredOnEveryVisitKeepsItOpenUntilFilledForTheResidentsSeen() {
        Form health = box(Form.class).query(Form_.formId.equal("HEALTH")).build().findFirst();
        health.requiredPerVisit = true;
        // maxAge 120 keeps every resident within the form's age range, so age does not exclude
        // anyone.
        health.maxAge = 120;
        box(Form.class).put(health);
        // Ana was seen in this visit; the other residents were not.
        CoreCollectedData update = new CoreCollectedData();
        // A member update linked to this visit's id counts as Ana having been seen.
        update.visitId = page.visit().id;
        update.formEntity = CoreFormEntity.MEMBER_UPDATE;
        update.formEntityCode = "RG01-001-001-001";
        box(CoreCollectedData.class).put(update);

        page.screen.findViewById(R.id.btVisitFinish).performClick();
        idle();
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Only Ana is listed as owing the form; Rita, not seen, is not.
        assertTrue(text, text.contains("Ana Banda (RG01-001-001-001): Member health"));
        assertFalse(text, text.contains("Rita"));
        assertFalse(page.visit().finished);
    }

    /** Picks the subject on the panel and taps the tile in its form list. */
    void startTile(String subject, int tile) {
        page.row(R.id.lvVisitPanel, R.id.txtSubjectName, subject).findViewById(R.id.layoutSubjectRow).performClick();
        idle();
        // The tile is found by its label text in the subject's form list.
        page.row(R.id.lvFormList, R.id.txtFormListName, page.screen.getString(tile)).performClick();
        idle();
    }

    /** Goes to the open form's review, answers the questions named by their codes, and saves it. */
    void answerAndSave(Map<String, String> answers) {
        // The open form is looked up by its "FormFragment" tag in the panel's child fragment
        // manager.
        DialogFragment form = (DialogFragment) page.visitPanel().getChildFragmentManager().findFragmentByTag("FormFragment");
        assertNotNull(form);
        Button next = form.requireView().findViewById(org.zendazo.hds.forms.R.id.btFormNext);
        String finish = form.getString(org.zendazo.hds.forms.R.string.form_finish);
        // Clicks Next until the button reads the finish text, which marks the review, for at most
        // 50 clicks, so a button that never changes cannot loop forever.
        for (int i = 0; i < 50 && !finish.contentEquals(next.getText()); i++) {
            next.performClick();
            idle();
        }
        // Answers are set only once the form is on its review; a question skipped by its rule is
        // not on screen and fails the lookup.
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            question(form.requireView(), answer.getKey()).setValue(answer.getValue());
        }
        ((Toolbar) form.requireView().findViewById(org.zendazo.hds.forms.R.id.tbForm)).getMenu()
                .performIdentifierAction(org.zendazo.hds.forms.R.id.menuFormSave, 0);
        idle();
        // A saved form is dismissed, so it is no longer added; a refused save leaves it added, as
        // VisitFormRulesTest's refusal check relies on.
        assertTrue("the form was not saved", !form.isAdded());
    }

    /** The question whose label carries the code's tag. */
    private static ColumnView question(View root, String code) {
        // The tag is the code upper-cased with a trailing space, so "dob" matches a label starting
        // "DOB "; Locale.ROOT keeps the upper-casing the same in every locale.
        ColumnView found = find(root, code.toUpperCase(Locale.ROOT) + " ");
        // Fails the test with the code named when no question on screen carries that tag.
        if (found == null) throw new AssertionError(code + " is not asked");
        return found;
    }

    private static ColumnView find(View view, String tag) {
        // Depth-first search that returns the first labelled ColumnView in child order, or null
        // when there is none.
        if (view instanceof ColumnView && labelled((ViewGroup) view, tag)) return (ColumnView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ColumnView found = find(group.getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Looks at text children and at nested groups, but not inside nested ColumnViews, so an inner
     * question's label is never taken for the outer one's.
     */
    private static boolean labelled(ViewGroup view, String tag) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(tag)) return true;
            if (child instanceof ViewGroup && !(child instanceof ColumnView) && labelled((ViewGroup) child, tag)) return true;
        }
        return false;
    }
}
