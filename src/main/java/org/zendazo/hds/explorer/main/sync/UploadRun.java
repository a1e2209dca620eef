package org.zendazo.hds.explorer.main.sync;

import android.content.Context;
import android.os.AsyncTask;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mz.betainteractive.io.readers.FileIO;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.io.AcceptedCorrections;
import org.zendazo.hds.explorer.io.CoreBatchResponse;
import org.zendazo.hds.explorer.io.CoreUploadBatches;
import org.zendazo.hds.explorer.io.CoreUploadOrder;
import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.io.DeletedLocationNumbers;
import org.zendazo.hds.explorer.io.DependencyRetry;
import org.zendazo.hds.explorer.io.LastUploadTime;
import org.zendazo.hds.explorer.io.MemberIdChangeText;
import org.zendazo.hds.explorer.io.MemberIdClash;
import org.zendazo.hds.explorer.io.ReturnedRecords;
import org.zendazo.hds.explorer.io.SyncUploadAddOnObservationsTask;
import org.zendazo.hds.explorer.io.SyncUploadCoreBatchTask;
import org.zendazo.hds.explorer.io.SyncUploadEntitiesTask;
import org.zendazo.hds.explorer.io.UploadRejection;
import org.zendazo.hds.explorer.io.UploadRejectionText;
import org.zendazo.hds.explorer.io.UploadResponse;
import org.zendazo.hds.explorer.io.UploadVerdictMessages;
import org.zendazo.hds.explorer.io.UploadVerdicts;
import org.zendazo.hds.explorer.io.addon.AddOnUploadResponse;
import org.zendazo.hds.explorer.log.DeviceLogUpload;
import org.zendazo.hds.explorer.log.DeviceLogs;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;

/**
 * One upload of everything the tablet owes the server, run away from the screen: pending code
 * changes finished, core forms in batches (one at a time when the server has no batch endpoint)
 * with each answer applied, add-on observations, deleted location numbers, the server's
 * verdicts and returned records, then the device logs. Gives the lines to show.
 */
final class UploadRun {

    private final Context context;
    private final BoxStore store;
    private final String url;
    private final String user;
    private final String pass;
    private final List<String> lines = new ArrayList<>();
    /**
     * Counts accepted core forms. A form refused as a dependency and accepted in a later pass is
     * counted here and in refused.
     */
    private int sent;
    /**
     * Counts every core refusal, including code clashes and dependency refusals that are retried
     * later.
     */
    private int refused;

    UploadRun(Context context, BoxStore store, String url, String user, String pass) {
        this.context = context;
        this.store = store;
        this.url = url;
        this.user = user;
        this.pass = pass;
    }

    /** Uploads everything owed and gives the result lines, the summary first. */
    List<String> run() {
        // Files still holding codes changed earlier must not be sent with the old codes.
        MemberIdClash.finishFiles(store);
        Set<String> unfinished = MemberIdClash.unfinishedFiles(store);
        List<CoreCollectedData> owed = new ArrayList<>();
        for (CoreCollectedData record : store.boxFor(CoreCollectedData.class).getAll()) {
            // A record is sent only when it is owed, not flagged by
            // ReturnedRecords.notOnThisTablet, and not tied to an unfinished file.
            if (CoreUploadStatus.isOwed(record) && !ReturnedRecords.notOnThisTablet(record)
                    && !MemberIdClash.isUnfinished(record, unfinished)) {
                owed.add(record);
            }
        }

        // Forms refused because a form they build on was not there yet go again in later passes,
        // while each pass gets something accepted.
        DependencyRetry<CoreCollectedData> retry = new DependencyRetry<>();
        // The order is worked out from each form's file contents, read through FileIO.
        List<CoreCollectedData> round = CoreUploadOrder.sort(owed, r -> new FileIO(r.formFilename).readFile());
        while (!round.isEmpty()) {
            // Batches are cut by the byte size of each record.
            for (List<CoreCollectedData> batch : new CoreUploadBatches<CoreCollectedData>()
                    .cut(round, r -> SyncUploadCoreBatchTask.bytesOf(context, r))) {
                // When the url is already known to lack the batch endpoint, the batch call is
                // skipped. A batch call that reports unsupported is sent again one form at a time.
                SyncUploadCoreBatchTask.Result result = CoreBatchResponse.isKnownUnsupported(url)
                        ? oneByOne(batch) : finish(new SyncUploadCoreBatchTask(context, url, user, pass, batch, null));
                if (result.unsupported) result = oneByOne(batch);
                // Records and responses are parallel lists, so index i of each belongs to the same
                // form.
                for (int i = 0; i < result.records.size(); i++) {
                    apply(result.records.get(i), result.responses.get(i), retry);
                }
            }
            // Only forms queued through refusedAsDependency come back, sorted the same way. An
            // empty pass ends the loop.
            round = CoreUploadOrder.sort(retry.nextPass(), r -> new FileIO(r.formFilename).readFile());
        }

        // Add-on observations go only after every core pass, so they are sent after the forms they
        // may belong to.
        AddOnUploadResponse addOns = finish(new SyncUploadAddOnObservationsTask(context, url, user, pass, null));
        // The device headers are read once and shared by the three calls below.
        Map<String, String> headers = AndroidDeviceInfo.read(context).headers();
        DeletedLocationNumbers.send(store, url, user, pass, headers);
        UploadVerdicts.fetchAndApply(store, url, user, pass, headers,
                context.getString(R.string.sync_upload_refused_fallback_lbl), new File(context.getFilesDir(), "returns"));
        // The run ends with the device logs, so the server sees what the tablet went through.
        DeviceLogUpload.send(DeviceLogs.folder(context), DeviceLogs.header(), url, user, pass, headers);

        // The finish time is stored only when at least one core form was accepted. Add-on results
        // do not count.
        if (sent > 0) {
            android.content.SharedPreferences prefs = context.getSharedPreferences(LastUploadTime.PREFS, Context.MODE_PRIVATE);
            // The contains check makes a missing key give null rather than a date at time 0.
            Date before = prefs.contains(LastUploadTime.KEY_FINISHED_AT)
                    ? new Date(prefs.getLong(LastUploadTime.KEY_FINISHED_AT, 0)) : null;
            prefs.edit().putLong(LastUploadTime.KEY_FINISHED_AT, LastUploadTime.latest(before, new Date()).getTime()).apply();
        }
        // Inserted at index 0 after all other lines, so the summary shows first though it is
        // written last.
        lines.add(0, context.getString(R.string.sync_upload_done_lbl, sent, refused,
                addOns.getAccepted(), addOns.getRejected()));
        if (addOns.getTransportError() != null) lines.add(addOns.getTransportError());
        return lines;
    }

    private SyncUploadCoreBatchTask.Result oneByOne(List<CoreCollectedData> batch) {
        // Gives the same Result shape as the batch task, so callers treat both alike.
        return finish(new SyncUploadEntitiesTask(context, url, user, pass, batch, null));
    }

    /** Runs the task on this thread, which is already away from the screen. */
    private static <R> R finish(AsyncTask<Void, Integer, R> task) {
        // Any failure, interruption included, ends the whole run as an IllegalStateException. The
        // later steps, the device logs among them, are then not sent.
        try {
            return task.executeOnExecutor(Runnable::run).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the server's answer into the form, renumbering a clashing member or queuing a dependency. */
    private void apply(CoreCollectedData record, UploadResponse response, DependencyRetry<CoreCollectedData> retry) {
        // Each answer is saved at once, so forms answered before a failure keep their state.
        Box<CoreCollectedData> box = store.boxFor(CoreCollectedData.class);
        if (!response.hasErrors()) {
            record.uploaded = true;
            record.uploadedWithError = false;
            record.uploadedError = null;
            record.uploadedErrorClass = null;
            record.uploadedErrorMessages = null;
            // A returned form sent again is corrected: it no longer reads returned.
            record.uploadReturned = false;
            record.uploadedDate = new Date();
            box.put(record);
            // A one-item list, since removeRowsOf takes a list.
            List<CoreCollectedData> accepted = new ArrayList<>();
            accepted.add(record);
            AcceptedCorrections.removeRowsOf(store, accepted);
            // Marks progress in this pass, which lets dependency refusals be tried again.
            retry.accepted();
            sent++;
            return;
        }
        // Clears uploaded, so a form accepted earlier and refused now reads as not uploaded.
        record.uploaded = false;
        record.uploadedWithError = true;
        record.uploadedError = response.getErrors();
        record.uploadedErrorClass = response.getErrorClass();
        record.uploadedErrorMessages = UploadVerdictMessages.toJson(response.getMessages());
        box.put(record);
        refused++;
        // A code clash returns before the dependency check, so it is never retried in this run.
        if (MemberIdClash.CLASS_ID_CLASH.equals(response.getErrorClass())) {
            MemberIdClash.Outcome outcome = MemberIdClash.resolve(store, record, response.getIdClash());
            // When the outcome is not blocked and carries no change, no line is added.
            if (outcome.result == MemberIdClash.Result.BLOCKED) lines.add(MemberIdChangeText.blocked(context, outcome));
            else if (outcome.change != null) lines.add(MemberIdChangeText.line(context, outcome.change));
            return;
        }
        UploadRejection rejection = UploadRejection.of(response);
        // Only dependency refusals are retried. Every other refusal waits for the next run.
        if (rejection == UploadRejection.DEPENDENCY) retry.refusedAsDependency(record);
        lines.add(record.formEntityCode + ": " + UploadRejectionText.line(context, rejection, response.getErrors()));
    }
}
