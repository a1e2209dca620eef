/*
 * Runs against the Application that Robolectric builds from the manifest, so its start has already
 * opened the store before each test. The first test checks the instances folder and how Bootstrap
 * reads the calendar from an ApplicationParam. The second stages form files, records a row that
 * points at one of them, closes the store as if the process ended, then calls initDatabases to
 * settle them. The third puts a plain file where the store folder belongs, so the store cannot
 * open. It then follows the launcher through StoreClosedActivity to StoreRecoveryActivity, which
 * saves a zip copy and restarts.
 */
package org.zendazo.hds.explorer.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import mz.betainteractive.utilities.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.StoreRecovery;
import org.zendazo.hds.explorer.main.SplashScreenActivity;
import org.zendazo.hds.explorer.main.StoreRecoveryActivity;
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordSave;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.settings.StorageEraser;

/** The app's own start under Robolectric: the manifest's Application, its store and its gates. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInitTest {

    /**
     * The cast holds only because the manifest names ApplicationInit as the Application class.
     */
    private final ApplicationInit app = (ApplicationInit) RuntimeEnvironment.getApplication();

    @Test
    public void startOpensTheStoreAndBootstrapReadsTheCalendar() {
        assertTrue(ObjectBoxDatabase.isOpen());
        assertTrue(new File(Bootstrap.getInstancesPath(app)).isDirectory());
        // The calendar stays unknown until Bootstrap.init reads it from the stored parameter.
        assertFalse(Bootstrap.isCalendarKnown());

        ObjectBoxDatabase.get().boxFor(ApplicationParam.class)
                .put(new ApplicationParam("hds.explorer.calendar", "string", "Ethiopian"));
        new Bootstrap(app).init();
        assertEquals(DateUtil.SupportedCalendar.ETHIOPIAN, Bootstrap.getSupportedCalendar());
    }

    @Test
    public void startSettlesASaveInterruptedBetweenItsRowAndItsFile() throws Exception {
        File instances = new File(Bootstrap.getInstancesPath(app));
        // The staged file carries STAGED_SUFFIX and is referenced by the row's pendingFormFile;
        // the orphan has no row at all.
        File staged = write(new File(instances, "birth.xml" + CoreRecordSave.STAGED_SUFFIX));
        File orphan = write(new File(instances, "death.xml" + CoreRecordSave.STAGED_SUFFIX));
        CoreCollectedData row = new CoreCollectedData();
        row.formFilename = new File(instances, "birth.xml").getPath();
        row.pendingFormFile = staged.getPath();
        ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).put(row);
        // The process ends here, before the staged file was promoted.
        ObjectBoxDatabase.get().close();

        // Reopening promotes the referenced staged file to formFilename, deletes the unreferenced
        // staged file, and clears pendingFormFile on the row, whose id was set by put.
        assertTrue(app.initDatabases());

        assertTrue(new File(row.formFilename).isFile());
        assertFalse(staged.exists());
        assertFalse(orphan.exists());
        assertNull(ObjectBoxDatabase.get().boxFor(CoreCollectedData.class).get(row.id).pendingFormFile);
    }

    @Test
    public void aStoreThatCannotOpenSendsTheLauncherToRecoveryWhichStartsAgain() throws Exception {
        File store = StoreRecovery.storeDir(app.getFilesDir());
        ObjectBoxDatabase.get().close();
        // The store must be closed before its folder can be deleted and replaced by a file.
        assertTrue(StorageEraser.deleteRecursively(store));
        // A plain file where the store's folder belongs: no store opens there.
        write(store);
        assertFalse(app.initDatabases());

        // Android makes each activity through the manifest's factory, which swaps a shut one.
        Intent launch = new Intent(app, SplashScreenActivity.class);
        // The factory returns a StoreClosedActivity in place of the splash screen; it finishes on
        // create and starts StoreRecoveryActivity.
        Activity shut = new HdsComponentFactory().instantiateActivity(app.getClassLoader(),
                SplashScreenActivity.class.getName(), launch);
        ActivityController.of(shut, launch).create();
        assertTrue(shut instanceof StoreClosedActivity);
        assertTrue(shut.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreRecoveryActivity.class.getName(), next.getComponent().getClassName());

        StoreRecoveryActivity recovery = Robolectric.buildActivity(StoreRecoveryActivity.class, next).setup().get();
        // The recovery screen sets FLAG_SECURE on its window.
        assertTrue((recovery.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Save a copy where the worker picks, then start again.
        write(new File(Bootstrap.getInstancesPath(app), "birth.xml"));
        File copy = new File(app.getCacheDir(), "copy.zip");
        recovery.findViewById(R.id.btStoreRecoveryCopy).performClick();
        // The result of the started picker is fed back by hand, carrying a file Uri in the cache
        // dir as the place to save.
        shadowOf(recovery).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(copy)));
        TextView message = recovery.findViewById(R.id.txtStoreRecoveryMessage);
        // The copy completes later, so the message is polled up to 500 times, 10 ms apart, with
        // the main looper idled each round to run posted work.
        for (int i = 0; i < 500 && !message.getText().toString().startsWith("Copy saved"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("Copy saved"));
        // The zip holds a README and the form files under "instances/".
        try (ZipFile zip = new ZipFile(copy)) {
            assertNotNull(zip.getEntry("README.txt"));
            assertNotNull(zip.getEntry("instances/birth.xml"));
        }
        recovery.findViewById(R.id.btStoreRecoveryRestart).performClick();

        assertTrue(ObjectBoxDatabase.isOpen());
        assertTrue(store.isDirectory());
        // After restart a fresh store folder exists, and exactly one sibling whose name contains
        // KEPT holds what blocked the store; the splash screen is launched again.
        assertEquals(1, store.getParentFile().list((dir, name) -> name.contains(StoreRecovery.KEPT)).length);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Every file the tests need gets the same small XML body.
     */
    private static File write(File file) throws Exception {
        Files.write(file.toPath(), "<data/>".getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
