/*
 * Tests the household correction form util, from creating the record to deleting it again. Three
 * tests call setUp() themselves to seed the tablet directly. They fill the form silently from the
 * util's preloads and call its validate, before-finish and finish callbacks in sequence. The
 * visit-panel test instead starts a StandInServer on a copy of the stub data and walks from the
 * launcher using ScreenTestSupport and FormOnScreen. The created list gathers the entities the
 * listener reports, so each test can check whether and when a record was created.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.answerDialog;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeFromLauncher;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.householdFromHome;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.openTheRoundVisit;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.row;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.startForm;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.CoreFormExtension;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdCorrection;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.forms.main.FormFragment;
import org.zendazo.hds.forms.main.SilentFormSave;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.parsers.ExcelFormParser;
import org.zendazo.hds.forms.model.parsers.XmlDataReader;
import org.zendazo.hds.forms.model.parsers.SampleForms;

import standin.server.StandInServer;

/**
 * The household correction opened through the base of the core forms, filled and saved; from the
 * launcher, saved on the visit panel and deleted again before upload.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseholdCorrectionFormUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Entities passed to onNewEntityCreated; the extension test relies on it staying empty until
     * the extension form closes.
     */
    private final List<HouseholdCorrection> created = new ArrayList<>();
    private Household household;
    private Visit visit;
    private Fragment fragment;

    /** The tablet seeded directly; the walk from the launcher starts on an empty one instead. */
    private void setUp() throws Exception {
        // The plainest core form carrying the columns the correction reads and writes.
        String[][] columns = {SampleForms.COLUMNS_HEADERS, {"instance_id", "id", "Id", "", "meta"},
                {"string", "visitCode", "Visit"}, {"string", "householdCode", "Household"},
                {"string", "collectedHouseholdId", "Household id"}, {"string", "householdName", "Name"},
                {"string", "householdType", "Type"}, {"string", "institutionType", "Institution"},
                {"string", "institutionTypeOther", "Other institution"}, {"string", "residence", "Residence"},
                {"string", "cbhi", "CBHI"}, {"string", "correctionReason", "Reason"},
                {"string", "correctionReasonOther", "Other reason"}};
        // The spreadsheet is written into the application's files directory and referenced by the
        // definition below.
        File xlsx = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rawHouseholdCorrection-v1.xlsx");
        // Settings give form id "rawHouseholdCorrection", label "Household correction" and version
        // "1"; the options sheet has headers only.
        Files.write(xlsx.toPath(), SampleForms.xlsx(new String[][]{SampleForms.SETTINGS_HEADERS,
                {"rawHouseholdCorrection", "Household correction", "1"}}, columns,
                new String[][]{SampleForms.OPTIONS_HEADERS}));
        // Stored active and published with version "1"; the saved row's formVersion is later
        // expected to be "1".
        AddOnFormDefinition definition = new AddOnFormDefinition();
        definition.formId = "rawHouseholdCorrection";
        definition.formVersion = "1";
        definition.status = "PUBLISHED";
        definition.active = true;
        definition.filePath = xlsx.getPath();
        ObjectBoxDatabase.get().boxFor(AddOnFormDefinition.class).put(definition);

        // Set directly rather than through a sign-in; the row's collectedBy is expected to be this
        // "fw1".
        User user = new User();
        user.username = "fw1";
        Bootstrap.setCurrentUser(user);

        // "Banda" is the name the correction changes; the refusal test resubmits it unchanged.
        household = new Household();
        household.code = "RG01-001";
        household.name = "Banda";
        household.collectedId = "hh-1";
        ObjectBoxDatabase.get().boxFor(Household.class).put(household);
        visit = new Visit();
        visit.code = "RG01-001-V1";
        visit.householdCode = household.code;
        ObjectBoxDatabase.get().boxFor(Visit.class).put(visit);

        // A bare activity is enough to host the fragment whose child manager receives the
        // FormFragment in the extension test.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Fragment();
        // commitNow attaches the fragment before open() passes it to the util.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
    }

    @After
    public void signOut() {
        // Clears the user set by setUp so the next test starts signed out.
        Bootstrap.setCurrentUser(null);
    }

    /**
     * Opens the util in CREATE mode on the seeded visit and household, with a listener that only
     * records created entities.
     */
    private HouseholdCorrectionFormUtil open() {
        return HouseholdCorrectionFormUtil.newInstance(FormUtil.Mode.CREATE, fragment,
                RuntimeEnvironment.getApplication(), visit, household, null,
                new FormUtilListener<HouseholdCorrection>() {
                    @Override
                    public void onNewEntityCreated(HouseholdCorrection entity, Map<String, Object> data) {
                        // Recorded so tests can count entities and read their ids.
                        created.add(entity);
                    }

                    @Override
                    public void onEntityEdited(HouseholdCorrection entity, Map<String, Object> data) {
                    }

                    @Override
                    public void onFormCancelled() {
                    }
                });
    }

    /** Fills the form from the util's preloads, with the adjustment a collector would make. */
    private SilentFormSave.Result fill(HouseholdCorrectionFormUtil util, String name) {
        // Must run before the save, which reads util.preloadedMap for every value except the
        // overridden householdName.
        util.preloadValues();
        return SilentFormSave.save(util.form, Bootstrap.getSupportedCalendar(),
                Bootstrap.getInstancesPath(RuntimeEnvironment.getApplication()), "fw1", "dev",
                util.preloadedMap, values -> values.get("householdName").setValue(name), false);
    }

    @Test
    public void aSavedCorrectionRenamesTheHouseholdAndLeavesARowReadyToUpload() throws Exception {
        // Called here, not as @Before, because the launcher test needs an empty tablet.
        setUp();
        HouseholdCorrectionFormUtil util = open();
        SilentFormSave.Result filled = fill(util, "Banda Phiri");
        // The household code comes from the preloads, not from the override.
        assertEquals("RG01-001", filled.values.get("householdCode").getValue());

        // Validation must report no errors before the two finish callbacks run in the order shown.
        assertTrue(!util.onFormValidate(util.form, filled.values).hasErrors());
        util.onBeforeFormFinished(util.form, filled.values);
        util.onFormFinished(util.form, filled.values, filled.xml);

        // The household stored in the database now has the corrected name.
        assertEquals("Banda Phiri", ObjectBoxDatabase.get().boxFor(Household.class).get(household.id).name);
        assertEquals(1, created.size());
        // Only one row is expected here, so the first is taken.
        CoreCollectedData row = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).getAll().get(0);
        assertEquals(CoreFormEntity.HOUSEHOLD_CORRECTION, row.formEntity);
        assertEquals("1", row.formVersion);
        assertEquals("fw1", row.collectedBy);
        // No pending form file is left on the row, and CoreRecordSave judges it ready to upload.
        assertNull(row.pendingFormFile);
        assertTrue(CoreRecordSave.readyToUpload(ObjectBoxDatabase.get().boxFor(CoreCollectedData.class), row));
        // The util keeps the form's saved state for the new entity under SAVED_STATE_KEY.
        assertNotNull(util.getEntityState(CoreFormEntity.HOUSEHOLD_CORRECTION, created.get(0).id,
                HouseholdCorrectionFormUtil.SAVED_STATE_KEY));
    }

    @Test
    public void aCorrectionSavedOnTheVisitPanelAndDeletedBeforeUploadPutsTheHouseholdBack() throws Exception {
        // The server runs on a copy of the stub data placed in the temporary folder.
        StandInServer server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        try {
            // Walks from the launcher, pointed at the server's URL, to the household RG01-001-001.
            // It opens that round's visit and starts the correction from the household events
            // list.
            HouseholdDetailsActivity screen = householdFromHome(homeFromLauncher(server.url()), "RG01-001-001");
            openTheRoundVisit(screen);
            startForm(screen, screen.getString(R.string.household_visit_events_for_household_lbl), "Household correction");
            // The visit panel fragment is the one whose child manager holds the form that
            // FormOnScreen looks for.
            Fragment panel = screen.getSupportFragmentManager().findFragmentById(R.id.householdVisitContainer);
            // review turns pages until the button reads Finish, so every question is on screen
            // before answering.
            DialogFragment form = FormOnScreen.review(panel);
            FormOnScreen.answer(form, "Household name", "Banda Phiri");
            FormOnScreen.answer(form, "Correction reason", "1");
            FormOnScreen.save(form);
            // Saving from the menu renamed the household and stored exactly one correction.
            Household banda = Queries.getHouseholdByCode(ObjectBoxDatabase.get().boxFor(Household.class), "RG01-001-001");
            assertEquals("Banda Phiri", banda.name);
            assertEquals(1, ObjectBoxDatabase.get().boxFor(HouseholdCorrection.class).count());

            // A long press on the saved correction, not sent yet, deletes it once confirmed.
            row(screen, R.id.lvVisitPanel, R.id.txtCollectedName, "Household correction").performLongClick();
            // Lets the long press open its confirmation before the positive button is pressed.
            idle();
            answerDialog(DialogInterface.BUTTON_POSITIVE);

            // After the delete, the household has its old name again, and both the correction and
            // its collected-data rows are gone.
            assertEquals("Banda", ObjectBoxDatabase.get().boxFor(Household.class).get(banda.id).name);
            assertEquals(0, ObjectBoxDatabase.get().boxFor(HouseholdCorrection.class).count());
            // Rows are counted by form entity code, so only correction rows are counted.
            assertEquals(0, ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).query(CoreCollectedData_.formEntity
                    .equal(CoreFormEntity.HOUSEHOLD_CORRECTION.code)).build().count());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void theSiteExtensionOpensAfterTheSaveWithTheMappedAnswersAndIsRecordedOnTheRow() throws Exception {
        setUp();
        // An extension form with a single hhName column, mapped from the correction's
        // householdName.
        File xlsx = new File(RuntimeEnvironment.getApplication().getFilesDir(), "household_ext.xlsx");
        Files.write(xlsx.toPath(), SampleForms.xlsx(new String[][]{SampleForms.SETTINGS_HEADERS,
                {"household_ext", "Household extension", "1"}}, new String[][]{SampleForms.COLUMNS_HEADERS,
                {"instance_id", "id", "Id", "", "meta"}, {"string", "hhName", "Name"}},
                new String[][]{SampleForms.OPTIONS_HEADERS}));
        CoreFormExtension extension = new CoreFormExtension();
        extension.formEntity = CoreFormEntity.HOUSEHOLD_CORRECTION;
        extension.extFormId = "household_ext";
        extension.extFormFilePath = xlsx.getPath();
        extension.enabled = true;
        extension.columnsMapping.put("hhName", "householdName");
        ObjectBoxDatabase.get().boxFor(CoreFormExtension.class).put(extension);

        HouseholdCorrectionFormUtil util = open();
        SilentFormSave.Result filled = fill(util, "Banda Phiri");
        // Finishing the correction opens the extension form instead of reporting the entity, so
        // created is still empty.
        util.onFormFinished(util.form, filled.values, filled.xml);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(created.isEmpty());

        FormFragment extensionForm = (FormFragment) fragment.getChildFragmentManager().findFragmentByTag("FormFragment");
        // Presses Next at most three times and stops as soon as the extension form is removed.
        for (int page = 0; page < 3 && extensionForm.isAdded(); page++) {
            extensionForm.requireView().findViewById(R.id.btFormNext).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Once the extension closes, the correction is reported and the row is marked as having
        // its extension collected.
        assertEquals(1, created.size());
        CoreCollectedData row = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).getAll().get(0);
        assertTrue(row.extensionCollected);
        HForm extensionDefinition = new ExcelFormParser(Files.newInputStream(xlsx.toPath())).getForm();
        // The extension's saved XML, read back with its own definition, holds the householdName
        // answer under hhName.
        assertEquals("Banda Phiri", XmlDataReader.getXmlMappedData(row.extensionCollectedFilepath, extensionDefinition)
                .get("hhName"));
    }

    @Test
    public void aCorrectionThatChangesNothingIsRefused() throws Exception {
        setUp();
        HouseholdCorrectionFormUtil util = open();
        // Resubmitting the stored name "Banda" leaves the household unchanged, and validation
        // reports errors.
        SilentFormSave.Result filled = fill(util, "Banda");

        assertTrue(util.onFormValidate(util.form, filled.values).hasErrors());
    }
}
