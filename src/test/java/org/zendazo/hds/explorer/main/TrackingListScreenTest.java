/*
 * Loads settings, areas, households, individuals and follow-up lists from a StandInServer straight
 * into ObjectBox through ServerDownload. It then walks from HomeActivity to TrackingListActivity
 * to TrackingListDetailsActivity, and from there to a household, checking the texts each screen
 * shows. The current user is read back from the store, given the DSS and MCH modules and set on
 * Bootstrap; @After resets it. One completed WATER record tied to a list row by followUpEntry
 * makes one sub-list done and the other not, which is what the percentages check.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.ChosenForms;
import org.zendazo.hds.explorer.io.ServerDownload;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.User_;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.widget.RecyclerListView;

import standin.server.StandInServer;

/**
 * The follow-up lists home opens, on the server stand-in's sample list (a mother asked the
 * POSTNATAL form, her household the WATER form): the list's progress, a sub-list opened to its
 * subject, and the household opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingListScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void opensAListShowsItsProgressAndOpensAHouseholdSubject() throws Exception {
        // Each run gets its own copy of the server data in the temporary folder.
        server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        BoxStore store = ObjectBoxDatabase.get();
        // The download is run directly instead of through SyncActivity, so the store is filled
        // before any screen is built; ChosenForms.all() takes every form.
        new ServerDownload(store, server.url(), "fw1", "fieldworker1", folder.newFolder(), new File(folder.getRoot(), "forms"))
                .run(DownloadPart.legsOf(Arrays.asList(DownloadPart.SETTINGS, DownloadPart.AREAS, DownloadPart.HOUSEHOLDS,
                        DownloadPart.INDIVIDUALS, DownloadPart.FOLLOW_UP_LISTS)), ChosenForms.all());
        // The user comes from the download. The query matches the username case-sensitively, and
        // findFirst gives null if it is absent.
        User user = store.boxFor(User.class).query(User_.username.equal("fw1", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        user.selectedModules = new HashSet<>(Arrays.asList("DSS", "MCH"));
        Bootstrap.setCurrentUser(user);
        // The household's WATER form was collected for this list's row; the mother's is still due.
        AddOnCollectedData water = new AddOnCollectedData();
        water.formId = "WATER";
        water.status = "COMPLETED";
        // The pipe-separated followUpEntry has to match the list row's own key for this record to
        // count as done on that row.
        water.followUpEntry = "TL1|2|HOUSEHOLD|RG01-001-001|";
        store.boxFor(AddOnCollectedData.class).put(water);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btHomeTrackingLists).performClick();
        TrackingListActivity lists = Robolectric.buildActivity(TrackingListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerListView listRows = lists.findViewById(R.id.lvTrackingLists);
        View newborns = ScreenTestSupport.row(listRows, 0);
        // Worked example for the summary: one sub-list is at 0% and the other at 100%, so (0 +
        // 100) / 2 gives 50%, and each sub-list holds one subject, giving 2 subjects.
        assertEquals("Newborns", text(newborns, R.id.txtTrackingListName));
        // Each sub-list scores its share of forms (0% and 100%), and the list averages them.
        assertEquals("2 subjects, 50% done", text(newborns, R.id.txtTrackingListSummary));
        // The click only records the Intent for the details screen, which is then built from it so
        // its extras arrive.
        newborns.performClick();

        TrackingListDetailsActivity details = Robolectric.buildActivity(TrackingListDetailsActivity.class,
                shadowOf(lists).getNextStartedActivity()).setup().get();
        RecyclerListView rows = details.findViewById(R.id.lvTrackingListDetails);
        // At first there is one row per sub-list; clicking the second appends its single subject
        // below it, so the count becomes 3.
        assertEquals(2, rows.getAdapter().getItemCount());
        View households = ScreenTestSupport.row(rows, 1);
        assertEquals("Households of newborns", text(households, R.id.uiSectionLabel));
        // Its only subject has the completed WATER record, so it is 1 of 1, which is 100%.
        assertEquals("1 subject, 100% done", text(households, R.id.txtTrackSubListExtras));
        households.performClick();

        assertEquals(3, rows.getAdapter().getItemCount());
        View banda = ScreenTestSupport.row(rows, 2);
        assertEquals("Banda", text(banda, R.id.txtMemberItemName));
        // The second line joins the subject's code and a name with a U+00B7 middle dot.
        assertEquals("RG01-001-001 \u00b7 Ana Banda", text(banda, R.id.txtMemberItemCode));
        banda.performClick();

        // The household screen is started for a result, and getNextStartedActivityForResult
        // returns its Intent together with the request code it was started with.
        ShadowActivity.IntentForResult opened = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(RequestCodes.HOUSEHOLD_DETAILS_FROM_TRACKING_LIST_DETAILS, opened.requestCode);
        Intent intent = opened.intent;
        assertEquals(HouseholdDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Household household = store.boxFor(Household.class)
                .query(Household_.code.equal("RG01-001-001", QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        // The household is passed by its ObjectBox id in the long extra "household"; the default
        // of -1 makes a missing extra fail the check.
        assertEquals(household.id, intent.getLongExtra("household", -1));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
