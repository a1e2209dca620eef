/*
 * Checks the members screen, a member's details page and the open pregnancies screen under
 * Robolectric. The screens are built from home's buttons or from an intent, over sample data
 * downloaded into ObjectBox. Setup reuses homeOnSampleData from the locations tests and adds
 * INDIVIDUALS to the parts, so that members and pregnancies exist; stop() stops the server and
 * clears the current user. assertOpenedBanda confirms that both the details page and the pregnancy
 * row lead to household RG01-001-001.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.LocationsScreenTest.assertOpenedBanda;
import static org.zendazo.hds.explorer.main.LocationsScreenTest.homeOnSampleData;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.open;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.row;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.RecyclerListView;

import standin.server.StandInServer;

/**
 * The members search and the open pregnancies, opened from home on the server stand-in's sample
 * members and pregnancies.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersScreenTest {

    /**
     * A fresh folder per test keeps each test's server data and downloads apart.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    /**
     * Built once per test; each test opens its own screen from it.
     */
    private HomeActivity home;

    @Before
    public void signInWithTheSampleData() throws Exception {
        server = StandInServer.startOnCopy(new File("stubs/server/data"), folder.newFolder("data"));
        // INDIVIDUALS is downloaded in addition to the locations tests' parts, since every test
        // here reads members.
        home = homeOnSampleData(server, folder,
                DownloadPart.SETTINGS, DownloadPart.AREAS, DownloadPart.HOUSEHOLDS, DownloadPart.INDIVIDUALS);
    }

    @After
    public void stop() {
        server.stop();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void filtersTheMembersOfTheAreaAndShowsTheEmptyStateWhenNoneMatch() throws Exception {
        MembersActivity screen = open(home, R.id.btHomeMembers, MembersActivity.class);
        RecyclerListView list = screen.findViewById(R.id.lvMembers);
        TextView summary = screen.findViewById(R.id.txtMemSummary);
        // count gives -1 until an adapter exists, so the wait keeps polling instead of matching
        // early; the area has 4 members before any chip is set.
        waitFor(() -> count(list) == 4);

        // The Female chip leaves the 2 women of the 4, listed Ana before Rita.
        screen.findViewById(R.id.chipMemFemale).performClick();
        // Residents are shown unless the worker asks otherwise.
        waitFor(() -> "2 members · Female, Resident".equals(summary.getText().toString()));
        assertEquals("Ana Banda", ((TextView) row(list, 0).findViewById(R.id.memberItemName)).getText().toString());
        assertEquals("Rita Banda", ((TextView) row(list, 1).findViewById(R.id.memberItemName)).getText().toString());
        // A member opens her details page.
        row(list, 1).performClick();
        // Only the started intent is checked here; the next test builds the page from it.
        assertEquals(MemberDetailsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // No woman of the sample is 50 or older.
        screen.findViewById(R.id.chipMemAgeOlder).performClick();
        // With Female and the older-age chip both on, no row remains, so the list hides and the
        // empty state shows the no-match title.
        waitFor(() -> count(list) == 0);
        assertEquals(View.GONE, list.getVisibility());
        View empty = screen.findViewById(R.id.empty_state);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(screen.getString(R.string.members_no_match_title),
                ((TextView) empty.findViewById(R.id.empty_state_title)).getText().toString());
    }

    @Test
    public void aMemberOpensHerDetailsPageAndFromItHerHousehold() throws Exception {
        MembersActivity screen = open(home, R.id.btHomeMembers, MembersActivity.class);
        RecyclerListView list = screen.findViewById(R.id.lvMembers);
        waitFor(() -> count(list) == 4);
        screen.findViewById(R.id.chipMemFemale).performClick();
        // Waiting on the count of 2 makes sure the Female filter has applied before row 1, Rita,
        // is tapped.
        waitFor(() -> count(list) == 2);
        row(list, 1).performClick();
        MemberDetailsActivity page = Robolectric.buildActivity(MemberDetailsActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();

        assertEquals("Rita Banda", line(page, R.id.txtMemberDetailsName));
        // The member code is the household code RG01-001-001 followed by a member number.
        assertEquals("RG01-001-001-003", line(page, R.id.txtMemberDetailsCode));
        assertEquals("Son or daughter of the head", line(page, R.id.txtMemberDetailsRelation));
        assertEquals("Resident", line(page, R.id.txtMemberDetailsStatus));
        // Only the mother's code is downloaded; her name comes from the members on the tablet.
        assertEquals("Mother: Ana Banda (RG01-001-001-001)", line(page, R.id.txtMemberDetailsMother));
        assertEquals("Household: Banda (RG01-001-001)", line(page, R.id.txtMemberDetailsHousehold));
        // Tapping the household line starts the household's details, which assertOpenedBanda
        // checks on the page.
        page.findViewById(R.id.txtMemberDetailsHousehold).performClick();
        assertOpenedBanda(page);
    }

    @Test
    public void aMemberWithoutAResidenceEndTypeShowsNoStatus() {
        // This member is stored directly, with only a code, a name and a household code, and
        // without a download.
        Member member = new Member();
        member.code = "RG01-001-001-009";
        member.name = "Lina Banda";
        member.householdCode = "RG01-001-001";
        // put returns the id ObjectBox assigns, which the page reads from the "member" extra.
        long id = ObjectBoxDatabase.get().boxFor(Member.class).put(member);
        MemberDetailsActivity page = Robolectric.buildActivity(MemberDetailsActivity.class,
                new Intent().putExtra("member", id)).setup().get();

        assertEquals(View.GONE, page.findViewById(R.id.txtMemberDetailsStatus).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.txtMemberDetailsResidence).getVisibility());
        // With no father set, the father line still shows and reads Unknown, while the status and
        // residence lines are hidden.
        assertEquals("Father: Unknown", line(page, R.id.txtMemberDetailsFather));
    }

    private static String line(Activity page, int id) {
        TextView view = page.findViewById(id);
        // A hidden line fails the test here instead of returning whatever text it holds.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    @Test
    public void listsTheOpenPregnancyAndOpensItsHousehold() throws Exception {
        OpenPregnanciesActivity screen = open(home, R.id.btHomePregnancies, OpenPregnanciesActivity.class);
        RecyclerListView list = screen.findViewById(R.id.lvOpenPregnancies);
        // Only the adapter is awaited, so the count below is read once the list exists.
        waitFor(() -> list.getAdapter() != null);

        // Ana's first pregnancy ended in a birth; her second is past its expected delivery.
        assertEquals(1, count(list));
        // The one open pregnancy counts both as open and as overdue in the summary.
        assertEquals("1 open pregnancy · 1 overdue",
                ((TextView) screen.findViewById(R.id.txtOpenPregnanciesSummary)).getText().toString());
        View row = row(list, 0);
        assertEquals("Ana Banda", ((TextView) row.findViewById(R.id.txtOpenPregnancyMother)).getText().toString());
        row.performClick();

        assertOpenedBanda(screen);
    }

    private static int count(RecyclerListView list) {
        // -1 stands for a list that has not been filled yet, which no real count can equal.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
