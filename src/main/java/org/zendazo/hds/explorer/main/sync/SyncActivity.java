/*
 * Shows one row per DownloadPart with a state line built from the stored SyncReport records, and
 * starts downloads and uploads from its buttons. Each start goes through DownloadJob to decide
 * whether to upload first, ask which forms to get, or offer to add the related parts. The
 * DownloadRun then accepts or refuses the job. Accepted jobs run on one background thread. Their
 * end is posted back to the main thread, which redraws the states and asks the run for its next
 * job. Uploads share that thread and, when a download waits on them, call it back only once
 * nothing is left to send.
 */
package org.zendazo.hds.explorer.main.sync;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.objectbox.BoxStore;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.io.ChosenForms;
import org.zendazo.hds.explorer.io.ServerDownload;
import org.zendazo.hds.explorer.io.testing.TestFormsSync;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.SyncReport;
import org.zendazo.hds.explorer.model.enums.SyncEntity;
import org.zendazo.hds.explorer.model.enums.SyncStatus;
import org.zendazo.hds.explorer.settings.ServerTextsLoader;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.explorer.widget.ListPickerDialog;

/**
 * The sync screen: one row per download part with how its last download ended, a download
 * button per row, and buttons to download every part or stop a run between parts.
 */
public class SyncActivity extends AppCompatActivity {

    /**
     * Shared by every start and every finished job: it decides whether a job may begin and hands
     * out the next one, which is how a run over every part moves from job to job.
     */
    private final DownloadRun run = new DownloadRun();
    /**
     * One state TextView per part, filled in onCreate and rewritten by showStates after each job.
     */
    private final Map<DownloadPart, TextView> states = new EnumMap<>(DownloadPart.class);
    /**
     * A single thread, so an upload and the downloads queued after it never overlap and run in the
     * order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Used to bring worker results back to the UI thread, where views and dialogs may be touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate; every other method reads it, so none may run before onCreate.
     */
    private BoxStore store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);
        setTitle(R.string.sync_title);
        store = ObjectBoxDatabase.get();
        LinearLayout rows = findViewById(R.id.syncParts);
        for (DownloadPart part : DownloadPart.values()) {
            LinearLayout row = new LinearLayout(this);
            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText(part.getTitleId());
            TextView state = new TextView(this);
            states.put(part, state);
            text.addView(title);
            text.addView(state);
            // A width of 0 with weight 1 lets the title and state take the space the button
            // leaves.
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button download = new Button(this);
            download.setText(R.string.sync_download_lbl);
            // Each click handler captures the loop's own part, so row n always downloads part n.
            download.setOnClickListener(v -> downloadPart(part));
            row.addView(download);
            rows.addView(row);
        }
        findViewById(R.id.btSyncAll).setOnClickListener(v -> downloadEverything());
        findViewById(R.id.btSyncStop).setOnClickListener(v -> run.stop());
        findViewById(R.id.btSyncUpload).setOnClickListener(v -> upload(null));
        // Called only after the loop, because it writes into the TextViews the loop put in states.
        showStates();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running job and drops queued ones. Results still posted later are stopped
        // by the isDestroyed checks.
        worker.shutdownNow();
        super.onDestroy();
    }

    /** Each row's state: never downloaded, the first failure of its legs, or when it last finished. */
    private void showStates() {
        Map<SyncEntity, SyncReport> reports = new EnumMap<>(SyncEntity.class);
        // Keyed by reportId, so if two reports share an entity, the one later in getAll replaces
        // the earlier.
        for (SyncReport report : store.boxFor(SyncReport.class).getAll()) reports.put(report.reportId, report);
        for (DownloadPart part : DownloadPart.values()) {
            String text = null;
            SyncReport last = null;
            // Any leg with no report shows "never", even over an earlier failure. Otherwise the
            // first failed leg's description is shown, and otherwise the newest date wins. For
            // example, legs synced at 09:00 and 10:00 show 10:00, and a failed second leg shows
            // its description.
            for (SyncEntity leg : part.legs()) {
                SyncReport report = reports.get(leg);
                if (report == null) text = getString(R.string.sync_state_never_lbl);
                else if (report.status == SyncStatus.STATUS_SYNC_ERROR && text == null) text = getString(R.string.sync_state_failed_lbl, report.description);
                else if (last == null || report.date.after(last.date)) last = report;
            }
            // Uses the device's default locale date and time style; stays null when the part has
            // no legs.
            if (text == null && last != null) text = getString(R.string.sync_state_done_lbl, DateFormat.getDateTimeInstance().format(last.date));
            states.get(part).setText(text);
        }
    }

    private void downloadPart(DownloadPart part) {
        // The decision uses the counts of data not yet uploaded, read now from the store.
        switch (DownloadJob.startOf(part, PendingUploads.counts(store))) {
            case UPLOAD_FIRST:
                // The download would replace what the unsent forms build on, so they go first.
                upload(() -> downloadPart(part));
                break;
            case CHOOSE_FORMS:
                chooseForms(part);
                break;
            case ASK_TOGETHER:
                List<String> titles = new ArrayList<>();
                // Names every related part in one question, for example "Households, Members".
                for (DownloadPart other : part.related()) titles.add(getString(other.getTitleId()));
                DialogFactory together = DialogFactory.createMessageYN(this, null,
                        getString(R.string.sync_ask_together_lbl, String.join(", ", titles)),
                        getString(R.string.sync_together_yes_lbl), getString(R.string.sync_together_no_lbl),
                        new DialogFactory.OnYesNoClickListener() {
                            @Override
                            public void onYesClicked() {
                                // Yes downloads the part together with the parts shown in the
                                // question, as one job.
                                startRow(DownloadJob.of(part.together()));
                            }

                            @Override
                            public void onNoClicked() {
                                // No downloads only the tapped part.
                                startRow(DownloadJob.of(part));
                            }
                        });
                // Going back downloads nothing.
                together.setCloseDeclines(false);
                // setCloseDeclines(false) keeps a back press from counting as the No answer.
                together.show();
                break;
            default:
                // Any other start downloads just this part with all forms.
                startRow(DownloadJob.of(part));
        }
    }

    /** Lets the user tick the forms to download, from those the tablet knows; with none known, all come. */
    private void chooseForms(DownloadPart part) {
        List<Form> forms = store.boxFor(Form.class).getAll();
        if (forms.isEmpty()) {
            startRow(DownloadJob.of(part));
            return;
        }
        // ids follows the order of forms, and ticked starts all false, so the picker opens with
        // nothing ticked.
        String[] ids = new String[forms.size()];
        boolean[] ticked = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) ids[i] = forms.get(i).formId;
        ListPickerDialog.multi(this, R.string.sync_choose_forms_lbl, ids, ticked, R.string.sync_download_lbl, positions -> {
            List<String> chosen = new ArrayList<>();
            for (int i : positions) chosen.add(ids[i]);
            // Confirming with nothing ticked starts no download.
            if (!chosen.isEmpty()) startRow(DownloadJob.ofChosenForms(chosen, new ArrayList<>()));
        }).show();
    }

    private void downloadEverything() {
        // Retried from upload's callback. That callback does not come while data is still pending,
        // so this cannot loop.
        if (DownloadJob.startOfEverything(PendingUploads.counts(store)) == DownloadJob.Start.UPLOAD_FIRST) {
            upload(this::downloadEverything);
            return;
        }
        // When the run refuses, for example because a job is already going, nothing starts;
        // otherwise its first job begins.
        if (run.startAll(DownloadJob.everything())) next((DownloadJob) run.current());
    }

    private void startRow(DownloadJob job) {
        // A job the run refuses is dropped without a message.
        if (run.startRow(job)) download(job);
    }

    private void next(DownloadJob job) {
        // The run is told the job has begun before it is queued on the worker.
        run.rowOfAllStarted(job);
        download(job);
    }

    /** Downloads the job's legs away from the screen, then starts the run's next job, if any. */
    private void download(DownloadJob job) {
        // Read on the main thread before queuing, so the worker gets a fixed URL for this job.
        String url = Queries.getApplicationParamValue(store.boxFor(ApplicationParam.class), "app-url");
        // A job without form ids downloads every form.
        ChosenForms chosen = job.formIds == null ? ChosenForms.all() : ChosenForms.of(job.formIds);
        worker.execute(() -> {
            boolean failed = false;
            for (SyncReport report : new ServerDownload(store, url, UserSession.getUsername(), UserSession.getPassword(),
                    new File(getCacheDir(), "download"), new File(Bootstrap.getFormsPath(this))).run(job.legs(), chosen)) {
                // One report per leg. A single report not STATUS_SYNCED marks the whole job
                // failed; no reports leaves it not failed.
                failed |= report.status != SyncStatus.STATUS_SYNCED;
            }
            // The settings name the user's test forms; their drafts come along with them.
            if (job.contains(DownloadPart.SETTINGS)) {
                // Runs after every leg and does not change failed.
                TestFormsSync.run(this, url, UserSession.getUsername(), UserSession.getPassword());
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            boolean failedAtEnd = failed;
            main.post(() -> finished(job, failedAtEnd));
        });
    }

    private void finished(DownloadJob job, boolean failed) {
        // The settings bring the server's texts, which the screens show from now on.
        if (job.contains(DownloadPart.SETTINGS)) ServerTextsLoader.load();
        // A screen left while the job ran has stopped its worker and shows nothing more.
        if (isDestroyed()) return;
        showStates();
        // The run returns the next job of a run over every part, or null when it has none.
        Object next = run.rowFinished(job, failed);
        if (next != null) {
            next((DownloadJob) next);
        } else if (!run.isActive() && !run.notSynchronized().isEmpty()) {
            message(getString(R.string.sync_not_all_lbl, run.notSynchronized().size()));
        }
    }

    /**
     * Uploads what the tablet owes away from the screen and shows the result lines; then, when
     * everything went, carries on with {@code then}.
     */
    private void upload(Runnable then) {
        // Read on the main thread, like in download.
        String url = Queries.getApplicationParamValue(store.boxFor(ApplicationParam.class), "app-url");
        // Shown before the work is queued, and stays up while the worker is busy.
        message(getString(R.string.sync_upload_running_lbl));
        worker.execute(() -> {
            // Runs on the worker thread, after any download already queued there.
            List<String> lines = new UploadRun(this, store, url, UserSession.getUsername(), UserSession.getPassword()).run();
            main.post(() -> {
                if (isDestroyed()) return;
                // A download still blocked by unsent data is not started again, so a refusal cannot
                // loop; the worker is told why it did not start.
                boolean blocked = then != null && PendingUploads.counts(store).hasAny();
                // Pending counts are read again after the upload. Anything still unsent blocks the
                // callback, and the list of result lines gets one line saying why.
                if (blocked) lines.add(getString(R.string.sync_upload_first_lbl));
                message(String.join("\n", lines));
                // With a null callback, as from the upload button, nothing is blocked and nothing
                // follows.
                if (then != null && !blocked) then.run();
            });
        });
    }

    private void message(String text) {
        // Each call opens its own info dialog, so the running message and the results each get
        // one.
        DialogFactory.createMessageInfo(this, null, text).show();
    }
}
