package org.zendazo.hds.explorer.fragment.household.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.zendazo.hds.explorer.fragment.household.details.HouseholdVisitTest.box;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.main.ScreenTestSupport;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Inmigration;
import org.zendazo.hds.explorer.model.MaritalRelationship;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;
import org.zendazo.hds.explorer.model.enums.ProxyHeadType;
import org.zendazo.hds.explorer.model.enums.temporal.ExternalInMigrationType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.explorer.main.sync.SyncActivity;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

import standin.server.StandInServer;

/**
 * The core forms that name another member pick them before they open, in the member picker of
 * the rule of their purpose: started from the Banda household's visit panel after setup and
 * sign-in, each offers only the members its rule allows (Ana 36, Paulo 41, Rita 2) and saves the
 * one chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitMemberPickersTest {

    /**
     * Member codes extend the household code RG01-001-001, and the tests compare offered codes
     * rather than names so the expected lists are exact.
     */
    private static final String ANA = "RG01-001-001-001";
    private static final String PAULO = "RG01-001-001-002";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final VisitTilesTest tiles = new VisitTilesTest();
    private StandInServer server;

    @Before
    public void openTheVisitFromTheLauncher() throws Exception {
        // The folder comes from the TemporaryFolder rule, so it is created fresh for each test and
        // deleted afterwards.
        File data = folder.newFolder("data");
        // The server runs on a copy in data, so the APPEND below adds one tab-separated row to
        // this run's parameters file only and leaves the stubs and their existing rows untouched;
        // the row goes in before the launcher sets the app up from the server.
        server = StandInServer.startOnCopy(new File("stubs/server/data"), data);
        // This site records region heads, so the panel offers their change.
        Files.write(new File(data, "export/parameters.tsv").toPath(),
                "applicationParam\thds.explorer.region.head.support\tstring\ttrue\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // Assigns the screen that openTheRoundVisit and startTile work on; without it the page
        // would have no screen.
        tiles.page.screen = ScreenTestSupport.householdFromHome(ScreenTestSupport.homeFromLauncher(server.url()), "RG01-001-001");
        tiles.page.openTheRoundVisit();
    }

    @After
    public void stop() {
        // Bootstrap's current user is static, so it is cleared here so that it does not carry over
        // into the next test.
        server.stop();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void theMaritalRelationshipPicksAPartnerOfTheOtherSexAndMarriageAge() throws Exception {
        tiles.startTile("Ana Banda", R.string.household_visit_bt_marital_lbl);
        RecyclerListView picker = picker();
        assertEquals(Arrays.asList(PAULO), offered(picker));

        choose(picker, PAULO);
        // Answers are keyed by question code; answerAndSave finds each question by the upper-cased
        // code at the start of its label.
        Map<String, String> answers = new HashMap<>();
        answers.put("endStatus", MaritalEndStatus.DIVORCED.code);
        answers.put("endDate", yesterday());
        tiles.answerAndSave(answers);

        // get(0) expects the union saved here to be the only marital relationship in the box.
        MaritalRelationship union = box(MaritalRelationship.class).getAll().get(0);
        assertEquals(PAULO, union.memberB_code);
        assertEquals(MaritalEndStatus.DIVORCED, union.endStatus);
    }

    @Test
    public void theHeadFormsPickTheNewHeadAmongTheAdultsTheirRulesAllow() throws Exception {
        // A change of head: the household's residents, not the head replaced nor the child.
        tiles.startTile(tiles.page.screen.getString(R.string.household_visit_events_for_household_lbl),
                R.string.household_visit_bt_changehoh_lbl);
        // The picker is read only after its adapter is set, so the expected list is the complete
        // offer.
        RecyclerListView picker = picker();
        assertEquals(Arrays.asList(PAULO), offered(picker));
        choose(picker, PAULO);
        tiles.answerAndSave(Collections.singletonMap("eventDate", yesterday()));
        // banda() queries the box again on each call, so it sees the head this save wrote.
        assertEquals(PAULO, banda().headCode);

        // A proxy head: the adult residents, the household's own first.
        tiles.startTile(tiles.page.screen.getString(R.string.household_visit_events_for_household_lbl),
                R.string.household_visit_bt_changephh_lbl);
        picker = picker();
        // The order matters here: Ana comes before Paulo, as the picker lists them.
        assertEquals(Arrays.asList(ANA, PAULO), offered(picker));
        choose(picker, ANA);
        tiles.answerAndSave(Collections.singletonMap("eventDate", yesterday()));
        assertEquals(ANA, banda().proxyHeadCode);
        assertEquals(ProxyHeadType.MEMBER, banda().proxyHeadType);

        // A region head: the area's adult residents, the other household's (Joao Phiri) too.
        tiles.page.row(R.id.lvVisitPanel, R.id.txtSubjectName, "Ana Banda").findViewById(R.id.layoutSubjectRow).performClick();
        // The region-head tile's label is the string resource with an empty area name, and the
        // double space that leaves is collapsed to one so that it matches the text in the form
        // list.
        idle();
        // The panel names no area level in the tile's label.
        tiles.page.row(R.id.lvFormList, R.id.txtFormListName, tiles.page.screen.getString(
                R.string.changeregionhead_set_new_reiong_head_bt_lbl, "").replace("  ", " ")).performClick();
        idle();
        picker = picker();
        // Three adults come from two households: RG01-002-001-001 belongs to the other household,
        // and it sits between Ana and Paulo in the picker's order.
        assertEquals(Arrays.asList(ANA, "RG01-002-001-001", PAULO), offered(picker));
        choose(picker, PAULO);
        tiles.answerAndSave(Collections.singletonMap("eventDate", yesterday()));
        // The region change is checked on region RG01 in the box, not on the household.
        assertEquals(PAULO, box(Region.class).query(Region_.code.equal("RG01")).build().findFirst().headCode);

        // The head's death: the adults staying on.
        tiles.startTile("Paulo Banda", R.string.household_visit_bt_death_lbl);
        // By now Paulo is head, set by the first step, so his death first asks for a new head
        // among the others.
        picker = picker();
        assertEquals(Arrays.asList(ANA), offered(picker));
        choose(picker, ANA);
        tiles.answerAndSave(Collections.singletonMap("deathDate", yesterday()));
        assertEquals(ANA, banda().headCode);
    }

    @Test
    public void thePregnancyOutcomePicksTheFatherAmongTheMen() throws Exception {
        tiles.startTile("Ana Banda", R.string.household_visit_bt_birth_lbl);
        RecyclerListView picker = picker();
        // Paulo is the only member offered as father.
        assertEquals(Arrays.asList(PAULO), offered(picker));

        choose(picker, PAULO);
        Map<String, String> answers = new HashMap<>();
        answers.put("outcomeDate", yesterday());
        answers.put("childOutcome", "2");
        tiles.answerAndSave(answers);

        // get(0) expects this outcome to be the only one stored.
        assertEquals(PAULO, box(PregnancyOutcome.class).getAll().get(0).fatherCode);
    }

    @Test
    public void theExternalInMigrationPicksAMemberWhoLeftAsReturning() throws Exception {
        tiles.startTile("Paulo Banda", R.string.household_visit_bt_outmig_lbl);
        // Ten days back is 10 × 86,400,000 ms = 864,000,000 ms, which places the departure well
        // before the return dated yesterday below.
        tiles.answerAndSave(Collections.singletonMap("migrationDate", DateUtil.formatGregorianYMD(
                new Date(System.currentTimeMillis() - 10 * 86_400_000L))));
        // The count is taken after the departure, so the later check shows that the return added
        // no member.
        long members = box(Member.class).count();

        tiles.startTile(tiles.page.screen.getString(R.string.household_visit_events_for_household_lbl),
                R.string.household_visit_bt_extinmig_lbl);
        RecyclerListView picker = picker();
        assertEquals(Arrays.asList(PAULO), offered(picker));
        choose(picker, PAULO);
        Map<String, String> answers = new HashMap<>();
        answers.put("firstName", "Paulo");
        answers.put("lastName", "Banda");
        answers.put("moveDate", yesterday());
        answers.put("relationHead", "2");
        tiles.answerAndSave(answers);

        // An equal count means the return reused Paulo's existing member record rather than
        // creating a new one.
        assertEquals(members, box(Member.class).count());
        Member paulo = box(Member.class).query(Member_.code.equal(PAULO)).build().findFirst();
        // The departure had ended his residency; NOT_APPLICABLE shows that the return reopened it.
        assertEquals(ResidencyEndType.NOT_APPLICABLE, paulo.endType);
        Inmigration back = box(Inmigration.class).getAll().get(0);
        assertEquals(PAULO, back.memberCode);
        assertEquals(ExternalInMigrationType.REENTRY, back.extMigType);

        // The server takes the return under the code it holds: no ID clash.
        Robolectric.buildActivity(SyncActivity.class).setup().get().findViewById(R.id.btSyncUpload).performClick();
        // Picks the external in-migration among the collected records; findFirst().get() throws if
        // none was stored, which fails the test.
        CoreCollectedData sent = box(CoreCollectedData.class).query().build().find().stream()
                .filter(r -> r.formEntity == CoreFormEntity.EXTERNAL_INMIGRATION).findFirst().get();
        // The upload runs after the click, so the test polls until the record is flagged as
        // uploaded.
        waitFor(() -> box(CoreCollectedData.class).get(sent.id).uploaded);
        // Uploaded without error means the server accepted the return under Paulo's existing code.
        assertFalse(box(CoreCollectedData.class).get(sent.id).uploadedWithError);
    }

    /**
     * Reads the picker from this test's visit panel.
     */
    private RecyclerListView picker() throws InterruptedException {
        return picker(tiles.page.visitPanel());
    }

    /** The member picker the form opened from the panel, once its members have loaded. */
    static RecyclerListView picker(HouseholdVisitFragment panel) throws InterruptedException {
        // Looked up by the "member-picker" tag in the panel's child fragment manager, which is
        // where the form's picker is shown.
        DialogFragment picker = (DialogFragment) panel.getChildFragmentManager().findFragmentByTag("member-picker");
        assertNotNull("no member picker opened", picker);
        RecyclerListView list = picker.requireDialog().findViewById(R.id.lvPickerMembers);
        // The adapter is set only once the members have loaded, so this wait keeps offered from
        // reading a null adapter.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** The codes of the members the picker offers, in its order. */
    private static List<String> offered(RecyclerListView list) {
        // The cast requires the picker list to be backed by a MemberAdapter.
        MemberAdapter adapter = (MemberAdapter) list.getAdapter();
        List<String> codes = new ArrayList<>();
        // Codes are collected in adapter position order, so assertions on these lists also check
        // the order.
        for (int i = 0; i < adapter.getItemCount(); i++) codes.add(adapter.getItem(i).code);
        return codes;
    }

    static void choose(RecyclerListView list, String code) {
        // The row is found by the code's position in offered, so it follows the picker's current
        // order; idle lets the click's work finish before the caller goes on.
        ScreenTestSupport.row(list, offered(list).indexOf(code)).performClick();
        idle();
    }

    /**
     * Reads the household again on each call, so it never returns a stale copy.
     */
    private static Household banda() {
        return box(Household.class).query(Household_.code.equal("RG01-001-001")).build().findFirst();
    }

    private static String yesterday() {
        // 86,400,000 ms is 24 hours, so the result is the date one day before now, formatted as
        // year-month-day.
        return DateUtil.formatGregorianYMD(new Date(System.currentTimeMillis() - 86_400_000L));
    }
}
