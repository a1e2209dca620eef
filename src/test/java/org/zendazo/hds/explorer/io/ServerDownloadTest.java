/*
 * Exercises ServerDownload against a StandInServer that serves a per-test copy of
 * stubs/server/data, and against a JDK HttpServer for responses that break off. start copies the
 * sample tree and builds an empty ObjectBox store under the JUnit temporary folder, then starts
 * the server. stop shuts the server before closing the store. Each test picks some sync legs, runs
 * them through download, and checks the returned SyncReport list and the row counts in the store.
 * Because the copy is served, a test can write a ledger file into it to change what the server
 * reports, and the files under stubs stay as they are.
 */
package org.zendazo.hds.explorer.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.objectbox.BoxStore;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreFormExtension;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MyObjectBox;
import org.zendazo.hds.explorer.model.PregnancyChild;
import org.zendazo.hds.explorer.model.PregnancyVisitChild;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.SyncReport;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.explorer.model.enums.SyncEntity;
import org.zendazo.hds.explorer.model.enums.SyncStatus;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;

import standin.server.StandInServer;

/**
 * Downloads from the server stand-in, serving a copy of its sample data, into a fresh store.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDownloadTest {

    /**
     * Holds the served copy, the store, the form folder and one scratch folder per download, so
     * nothing from one test is left for the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The folder the server reads; tests write into it to change what the server says, such as the
     * received/core ledger.
     */
    private File data;
    private BoxStore store;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        data = folder.newFolder("data");
        Path from = new File("stubs/server/data").toPath();
        // Files.walk yields each directory before anything inside it, so the target directory
        // already exists when a file in it is copied. Files.copy without options throws if the
        // target exists, which the fresh "data" folder rules out.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                // Rebuilds the same relative path under data.
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to);
            }
        }
        // A new store directory per test, so every count below starts from zero.
        store = MyObjectBox.builder().directory(folder.newFolder("store")).build();
        // Started last, after the data it serves is in place; its url() feeds each download.
        server = StandInServer.start(0, data);
    }

    @After
    public void stop() {
        // The server stops before the store closes, so no leg is still writing when the store goes
        // away.
        server.stop();
        store.close();
    }

    /**
     * Each call signs in as "fw1"/"fieldworker1", uses a new scratch folder, shares one "forms"
     * folder under the root, and accepts every form through ChosenForms.all().
     */
    private List<SyncReport> download(String url, List<SyncEntity> legs) throws Exception {
        return new ServerDownload(store, url, "fw1", "fieldworker1", folder.newFolder(),
                new File(folder.getRoot(), "forms")).run(legs, ChosenForms.all());
    }

    private long count(Class<?> type) {
        return store.boxFor(type).count();
    }

    @Test
    public void everyLegFillsItsTableFromTheServer() throws Exception {
        // legsOf expands every DownloadPart into its sync legs; the assertions below expect 27 of
        // them.
        List<SyncReport> reports = download(server.url(), DownloadPart.legsOf(Arrays.asList(DownloadPart.values())));

        assertEquals(27, reports.size());
        for (SyncReport report : reports) assertEquals(report.reportId + " " + report.description, SyncStatus.STATUS_SYNCED, report.status);
        // Each report is also stored, so the store holds the same 27 SyncReport rows.
        assertEquals(27, count(SyncReport.class));
        // Index-aligned with tables: expected[0]=12 is the ApplicationParam count, and
        // expected[3]=28 is the AddOnFormDefinition count.
        long[] expected = {12, 2, 6, 28, 2, 4, 4, 2, 4, 1, 1, 2, 2, 2};
        Class<?>[] tables = {ApplicationParam.class, User.class, Form.class, AddOnFormDefinition.class, Region.class,
                Member.class, Residency.class, Visit.class, HeadRelationship.class, PregnancyChild.class,
                PregnancyVisitChild.class, Location.class, Household.class, TrackingSubjectList.class};
        // The simple class name is the failure message, so a mismatch names its table.
        for (int i = 0; i < tables.length; i++) assertEquals(tables[i].getSimpleName(), expected[i], count(tables[i]));
        // Relies on store order: the first Member stored must be female in the sample data.
        Member mother = store.boxFor(Member.class).getAll().get(0);
        assertEquals(Gender.FEMALE, mother.gender);
        // outcome is a relation; getTarget() loads the linked row, which shows that the child was
        // tied to its outcome record by code.
        assertEquals("RG01-001-001-001-PRG1", store.boxFor(PregnancyChild.class).getAll().get(0).outcome.getTarget().code);
        // Each definition's filePath must name a file the download actually wrote; the formId
        // names the failing one.
        for (AddOnFormDefinition definition : store.boxFor(AddOnFormDefinition.class).getAll()) {
            assertTrue(definition.formId, new File(definition.filePath).isFile());
        }
        assertTrue(new File(store.boxFor(CoreFormExtension.class).getAll().get(0).extFormFilePath).isFile());
    }

    @Test
    public void reloadingIndividualsKeepsAMemberTheServerHasNotExportedYet() throws Exception {
        // Areas and households go first, so the members reloaded later have their household in the
        // store.
        download(server.url(), DownloadPart.legsOf(Arrays.asList(DownloadPart.AREAS, DownloadPart.HOUSEHOLDS)));
        Member local = new Member();
        local.code = "RG01-001-001-004";
        local.householdCode = "RG01-001-001";
        store.boxFor(Member.class).put(local);
        CoreCollectedData form = new CoreCollectedData();
        form.formEntity = CoreFormEntity.MEMBER_ENU;
        form.formEntityCode = local.code;
        // Matches the key the ledger below marks ACCEPTED.
        form.collectedId = "c-0004";
        form.uploaded = true;
        store.boxFor(CoreCollectedData.class).put(form);
        // The server has received the form but not exported it yet.
        File ledger = new File(data, "received/core/verdicts.properties");
        // The received/core folder is created here in case the copied data lacks it.
        ledger.getParentFile().mkdirs();
        Files.write(ledger.toPath(), "c-0004=ACCEPTED\n".getBytes(StandardCharsets.UTF_8));

        // Only the INDIVIDUALS legs run, which replace the members from the server.
        List<SyncReport> reports = download(server.url(), DownloadPart.INDIVIDUALS.legs());

        assertEquals(SyncStatus.STATUS_SYNCED, reports.get(0).status);
        // The 4 members the server sends (see the table above) plus the local one make 5.
        assertEquals(5, count(Member.class));
        // The local member keeps its id, so it was left in place and not removed and re-added.
        assertNotNull(store.boxFor(Member.class).get(local.id));
    }

    @Test
    public void anAcceptedFormTheServerLostStopsTheRegisterDownloadBeforeAnythingIsStored() throws Exception {
        CoreCollectedData form = new CoreCollectedData();
        form.formEntity = CoreFormEntity.HOUSEHOLD;
        // No ledger entry for "c-lost" is written here, yet the form is marked uploaded, so the
        // server cannot account for it.
        form.collectedId = "c-lost";
        form.uploaded = true;
        store.boxFor(CoreCollectedData.class).put(form);

        List<SyncReport> reports = download(server.url(), DownloadPart.AREAS.legs());

        assertEquals(SyncStatus.STATUS_SYNC_ERROR, reports.get(0).status);
        // In the full run the same leg stores 2 regions; here it stops before storing any.
        assertEquals(0, count(Region.class));
        // The form is owed again, so the upload that must come first sends it.
        assertEquals(false, store.boxFor(CoreCollectedData.class).get(form.id).uploaded);
    }

    @Test
    public void aLegFileCutShortOrNotXmlIsReportedAndNothingOfItStored() throws Exception {
        Member before = new Member();
        before.code = "M-OLD";
        store.boxFor(Member.class).put(before);
        // The first body breaks off inside an element; the second is CSV rather than XML.
        for (String body : new String[]{"<members><member><code>M1</code></member><member><code>M2",
                "code,name\nM1,Ana\n"}) {
            // Loopback address and port 0, so the system picks a free port; a backlog of 0 means
            // the system default.
            HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            broken.createContext("/", exchange -> {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Only the members.xml leg gets the broken body; any other path gets 404 with no
                // body.
                boolean leg = exchange.getRequestURI().getPath().endsWith("members.xml");
                // A length of -1 tells the JDK server that no body follows.
                exchange.sendResponseHeaders(leg ? 200 : 404, leg ? bytes.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (leg) out.write(bytes);
                }
            });
            broken.start();
            try {
                // The URL is built from the port actually bound; only the MEMBERS leg runs.
                List<SyncReport> reports = download("http://127.0.0.1:" + broken.getAddress().getPort(),
                        Collections.singletonList(SyncEntity.MEMBERS));
                assertEquals(SyncStatus.STATUS_SYNC_ERROR, reports.get(0).status);
            } finally {
                // stop(0) closes at once; doing it in finally frees the port even when the
                // assertion fails.
                broken.stop(0);
            }
            // Checked after each body: the failed leg neither cleared the table nor added M1 or
            // M2.
            assertEquals(1, count(Member.class));
            assertEquals("M-OLD", store.boxFor(Member.class).getAll().get(0).code);
        }
    }
}
