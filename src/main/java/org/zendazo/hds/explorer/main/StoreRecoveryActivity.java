package org.zendazo.hds.explorer.main;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.StoreRecovery;
import org.zendazo.hds.explorer.init.ApplicationInit;
import org.zendazo.hds.explorer.init.SignInGate;
import org.zendazo.hds.explorer.io.CoreFormBackups;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * Shown when the store cannot be opened: saves a copy of the store and the collected forms where
 * the worker chooses, and starts again on a new store with the old one set aside, not deleted.
 */
public class StoreRecoveryActivity extends TextsAppCompatActivity {

    private TextView message;

    /** The worker picks where the copy goes: a memory card, a USB drive or a shared folder. */
    private final ActivityResultLauncher<String> copyTo = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/zip"), this::writeCopy);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_recovery);
        message = findViewById(R.id.txtStoreRecoveryMessage);
        // Only a suggested name: the picker lets the worker change it. The stamp keeps copies made
        // at different times apart.
        findViewById(R.id.btStoreRecoveryCopy).setOnClickListener(
                v -> copyTo.launch("hds-explorer-copy-" + StoreRecovery.stamp(new Date()) + ".zip"));
        findViewById(R.id.btStoreRecoveryRestart).setOnClickListener(v -> startAgain());
    }

    private void writeCopy(Uri target) {
        // Null when the worker backed out of the picker.
        if (target == null) return;
        message.setText(R.string.store_recovery_copying_msg);
        // Read on the main thread before the copy starts, and handed to the worker thread.
        final File files = getFilesDir();
        final String readme = getString(R.string.store_recovery_readme);
        // A large store takes a while to zip, so it is written off the main thread.
        new Thread(() -> {
            String result;
            // The stream is closed when the copy ends, whether it succeeded or failed.
            try (OutputStream out = getContentResolver().openOutputStream(target)) {
                StoreRecovery.Copy copy = StoreRecovery.writeCopy(out, StoreRecovery.storeDir(files),
                        StoreRecovery.instancesDir(files), CoreFormBackups.folder(files), readme);
                result = getString(R.string.store_recovery_copied_msg, copy.storeFiles, copy.formFiles);
            } catch (IOException | RuntimeException e) {
                // An exception without a message is shown as "null".
                result = getString(R.string.store_recovery_copy_failed_msg, String.valueOf(e.getMessage()));
            }
            final String shown = result;
            runOnUiThread(() -> message.setText(shown));
        }, "store-copy").start();
    }

    /** Sets the store and the forms aside, opens a new store and goes back to the first screen. */
    private void startAgain() {
        File files = getFilesDir();
        try {
            // On failure nothing is reopened, and the worker stays here with the reason.
            StoreRecovery.setAside(StoreRecovery.storeDir(files), StoreRecovery.instancesDir(files), new Date());
        } catch (IOException e) {
            message.setText(getString(R.string.store_recovery_set_aside_failed_msg, e.getMessage()));
            return;
        }
        // The store still does not open: the worker stays on this screen and can copy or try
        // again.
        if (!((ApplicationInit) getApplication()).initDatabases()) {
            message.setText(R.string.store_recovery_still_closed_msg);
            return;
        }
        // With a new, empty store the first screen leads to the tablet's setup.
        finish();
        SignInGate.openSignIn(this);
    }
}
