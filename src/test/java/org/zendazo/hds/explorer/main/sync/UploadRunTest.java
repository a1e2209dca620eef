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
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

import standin.server.StandInServer;

/** Uploads collected forms through the app's upload run to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadRunTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File data;
    private BoxStore store;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        data = folder.newFolder("data");
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to);
            }
        }
        assertTrue(ObjectBoxDatabase.init(context));
        store = ObjectBoxDatabase.get();
        server = StandInServer.start(0, data);
    }

    @After
    public void stop() {
        server.stop();
        store.close();
    }

    private CoreCollectedData collected(String collectedId, String answers) throws Exception {
        File file = new File(Bootstrap.getInstancesPath(context), collectedId + ".xml");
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

    private List<String> upload() {
        return new UploadRun(context, store, server.url(), "fw1", "fieldworker1").run();
    }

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
        assertTrue(new File(data, "received/core/rawVisit/c1.xml").isFile());
    }

    @Test
    public void aRefusedFormKeepsTheServersMessageAndShowsIt() throws Exception {
        CoreCollectedData record = collected("c2", "<data><name>no id</name></data>");

        List<String> lines = upload();

        CoreCollectedData after = reread(record);
        assertTrue(after.uploadedWithError);
        assertEquals("ANSWER", after.uploadedErrorClass);
        assertTrue(after.uploadedError, after.uploadedError.contains("carry no id"));
        assertTrue(String.join("\n", lines).contains("carry no id"));
    }

    @Test
    public void aRefusedTabletStampsItsFormsWithTheRefusal() throws Exception {
        Files.write(new File(data, "app-update.properties").toPath(),
                "flavor=local\nversionCode=9\nminVersionCode=9\nfile=app-update-5.apk\n".getBytes(StandardCharsets.UTF_8));
        CoreCollectedData record = collected("c3", "<data><id>c3</id></data>");

        upload();

        CoreCollectedData after = reread(record);
        assertFalse(after.uploaded);
        assertTrue(after.uploadedError, after.uploadedError.contains("build 9"));
        assertFalse(new File(data, "received/core/rawVisit/c3.xml").exists());
    }
}
