/*
 * Drives the collected-data screens under Robolectric against data downloaded from StandInServer.
 * Each test starts from the full download into the app's ObjectBoxDatabase, with app-url pointing
 * at the server and fw1 signed in through UserSession and Bootstrap with the DSS module selected.
 * Tests open CollectedDataActivity the way the home button does, then act on it by collecting
 * forms with AddOnFormUtil, clicking rows and pressing dialog buttons. They check the store, the
 * answer files and the rows, which rows() obtains by laying out the RecyclerListView. stop clears
 * the session and current user, so no test inherits a signed-in user.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;
import static org.zendazo.hds.explorer.main.hdsforms.FormOnScreen.of;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.fragment.showcollected.ShowAddOnCollectedDataFragment;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.io.ChosenForms;
import org.zendazo.hds.explorer.io.ServerDownload;
import org.zendazo.hds.explorer.main.hdsforms.AddOnFormUtil;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.main.sync.SyncActivity;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.User_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.widget.RecyclerListView;

import standin.server.StandInServer;

/**
 * A module form downloaded from the server stand-in, collected for a member the way the visit
 * panel starts it, then handled on the collected-data screen home opens: its follow-on offered
 * and collected, a record deleted with its files, and the rest sent and shown as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectedDataTest {

    /**
     * Holds the served copy, scratch folders and downloaded forms for one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private BoxStore store;
    private File data;
    private User user;
    /**
     * Set by the tests that collect module forms; answer reads the open form from its child
     * fragments, so it must be set first.
     */
    private ShowAddOnCollectedDataFragment list;

    @After
    public void stop() {
        // Guarded because download can fail before server is assigned.
        if (server != null) server.stop();
        UserSession.clear();
        Bootstrap.setCurrentUser(null);
    }

    @Before
    public void download() throws Exception {
        data = folder.newFolder("data");
        // The copy is served, so the files the upload writes under received/ can be checked in
        // data.
        server = StandInServer.startOnCopy(new File("stubs/server/data"), data);
        // The app's own store, so the screens read exactly what the download wrote.
        store = ObjectBoxDatabase.get();
        new ServerDownload(store, server.url(), "fw1", "fieldworker1", folder.newFolder(), new File(folder.getRoot(), "forms"))
                .run(DownloadPart.legsOf(Arrays.asList(DownloadPart.values())), ChosenForms.all());
        // The sync screen sends the upload to app-url, so this points it at this server.
        store.boxFor(ApplicationParam.class).put(new ApplicationParam("app-url", "string", server.url()));
        UserSession.start("fw1", "fieldworker1");
        user = store.boxFor(User.class).query(User_.username.equal("fw1", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        // The modules are chosen before fw1 becomes the current user.
        user.selectedModules = new HashSet<>(Collections.singleton("DSS"));
        Bootstrap.setCurrentUser(user);
    }

    @Test
    public void aModuleFormAndItsFollowOnAreCollectedListedDeletedAndSent() throws Exception {
        CollectedDataActivity screen = openFromHome();
        list = (ShowAddOnCollectedDataFragment) screen.getSupportFragmentManager().findFragmentById(R.id.collectedDataModules);
        // The modules list is empty before anything is collected.
        assertEquals(0, rows(list, R.id.lvAddOnCollectedData).size());

        // Ana was ill: the health form asks for its follow-on, which is put off for now.
        Member ana = one(Member.class, Member_.code.equal("RG01-001-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE));
        Visit visit = one(Visit.class, Visit_.code.equal("RG01-001-001-000-001", QueryBuilder.StringOrder.CASE_SENSITIVE));
        Household banda = one(Household.class, Household_.code.equal("RG01-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE));
        Form health = one(Form.class, Form_.formId.equal("HEALTH", QueryBuilder.StringOrder.CASE_SENSITIVE));
        // The list fragment hosts the form. The listener refreshes the list on save and turns any
        // error into a test failure.
        new AddOnFormUtil(list, screen, health, ana, visit, banda, user, new AddOnFormUtil.Listener() {
            @Override public void onObservationCollected(AddOnCollectedData record) { list.showCollectedData(); }
            @Override public void onObservationCancelled() { }
            @Override public void onObservationError(String error) { throw new AssertionError(error); }
        }).collect();
        idle();
        // Answering "Yes" on the health form leads to the follow-on dialog, whose negative button
        // is pressed next.
        answer("Yes");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        AddOnCollectedData parent = one(AddOnCollectedData.class, AddOnCollectedData_.formId.equal("HEALTH", QueryBuilder.StringOrder.CASE_SENSITIVE));
        assertEquals("COMPLETED", parent.status);
        // The put-off follow-on is recorded by form id on the parent.
        assertEquals("HEALTH_CARE", parent.followOnsDue);
        assertEquals(ana.code, parent.memberCode);
        List<View> rows = rows(list, R.id.lvAddOnCollectedData);
        // Row 0 is the parent; row 1 is the pending follow-on, labelled by its title.
        assertEquals(2, rows.size());
        assertEquals("Follow-on: Care sought", text(rows.get(1), R.id.txtItem1));

        // The pending follow-on row opens it under its parent.
        rows.get(1).performClick();
        idle();
        // The follow-on is saved under the parent, linked by parentUuid.
        answer("Clinic");
        AddOnCollectedData child = one(AddOnCollectedData.class, AddOnCollectedData_.formId.equal("HEALTH_CARE", QueryBuilder.StringOrder.CASE_SENSITIVE));
        assertEquals(parent.uuid, child.parentUuid);
        // Row 1 now shows the collected follow-on instead of the pending one.
        assertTrue(text(rows(list, R.id.lvAddOnCollectedData).get(1), R.id.txtItem2).contains("Care sought"));

        // The follow-on is deleted with its answers file; the pending row comes back.
        File childFile = new File(child.formFilename);
        assertTrue(childFile.isFile());
        // Selecting by checkbox, pressing delete, then confirming with the positive button.
        rows(list, R.id.lvAddOnCollectedData).get(1).findViewById(R.id.chkSelected).performClick();
        screen.findViewById(R.id.btShowCollectedDelete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(store.boxFor(AddOnCollectedData.class).get(child.id));
        assertFalse(childFile.exists());
        // With the child gone, the parent's pending follow-on row is shown again.
        assertEquals("Follow-on: Care sought", text(rows(list, R.id.lvAddOnCollectedData).get(1), R.id.txtItem1));

        // Sent from the sync screen, the health form is marked sent on the list.
        Robolectric.buildActivity(SyncActivity.class).setup().get().findViewById(R.id.btSyncUpload).performClick();
        // The test waits on the stored syncStatus rather than on the click, since the upload
        // finishes after it returns.
        waitFor(() -> "SYNCED".equals(store.boxFor(AddOnCollectedData.class).get(parent.id).syncStatus));
        // The server keeps each received observation as a properties file named by its uuid.
        assertTrue(new File(data, "received/observations/" + parent.uuid + ".properties").isFile());
        list.showCollectedData();
        // After a refresh, the parent in row 0 reads "Sent".
        assertEquals("Sent", text(rows(list, R.id.lvAddOnCollectedData).get(0), R.id.txtFinalized));
    }

    @Test
    public void aCoreFormSavedEarlierIsListedAndReopens() throws Exception {
        // Stored before the screen opens, so the first load lists it.
        store.boxFor(CoreCollectedData.class).put(savedVisitRecord());

        Fragment core = openFromHome().getSupportFragmentManager().findFragmentById(R.id.collectedDataCore);
        List<View> rows = rows(core, R.id.lvCoreCollectedData);
        assertEquals(1, rows.size());
        assertEquals("Not sent: opens to edit", text(rows.get(0), R.id.txtItem3));
        rows.get(0).performClick();
        idle();
        // Clicking a not-yet-sent core row opens its form in the core fragment's child fragments.
        assertNotNull(core.getChildFragmentManager().findFragmentByTag("FormFragment"));
    }

    @Test
    public void aLongPressDeletesACoreFormNotSentYetWithItsFileButNotASentOne() throws Exception {
        CoreCollectedData notSent = savedVisitRecord();
        CoreCollectedData sent = savedVisitRecord();
        sent.formFilename = null;
        sent.uploaded = true;
        // Created 60 s earlier, the sent record lists second, so the list runs newest first.
        sent.createdDate = new Date(notSent.createdDate.getTime() - 60_000);
        store.boxFor(CoreCollectedData.class).put(Arrays.asList(notSent, sent));
        Fragment core = openFromHome().getSupportFragmentManager().findFragmentById(R.id.collectedDataCore);

        // The sent one, listed second, stays: the server holds it, so nothing is asked.
        Dialog before = ShadowDialog.getLatestDialog();
        // A long press on the sent record shows no dialog: the latest dialog is unchanged.
        rows(core, R.id.lvCoreCollectedData).get(1).performLongClick();
        idle();
        assertEquals(before, ShadowDialog.getLatestDialog());

        rows(core, R.id.lvCoreCollectedData).get(0).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(store.boxFor(CoreCollectedData.class).get(notSent.id));
        // Deleting removes the answers file too, and one row remains.
        assertFalse(new File(notSent.formFilename).exists());
        assertEquals(1, rows(core, R.id.lvCoreCollectedData).size());
    }

    @Test
    public void aFormTheServerRefusedOpensAtTheQuestionItNamedOrSaysWhy() throws Exception {
        CoreCollectedData record = savedVisitRecord();
        record.uploadedWithError = true;
        record.uploadedErrorClass = "ANSWER";
        // A JSON array whose entries carry a class, the question columns and the text to show.
        record.uploadedErrorMessages = "[{\"class\":\"ANSWER\",\"columns\":[\"visitDate\"],\"text\":\"The visit date is after the round\"}]";
        store.boxFor(CoreCollectedData.class).put(record);
        Fragment core = openFromHome().getSupportFragmentManager().findFragmentById(R.id.collectedDataCore);
        rows(core, R.id.lvCoreCollectedData).get(0).performClick();
        idle();
        TextView problem = ((DialogFragment) core.getChildFragmentManager().findFragmentByTag("FormFragment"))
                .requireView().findViewById(R.id.txtFormError);
        assertEquals(View.VISIBLE, problem.getVisibility());
        // The form opens with the server's text shown above it.
        assertEquals("The visit date is after the round", problem.getText().toString());

        // A refusal naming no question of the form opens it with what the server said above it.
        record.uploadedErrorMessages = "[{\"class\":\"ANSWER\",\"columns\":[\"noSuchQuestion\"],\"text\":\"Duplicate visit\"}]";
        // Stored again and the screen reopened, so the new refusal is read.
        store.boxFor(CoreCollectedData.class).put(record);
        core = openFromHome().getSupportFragmentManager().findFragmentById(R.id.collectedDataCore);
        rows(core, R.id.lvCoreCollectedData).get(0).performClick();
        idle();
        problem = ((DialogFragment) core.getChildFragmentManager().findFragmentByTag("FormFragment"))
                .requireView().findViewById(R.id.txtFormError);
        assertEquals("Duplicate visit", problem.getText().toString());
    }

    @Test
    public void aHouseholdAndAMemberListOnlyTheCoreFormsAboutThem() {
        Visit visit = one(Visit.class, Visit_.code.equal("RG01-001-001-000-001", QueryBuilder.StringOrder.CASE_SENSITIVE));
        Member ana = one(Member.class, Member_.code.equal("RG01-001-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE));
        Household banda = one(Household.class, Household_.code.equal("RG01-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE));
        CoreCollectedData inVisit = new CoreCollectedData();
        inVisit.formEntity = CoreFormEntity.VISIT;
        inVisit.visitId = visit.id;
        inVisit.formEntityCode = visit.code;
        // A marriage recorded outside the visit names Ana only among its partners' codes.
        CoreCollectedData marriage = new CoreCollectedData();
        marriage.formEntity = CoreFormEntity.MARITAL_RELATIONSHIP;
        marriage.formEntityCode = "RG02-001-001-001";
        // Partner codes are joined with "; "; Ana appears only there, not in formEntityCode.
        marriage.formEntityCodes = "RG02-001-001-001; " + ana.code;
        store.boxFor(CoreCollectedData.class).put(Arrays.asList(inVisit, marriage));

        Intent household = new Intent(RuntimeEnvironment.getApplication(), HouseholdDetailsActivity.class)
                .putExtra(HouseholdDetailsActivity.EXTRA_HOUSEHOLD, banda.id);
        Fragment core = Robolectric.buildActivity(HouseholdDetailsActivity.class, household).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.householdCoreCollectedContainer);
        List<View> rows = rows(core, R.id.lvCoreCollectedData);
        // The household screen lists the visit form, tied by visitId, and not the marriage.
        assertEquals(1, rows.size());
        assertTrue(text(rows.get(0), R.id.txtItem1).endsWith(visit.code));

        Intent member = new Intent(RuntimeEnvironment.getApplication(), MemberDetailsActivity.class)
                .putExtra(MemberDetailsActivity.EXTRA_MEMBER, ana.id);
        core = Robolectric.buildActivity(MemberDetailsActivity.class, member).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.memberCoreCollectedContainer);
        rows = rows(core, R.id.lvCoreCollectedData);
        assertEquals(1, rows.size());
        // The member screen lists only the marriage, found through formEntityCodes, and not the
        // visit form of her household.
        assertTrue(text(rows.get(0), R.id.txtItem1).endsWith("RG02-001-001-001"));
    }

    @Test
    public void aModuleFormWithNoDefinitionOnTheTabletSaysSoAndOpensNothing() {
        CollectedDataActivity screen = openFromHome();
        list = (ShowAddOnCollectedDataFragment) screen.getSupportFragmentManager().findFragmentById(R.id.collectedDataModules);
        Form nutrition = new Form();
        // No definition file exists for this id on the tablet.
        nutrition.formId = "NUTRITION";
        nutrition.formName = "Nutrition";
        store.boxFor(Form.class).put(nutrition);
        List<String> errors = new ArrayList<>();

        new AddOnFormUtil(list, screen, nutrition,
                one(Member.class, Member_.code.equal("RG01-001-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE)),
                one(Visit.class, Visit_.code.equal("RG01-001-001-000-001", QueryBuilder.StringOrder.CASE_SENSITIVE)),
                null, user, new AddOnFormUtil.Listener() {
            @Override public void onObservationCollected(AddOnCollectedData record) { }
            @Override public void onObservationCancelled() { }
            @Override public void onObservationError(String error) { errors.add(error); }
        }).collect();
        idle();

        // The exact message is reported through the listener, and no form fragment opens.
        assertEquals(Collections.singletonList("The form NUTRITION has no published definition on this tablet."), errors);
        assertNull(list.getChildFragmentManager().findFragmentByTag("FormFragment"));
    }

    private CollectedDataActivity openFromHome() {
        // Opening home and clicking its button, then rebuilding the started intent, gives the
        // screen the same extras home sends.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btHomeCollected).performClick();
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(CollectedDataActivity.class, opened).setup().get();
    }

    /** Picks the option on the open form and saves it. */
    private void answer(String option) {
        // Fails at once if no form is open under the list fragment.
        DialogFragment form = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("FormFragment");
        assertNotNull(form);
        // One question a page: the member's code comes first, filled from the mapping.
        form.requireView().findViewById(R.id.btFormNext).performClick();
        idle();
        // Clicks each radio button whose label equals the option.
        for (RadioButton button : of(form.requireView(), RadioButton.class)) {
            if (option.equals(button.getText().toString())) button.performClick();
        }
        ((Toolbar) form.requireView().findViewById(R.id.tbForm)).getMenu().performIdentifierAction(R.id.menuFormSave, 0);
        // Saving through the toolbar menu, then idling so the listener and list refresh run.
        idle();
    }

    /** A visit form saved on this tablet earlier, not yet stored. */
    private CoreCollectedData savedVisitRecord() throws Exception {
        // Every call writes the same v-0001.xml in the instances folder, so two records can share
        // a file path.
        Visit visit = one(Visit.class, Visit_.code.equal("RG01-001-001-000-001", QueryBuilder.StringOrder.CASE_SENSITIVE));
        File answers = new File(Bootstrap.getInstancesPath(RuntimeEnvironment.getApplication()), "v-0001.xml");
        Files.write(answers.toPath(), ("<rawVisit><code>" + visit.code + "</code></rawVisit>").getBytes(StandardCharsets.UTF_8));
        CoreCollectedData record = new CoreCollectedData();
        record.formEntity = CoreFormEntity.VISIT;
        record.formEntityId = visit.id;
        record.visitId = visit.id;
        record.formEntityCode = visit.code;
        // The visit's collectedId goes on the record as well.
        record.collectedId = visit.collectedId;
        record.formFilename = answers.getPath();
        record.createdDate = new Date();
        return record;
    }

    private <T> T one(Class<T> type, io.objectbox.query.QueryCondition<T> condition) {
        // findFirst returns null when nothing matches.
        return store.boxFor(type).query(condition).build().findFirst();
    }

    /** The list's rows, laid out. */
    private static List<View> rows(Fragment fragment, int listId) {
        // Measured and laid out at 600×1200 so the list creates child views; only rows laid out in
        // that area are returned, and a hidden list yields none.
        idle();
        RecyclerListView view = fragment.requireView().findViewById(listId);
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 1200);
        List<View> rows = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < view.getChildCount(); i++) rows.add(view.getChildAt(i));
        return rows;
    }

    private static String text(View row, int id) {
        // The view under id must be a TextView, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
