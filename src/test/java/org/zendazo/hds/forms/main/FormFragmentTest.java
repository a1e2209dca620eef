/*
 * Drives FormFragment under Robolectric the way the form utilities host it. A FragmentActivity
 * holds the fragment, a Recorder listener logs each callback by name, and the helpers press
 * buttons, run toolbar actions and read the visible fields of the current page. Each test builds
 * the same household-visit form from an in-memory spreadsheet and opens it with preloads, then
 * checks paging and validation, the app's veto, the leave question, drafts, and the on-screen time
 * written into the XML. The last test saves with no screen through SilentFormSave. Every UI step
 * idles the main looper so that posted work runs before the next assertion.
 */
package org.zendazo.hds.forms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mz.betainteractive.io.readers.FileIO;
import mz.betainteractive.utilities.DateUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.listeners.FormCollectionListener;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.RepeatObject;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.model.parsers.ExcelFormParser;
import org.zendazo.hds.forms.model.parsers.SampleForms;
import org.zendazo.hds.forms.model.parsers.XmlDataReader;

/** The form screen hosted the way the form utilities host it, and the headless save. */
@RunWith(RobolectricTestRunner.class)
public class FormFragmentTest {

    /**
     * Saved XML files land in this folder, so a test can count its entries to show that nothing
     * was written.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Recorder listener = new Recorder();
    private FragmentActivity activity;
    private FormFragment fragment;
    private HForm form;

    @Before
    public void openHost() throws Exception {
        // setup() takes the activity through to resumed, so its FragmentManager can show the
        // fragment.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The form has id, end and collector meta fields; a house group with a name and a required
        // room count that must be above 0; a water question asked only when there is more than one
        // room; and a member repeat run once per room.
        form = new ExcelFormParser(new ByteArrayInputStream(SampleForms.xlsx(
                new String[][]{SampleForms.SETTINGS_HEADERS, {"household_visit", "Household visit", "1"}},
                new String[][]{{"type", "name", "label", "group", "options", "display_condition", "required",
                        "repeat_count", "validation", "validation_message"},
                        {"instance_id", "id", "Id", "meta"},
                        {"end_timestamp", "end", "End", "meta"},
                        {"collected_by", "collected_by", "Collector", "meta"},
                        {"string", "headName", "Head name", "house"},
                        {"integer", "rooms", "Rooms", "house", "", "", "true", "", "${rooms} > 0", "At least one room"},
                        {"select", "water", "Water source of ${headName}", "", "water_list", "${rooms} > 1"},
                        {"start_repeat", "members", "Members", "", "", "", "", "${rooms}"},
                        {"string", "memberName", "Name"},
                        {"end_repeat", "members"}},
                new String[][]{SampleForms.OPTIONS_HEADERS, {"water_list", "1", "Tap"}, {"water_list", "2", "Well"}})))
                .getForm();
    }

    @Test
    public void aFormIsFilledCheckedFinishedAndWritten() {
        // The preloaded headName fills the first field.
        open(null, preloads("headName", "Ana"), false);
        assertEquals("Ana", edits().get(0).getText().toString());
        // rooms is empty, so "${rooms} > 1" can't be evaluated yet: the water question waits
        click(R.id.btFormNext);
        // Next is refused because rooms is required and still empty.
        assertEquals("An answer is required", this.<TextView>view(R.id.txtFormError).getText().toString());

        edits().get(1).setText("0");
        click(R.id.btFormNext);
        // 0 satisfies required but fails "${rooms} > 0", so the form's own validation message is
        // shown.
        assertEquals("At least one room", this.<TextView>view(R.id.txtFormError).getText().toString());
        // Page errors have not reached the listener.
        assertTrue(listener.calls.isEmpty());

        // With 2 rooms the water question applies, and the repeat will run twice.
        edits().get(1).setText("2");
        click(R.id.btFormNext);
        List<RadioButton> options = all(RadioButton.class);
        // The headName answer is substituted into the water label.
        assertEquals("WATER Water source of Ana", all(TextView.class).get(0).getText().toString());
        // The second option is Well, whose code is 2.
        options.get(1).performClick();
        click(R.id.btFormNext);
        // One page follows for each repeat pass: Rui, then Eva.
        edits().get(0).setText("Rui");
        click(R.id.btFormNext);
        edits().get(0).setText("Eva");
        click(R.id.btFormNext);
        // the review: every page at once, Next finishes
        assertEquals(4, edits().size());
        assertEquals("Finish", this.<Button>view(R.id.btFormNext).getText().toString());
        // Advancing the paused main looper by 42 seconds is what later makes the on-screen time
        // read 42.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
        click(R.id.btFormNext);

        // Finish validates first, then lets onBeforeFormFinished change answers, then writes and
        // reports finished; the fragment has removed itself.
        assertEquals(List.of("validate", "before", "finished"), listener.calls);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FormFragment"));
        Map<String, Object> saved = XmlDataReader.getXmlMappedData(listener.result.getFilename(), form);
        // The saved name is the one the listener set after validation, not the Ana that was on
        // screen.
        assertEquals("Ana Maria", saved.get("headName"));
        assertEquals("2", saved.get("rooms"));
        assertEquals("2", saved.get("water"));
        assertEquals("fw1", saved.get("collected_by"));
        // The id meta field holds the result's form UUID.
        assertEquals(listener.result.getFormUuid(), saved.get("id"));
        assertEquals("Eva", ((RepeatObject) saved.get("members")).get(1, "memberName"));
        // OnScreenTime reads the seconds stored in the file: the 42 from the idle above.
        assertEquals(Long.valueOf(42), OnScreenTime.read(new FileIO(listener.result.getFilename()).readFile()));
    }

    @Test
    public void theAppsVerdictKeepsTheFormOpenAtTheQuestion() {
        // A non-null verdict makes onFormValidate return an error on headName.
        listener.verdict = "Ana is registered already";
        open(null, preloads("headName", "Ana", "rooms", "1"), false);
        // Save from the menu validates at once. The verdict stops it there, so the screen and its
        // answers stay and nothing is written.
        menu(R.id.menuFormSave);

        assertEquals(List.of("validate"), listener.calls);
        assertEquals("Ana is registered already", this.<TextView>view(R.id.txtFormError).getText().toString());
        assertEquals("Ana", edits().get(0).getText().toString());
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void leavingWithChangesAsksFirst() {
        open(null, new PreloadMap(), false);
        edits().get(0).setText("Ana");
        // Backing out of the dialog with an unsaved change asks first, and the listener hears
        // nothing until that is answered.
        fragment.requireDialog().onBackPressed();
        idle();
        assertTrue(listener.calls.isEmpty());
        // the question must be answered: going back leaves it up
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back on the question dialog leaves it showing.
        question.onBackPressed();
        assertTrue(question.isShowing());

        // The positive button confirms leaving, which is reported as cancelled.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("cancelled"), listener.calls);
    }

    @Test
    public void aDraftReopensForReviewWithItsAnswersAndTime() {
        open(null, preloads("headName", "Ana"), false);
        edits().get(1).setText("1");
        // Five seconds pass on screen before the draft is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A draft save calls only onFormSavedAsDraft, and its file is reopened below.
        menu(R.id.menuFormDraft);
        assertEquals(List.of("draft"), listener.calls);
        String draft = listener.result.getFilename();

        // With editMode true, the draft opens straight into the locked review.
        open(draft, preloads("headName", ""), true);
        // the review, locked, with Edit in place of the footer
        assertEquals(3, edits().size());
        assertFalse(edits().get(1).isEnabled());
        assertEquals(View.GONE, view(R.id.frmFormActions).getVisibility());
        // Edit unlocks the fields, and the saved rooms answer 1 is still there.
        menu(R.id.menuFormEdit);
        assertEquals("1", edits().get(1).getText().toString());
        assertTrue(edits().get(1).isEnabled());
        menu(R.id.menuFormSave);
        // Saving a reopened draft writes back to the same file rather than a new one.
        assertEquals(draft, listener.result.getFilename());
        // The time is still 5, because the looper was only idled, never advanced, while the draft
        // was reopened.
        assertEquals(Long.valueOf(5), OnScreenTime.read(new FileIO(draft).readFile()));
    }

    @Test
    public void aSilentSaveIsStagedForTheRecordSave() {
        // Fills the form from the preloads with no screen, lets the callback change headName, and
        // writes the XML.
        SilentFormSave.Result saved = SilentFormSave.save(form, DateUtil.SupportedCalendar.GREGORIAN,
                folder.getRoot().getPath(), "fw1", "dev1", preloads("headName", "Ana", "rooms", "2"),
                values -> values.get("headName").setValue("Ana B"), true);

        // The id meta field is given a value even without a screen.
        assertNotNull(saved.values.get("id").getValue());
        // Only the copy named with .saving added exists; the final file name does not exist yet.
        assertFalse(new File(saved.xml.getFilename()).exists());
        String staged = saved.xml.getFilename() + ".saving";
        Map<String, Object> read = XmlDataReader.getXmlMappedData(staged, form);
        assertEquals("Ana B", read.get("headName"));
        // rooms of 2 gives the repeat two entries, even though none were answered.
        assertEquals(2, ((RepeatObject) read.get("members")).count());
        // With no time on screen, the stored time is 0.
        assertEquals(Long.valueOf(0), OnScreenTime.read(new FileIO(staged).readFile()));
    }

    /**
     * Clears the call log, then builds the fragment with file null for a new form or a path for a
     * draft. It enables drafts, starts collecting and idles so the first page is laid out.
     */
    private void open(String file, PreloadMap preloads, boolean editMode) {
        listener.calls.clear();
        fragment = FormFragment.newInstance(form, file, preloads, editMode, listener, activity.getSupportFragmentManager(),
                folder.getRoot().getPath(), "fw1", "dev1", DateUtil.SupportedCalendar.GREGORIAN);
        fragment.setDraftSavingEnabled(true);
        fragment.startCollecting();
        idle();
    }

    /**
     * Arguments come in pairs of name and value; an odd count would read past the end of the
     * array.
     */
    private static PreloadMap preloads(String... namesAndValues) {
        PreloadMap preloads = new PreloadMap();
        for (int i = 0; i < namesAndValues.length; i += 2) preloads.put(namesAndValues[i], namesAndValues[i + 1]);
        return preloads;
    }

    /**
     * Runs the work posted to the paused main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The lookup is inside the fragment's view, so it only works while the fragment still has one.
     */
    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Runs a toolbar menu item by id as if it were tapped, then idles.
     */
    private void menu(int id) {
        this.<Toolbar>view(R.id.tbForm).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private List<EditText> edits() {
        return all(EditText.class);
    }

    /** The views of that class on the page, in order. */
    private <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view(R.id.svFormPage), type, found);
        return found;
    }

    /**
     * Walks depth first so that views come in layout order. Hidden views, and everything under a
     * hidden group, are skipped.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The app's side: records the calls and, like the form utilities, changes an answer before saving. */
    private static final class Recorder implements FormCollectionListener {
        /**
         * Callback names in the order they happened; the tests compare the whole list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * When null, validation passes; any text becomes an error on headName.
         */
        String verdict;
        /**
         * The last result given to finished or draft, read for its filename and UUID.
         */
        XmlFormResult result;

        @Override
        public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
            calls.add("validate");
            return verdict == null ? ValidationResult.noErrors() : new ValidationResult(values.get("headName"), verdict);
        }

        @Override
        public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
            calls.add("before");
            // This change comes after validation and still ends up in the written file as Ana
            // Maria.
            values.get("headName").setValue("Ana Maria");
        }

        @Override
        public void onFormFinished(HForm form, CollectedDataMap values, XmlFormResult result) {
            calls.add("finished");
            this.result = result;
        }

        @Override
        public void onFormSavedAsDraft(HForm form, CollectedDataMap values, XmlFormResult result) {
            calls.add("draft");
            this.result = result;
        }

        @Override
        public void onFormCancelled() {
            calls.add("cancelled");
        }

        @Override
        public String onFormCallMethod(String methodName, String[] args) {
            return null;
        }
    }
}
