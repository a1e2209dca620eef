/*
 * Runs UploadRun directly, without screens, against a StandInServer on a fresh copy of the stub
 * data, using the store the application opened. A test writes answer files and records through
 * collected, calls upload for user fw1, and then reads the records again from the box and checks
 * what the server kept under received/. Some tests change how the server answers first, by writing
 * into its copy of the data: an update file, an extra member, a batch switch or a verdicts ledger.
 * The last test sends the device logs at the end of a run.
 */
package org.zendazo.hds.explorer.main.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import io.objectbox.BoxStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.CoreBatchResponse;
import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.log.AppLog;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

import standin.server.StandInServer;

/** Uploads collected forms through the app's upload run to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadRunTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application, used for the instances path and by the upload run.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File data;
    private BoxStore store;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        data = folder.newFolder("data");
        // The store the Application opened at start: a second one on its directory is refused.
        store = ObjectBoxDatabase.get();
        server = StandInServer.startOnCopy(new File("stubs/server/data"), data);
    }

    @After
    public void stop() {
        server.stop();
        // Closes the application's store after each test, once the server has stopped.
        store.close();
    }

    /**
     * Writes the answers to collectedId.xml in the instances folder and stores a VISIT record
     * pointing at that file, with code "V-" plus the id; put gives the returned record its id.
     */
    private CoreCollectedData collected(String collectedId, String answers) throws Exception {
        File file = new File(Bootstrap.getInstancesPath(context), collectedId + ".xml");
        // The instances folder may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), answers.getBytes(StandardCharsets.UTF_8));
        CoreCollectedData record = new CoreCollectedData();
        record.formEntity = CoreFormEntity.VISIT;
        record.formEntityCode = "V-" + collectedId;
        record.formFilename = file.getPath();
        record.collectedId = collectedId;
        store.boxFor(CoreCollectedData.class).put(record);
        return record;
    }

    /**
     * The result is the list of lines the run reports, which some tests search for the server's
     * messages.
     */
    private List<String> upload() {
        return new UploadRun(context, store, server.url(), "fw1", "fieldworker1").run();
    }

    /**
     * Reads the record from the store by id, so a test sees the fields the run wrote.
     */
    private CoreCollectedData reread(CoreCollectedData record) {
        return store.boxFor(CoreCollectedData.class).get(record.id);
    }

    @Test
    public void aCollectedFormIsAcceptedAndKeptByTheServer() throws Exception {
        CoreCollectedData record = reread(collected("c1", "<data><id>c1</id></data>"));

        upload();

        CoreCollectedData after = reread(record);
        assertTrue(after.uploaded);
        assertFalse(after.uploadedWithError);
        // Accepted answers are kept under rawVisit, in a file named by the collected id.
        assertTrue(new File(data, "received/core/rawVisit/c1.xml").isFile());
    }

    @Test
    public void aRefusedFormKeepsTheServersMessageAndShowsIt() throws Exception {
        CoreCollectedData record = collected("c2", "<data><name>no id</name></data>");

        List<String> lines = upload();

        CoreCollectedData after = reread(record);
        assertTrue(after.uploadedWithError);
        // The refusal is recorded with the class ANSWER and the server's text, and the same text
        // appears in the run's lines.
        assertEquals("ANSWER", after.uploadedErrorClass);
        assertTrue(after.uploadedError, after.uploadedError.contains("carry no id"));
        assertTrue(String.join("\n", lines).contains("carry no id"));
    }

    @Test
    public void aRefusedTabletStampsItsFormsWithTheRefusal() throws Exception {
        // Requires a minimum build of 9, which the app under test does not meet, as the error text
        // shows; the run then marks the form and sends nothing.
        Files.write(new File(data, "app-update.properties").toPath(),
                "flavor=local\nversionCode=9\nminVersionCode=9\nfile=app-update-5.apk\n".getBytes(StandardCharsets.UTF_8));
        CoreCollectedData record = collected("c3", "<data><id>c3</id></data>");

        upload();

        CoreCollectedData after = reread(record);
        assertFalse(after.uploaded);
        assertTrue(after.uploadedError, after.uploadedError.contains("build 9"));
        assertFalse(new File(data, "received/core/rawVisit/c3.xml").exists());
    }

    @Test
    public void aMemberCodeTheServerHoldsIsRenumberedInTheStoreAndTheAnswers() throws Exception {
        // The server holds -001 and -002 of this household, and -004 from another tablet.
        Files.write(new File(data, "export/members.tsv").toPath(),
                "member\tRG01-001-001-004\tEva Banda\tF\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The answers carry the same member code, so renumbering must rewrite the file as well as
        // the store.
        CoreCollectedData record = collected("m1", "<data><id>m1</id><code>RG01-001-001-002</code></data>");
        record.formEntity = CoreFormEntity.MEMBER_ENU;
        record.formEntityCode = "RG01-001-001-002";
        store.boxFor(CoreCollectedData.class).put(record);
        Member member = new Member();
        member.code = "RG01-001-001-002";
        member.collectedId = "m1";
        member.recentlyCreated = true;
        store.boxFor(Member.class).put(member);

        List<String> lines = upload();

        // The server's suggestion lies beyond the tablet's own next number (-003), so it is taken.
        assertEquals("RG01-001-001-005", store.boxFor(Member.class).get(member.id).code);
        CoreCollectedData after = reread(record);
        assertEquals("RG01-001-001-005", after.formEntityCode);
        assertFalse(after.uploadedWithError);
        String answers = new String(Files.readAllBytes(new File(after.formFilename).toPath()), StandardCharsets.UTF_8);
        // Only the code element changes; the rest of the answers stays as written.
        assertEquals("<data><id>m1</id><code>RG01-001-001-005</code></data>", answers);
        assertTrue(String.join("\n", lines).contains("RG01-001-001-005"));
        // The renumbering run sends nothing, and the form is only received on the next upload.
        assertFalse(new File(data, "received/core/rawMemberEnu/m1.xml").exists());

        upload();

        assertTrue(reread(record).uploaded);
    }

    @Test
    public void formsGoOneAtATimeWhenTheServerHasNoBatchEndpoint() throws Exception {
        // Switches off the server's batch endpoint, so the run has to fall back to sending forms
        // one at a time.
        Files.write(new File(data, "server.properties").toPath(),
                "batchEndpoint=off\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        CoreCollectedData first = collected("f1", "<data><id>f1</id></data>");
        CoreCollectedData second = collected("f2", "<data><id>f2</id></data>");

        upload();

        // The URL is now known to lack batching, and both forms still arrive, one by one.
        assertTrue(CoreBatchResponse.isKnownUnsupported(server.url()));
        assertTrue(reread(first).uploaded);
        assertTrue(reread(second).uploaded);
        assertTrue(new File(data, "received/core/rawVisit/f1.xml").isFile());
        assertTrue(new File(data, "received/core/rawVisit/f2.xml").isFile());
    }
    @Test
    public void addOnObservationsGoInTheRunAndAreMarkedSynced() throws Exception {
        File answers = new File(Bootstrap.getInstancesPath(context), "a1.xml");
        Files.write(answers.toPath(), "<data><id>a1</id></data>".getBytes(StandardCharsets.UTF_8));
        AddOnCollectedData observation = new AddOnCollectedData();
        observation.uuid = "a1";
        observation.formId = "WATER";
        observation.formVersion = "1";
        // A completed observation with its own answers file; it is not a core record.
        observation.status = "COMPLETED";
        observation.formFilename = answers.getPath();
        observation.createdDate = new Date();
        store.boxFor(AddOnCollectedData.class).put(observation);

        upload();

        AddOnCollectedData after = store.boxFor(AddOnCollectedData.class).get(observation.id);
        // After the run, the observation reads SYNCED, and the server keeps one properties file
        // named by its uuid.
        assertEquals("SYNCED", after.syncStatus);
        assertTrue(new File(data, "received/observations/a1.properties").isFile());
    }

    @Test
    public void aFormTheServerReturnsIsOwedAgain() throws Exception {
        CoreCollectedData record = collected("r1", "<data><id>r1</id></data>");
        upload();
        // The first upload leaves the form final.
        assertTrue(reread(record).uploadFinal);

        // The steward returns the accepted form for correction.
        File ledger = new File(data, "received/core/verdicts.properties");
        Properties verdicts = new Properties();
        verdicts.setProperty("r1", "RETURNED");
        try (java.io.Writer out = Files.newBufferedWriter(ledger.toPath())) {
            verdicts.store(out, null);
        }
        upload();

        CoreCollectedData after = reread(record);
        // The next upload picks up the verdict and marks the form returned, so it is owed again.
        assertTrue(after.uploadReturned);
        assertTrue(CoreUploadStatus.isOwed(after));

        // Corrected and sent again, it is taken and no longer reads returned.
        upload();

        // The third upload sends it once more; it reads uploaded again and no longer returned.
        after = reread(record);
        assertTrue(after.uploaded);
        assertFalse(after.uploadReturned);
    }

    @Test
    public void theRunEndsWithTheDeviceLogs() {
        // Writes a log line so that the run has device logs to send.
        AppLog.warn("test", "a line the server should see");

        upload();

        String[] logs = new File(data, "received/device-logs").list();
        // list() returns null when the folder was never created, which counts as 0; the run must
        // leave exactly one log file.
        assertEquals(1, logs == null ? 0 : logs.length);
    }
}
