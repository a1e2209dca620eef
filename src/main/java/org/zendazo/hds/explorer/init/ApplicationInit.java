package org.zendazo.hds.explorer.init;

import android.app.Application;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import io.objectbox.exception.DbException;

import java.io.File;

import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.CoreFormBackups;
import org.zendazo.hds.explorer.io.MemberIdClash;
import org.zendazo.hds.explorer.log.DeviceLogs;
import org.zendazo.hds.explorer.main.ScreenCapture;
import org.zendazo.hds.explorer.main.SystemBarInsets;
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordSave;
import org.zendazo.hds.explorer.settings.ServerTextsLoader;
import org.zendazo.hds.forms.texts.ServerTexts;
import org.zendazo.hds.forms.texts.TextsResources;
import org.zendazo.hds.forms.widget.dialog.ShownDialogs;

public class ApplicationInit extends Application {

    @Override
    public void onCreate() {
        // Each gate and hook is installed before the database is opened, so that an activity
        // created while the store is still being opened is already checked.
        super.onCreate();
        DeviceLogs.install(this);
        SystemBarInsets.install(this);
        StoreGate.install(this);

        // The sign-in gate is registered as lifecycle callbacks only below Android P; on P and
        // later HdsComponentFactory swaps shut activities as they are made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            SignInGate.install(this);
        }

        ScreenCapture.install(this);
        // The forms library tells of each dialog it shows, whose window the activity's flag misses.
        ShownDialogs.setListener(ScreenCapture::protect);
        // The loader is set before the store opens, so texts asked for early go through
        // ServerTextsLoader.load().
        ServerTexts.setLoader(key -> ServerTextsLoader.load());

        // When the store cannot be opened or bootstrapped, the server texts are not loaded here.
        if (initDatabases()) {
            //the store is open, load the server's texts
            ServerTextsLoader.load();
        }
    }

    /**
     * The application's resources, wrapped by TextsResources.
     */
    @Override public Resources getResources() {
        // Every resource lookup in the application goes through TextsResources.
        return TextsResources.of(super.getResources());
    }

    public boolean initDatabases() {
        // A false result leaves the caller without a database; bootstrap, reconciliation and
        // backup moves are all skipped.
        if (!ObjectBoxDatabase.init(this)) {
            return false;
        }

        try {
            new Bootstrap(this).init();
        } catch (DbException e) {
            // A bootstrap failure closes the store before returning false, so no half-initialised
            // store is left open.
            ObjectBoxDatabase.closeAfter(e);
            return false;
        }

        // Interrupted saves are settled before the backups are moved, and both run only on a store
        // that opened and bootstrapped.
        settleInterruptedSaves();
        clearSharedStorageBackups();

        return true;
    }

    /**
     * Moves the core-forms backups from the instances folder into the app's own backups folder
     * on a background thread, then prunes that folder by count and size.
     */
    private void clearSharedStorageBackups() {
        final File archive = new File(Bootstrap.getInstancesPath(this));
        final File own = CoreFormBackups.folder(getFilesDir());

        // Copying the zip files may be slow, so it runs off the main thread; only RuntimeException
        // is caught, and the thread then ends.
        new Thread(() -> {
            try {
                final int taken = CoreFormBackups.bringIn(archive, own, CoreFormBackups.KEEP);
                // Pruning runs only when at least one source file was removed, so a folder with
                // nothing to bring in is left as it is.
                if (taken > 0) {
                    CoreFormBackups.prune(own, CoreFormBackups.KEEP, CoreFormBackups.MAX_BYTES);
                }
            } catch (RuntimeException e) {
                Log.e("backup core forms", "the old backups could not be moved", e);
            }
        }, "core-form-backups").start();
    }

    /**
     * Reconciles core form saves that were interrupted and finishes pending member ID changes.
     * Failures are only logged.
     */
    private void settleInterruptedSaves() {
        try {
            // Reconciliation reads the answer files in the instances folder next to the records in
            // the store.
            CoreRecordSave.Reconciled settled =
                    CoreRecordSave.reconcile(ObjectBoxDatabase.get(), new File(Bootstrap.getInstancesPath(this)));

            // Nothing is logged when no save was interrupted.
            if (!settled.foundNothing()) {
                Log.w("coreform", "interrupted saves: "
                        + settled.completed.size() + " completed " + settled.completed
                        + ", " + settled.discarded.size() + " discarded " + settled.discarded
                        + ", " + settled.missing.size() + " record(s) owed to the server without an answers file");
            }
        } catch (RuntimeException e) {
            Log.e("coreform", "interrupted saves could not be settled", e);
        }

        //ID changes whose answer files are still to be rewritten
        try {
            // Runs even when the reconciliation above threw, since each step has its own catch.
            int waiting = MemberIdClash.finishFiles(
                    ObjectBoxDatabase.get());

            if (waiting > 0) {
                Log.w("coreform", waiting + " ID change(s) with answer files still to rewrite");
            }
        } catch (RuntimeException e) {
            Log.e("coreform", "interrupted ID changes could not be finished", e);
        }
    }

}
