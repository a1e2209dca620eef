/*
 * Uploads completed add-on records from a background thread and writes the server's verdicts back
 * onto them. It picks the pending or selected records and reorders them with
 * AddOnUploadPasses.parentsFirst. It then reads each record's saved form instance from disk and
 * turns it into a payload, marking any record that cannot be read or prepared as FAILED locally.
 * Prepared records are stored as PENDING, their media files gathered by uuid, and posted in the
 * requests AddOnMediaUpload groups them into, with records that AddOnUploadPasses holds back sent
 * once more and the replies merged. Each verdict becomes SYNCED or FAILED on its record, and a
 * summary reaches the listener on the main thread.
 */
package org.zendazo.hds.explorer.io;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mz.betainteractive.io.readers.FileIO;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.addon.AddOnMediaUpload;
import org.zendazo.hds.explorer.io.addon.AddOnObservationEnvelope;
import org.zendazo.hds.explorer.io.addon.AddOnObservationPayload;
import org.zendazo.hds.explorer.io.addon.AddOnObservationResponseException;
import org.zendazo.hds.explorer.io.addon.AddOnObservationResult;
import org.zendazo.hds.explorer.io.addon.AddOnObservationResultParser;
import org.zendazo.hds.explorer.io.addon.AddOnObservationResults;
import org.zendazo.hds.explorer.io.addon.AddOnRejectionTally;
import org.zendazo.hds.explorer.io.addon.AddOnSyncStatus;
import org.zendazo.hds.explorer.io.addon.AddOnUploadPasses;
import org.zendazo.hds.explorer.io.addon.AddOnUploadResponse;
import org.zendazo.hds.explorer.io.addon.AddOnUploadSelection;
import org.zendazo.hds.explorer.io.addon.InstanceTimestamps;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;
import org.zendazo.hds.forms.main.OnScreenTime;
import org.zendazo.hds.forms.utilities.DeviceIdentity;

/**
 * Uploads completed add-on observations to the server, together with their media files.
 *
 * Records whose saved answers cannot be read or prepared are marked FAILED locally; the rest are
 * posted to the server and marked from its reply.
 */
public class SyncUploadAddOnObservationsTask extends AsyncTask<Void, Integer, AddOnUploadResponse> {

    /**
     * Pattern for every timestamp in the payload, with millisecond precision; SimpleDateFormat
     * renders it in the device's default time zone because none is set.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Joined to baseurl by plain string concatenation in post().
     */
    private static final String API_PATH = "/api/import/observations";

    /**
     * Called from onPostExecute, so on the main thread, once per run with the summary response;
     * the task skips it when the listener is null.
     */
    public interface Listener {
        void onModuleUploadFinished(AddOnUploadResponse response);
    }

    private final Context context;
    private final String baseurl;
    private final String username;
    private final String password;
    /**
     * Ids are kept instead of the passed objects so doInBackground reloads current copies from the
     * box; null stands for no selection, while an empty list still goes through findSelected.
     */
    private final List<Long> selectedIds;
    private final Listener listener;

    /**
     * Both boxes are taken from the shared ObjectBox store when the task is constructed.
     */
    private final Box<AddOnCollectedData> boxCollected;
    private final Box<Visit> boxVisits;

    public SyncUploadAddOnObservationsTask(Context context, String baseurl, String username, String password,
                                           Listener listener) {
        // Passes a null selection, so doInBackground uploads every pending record.
        this(context, baseurl, username, password, null, listener);
    }

    /**
     * @param selected the records to upload; null uploads every pending record.
     */
    public SyncUploadAddOnObservationsTask(Context context, String baseurl, String username, String password,
                                           List<AddOnCollectedData> selected, Listener listener) {
        this.context = context;
        this.baseurl = baseurl;
        this.username = username;
        this.password = password;
        // The list is created only when a selection was given, keeping null as the marker that
        // doInBackground reads as all pending records.
        this.selectedIds = selected == null ? null : new ArrayList<>();
        if (selected != null) {
            for (AddOnCollectedData collected : selected) {
                this.selectedIds.add(collected.id);
            }
        }
        this.listener = listener;

        boxCollected = ObjectBoxDatabase.get().boxFor(AddOnCollectedData.class);
        boxVisits = ObjectBoxDatabase.get().boxFor(Visit.class);
    }

    /** Completed records still pending upload that were not returned as not here, oldest first. */
    public static List<AddOnCollectedData> findPending(Box<AddOnCollectedData> box) {
        List<AddOnCollectedData> pending = new ArrayList<>();

        // The query only sorts by createdDate to give the oldest-first order; the filtering below
        // runs in memory over every stored record.
        Query<AddOnCollectedData> query = box.query().order(AddOnCollectedData_.createdDate).build();

        for (AddOnCollectedData collected : query.find()) {
            // All three conditions must hold: the record is completed, it is not flagged
            // returnedNotHere, and AddOnSyncStatus treats its syncStatus as pending.
            if (collected.isCompleted()
                    && !collected.returnedNotHere
                    && AddOnSyncStatus.isPendingUpload(collected.syncStatus)) {
                pending.add(collected);
            }
        }

        return pending;
    }

    // ------ SYNC-UPLOAD PROCESS ------

    @Override
    protected AddOnUploadResponse doInBackground(Void... voids) {
        // The selection is resolved and reordered before any file is read, so payloads and
        // requests follow the order parentsFirst returns.
        List<AddOnCollectedData> records = AddOnUploadPasses.parentsFirst(
                selectedIds == null ? findPending(boxCollected) : findSelected());
        // An empty set ends the run with no status changes and no network call.
        if (records.isEmpty()) {
            return AddOnUploadResponse.nothingToUpload();
        }

        List<AddOnObservationPayload> payloads = new ArrayList<>();
        // Lets send() find each record's payload by uuid; a second record with the same uuid would
        // replace the first one's payload.
        Map<String, AddOnObservationPayload> byUuid = new LinkedHashMap<>();
        List<AddOnCollectedData> prepared = new ArrayList<>();
        // apply() later appends server rejections to this list and treats its starting size as the
        // number of local rejections.
        List<String> lines = new ArrayList<>(); //one message per failed record

        for (AddOnCollectedData collected : records) {
            String instanceXml = null;
            try {
                // A null formFilename leaves instanceXml null, which takes the same FAILED path as
                // a file that could not be read.
                if (collected.formFilename != null) {
                    instanceXml = new FileIO(collected.formFilename).readFile();
                }
            } catch (RuntimeException e) {
                //kept as null: the file could not be read
            }

            // Blank content counts as unreadable; the record is saved as FAILED at once and
            // skipped, with syncErrorClass cleared because no server verdict exists.
            if (instanceXml == null || instanceXml.trim().isEmpty()) {
                collected.syncStatus = "FAILED";
                collected.syncError = "The saved answers for this record could not be read on this device (" + collected.formFilename + ")";
                collected.syncErrorClass = null;
                boxCollected.put(collected);
                lines.add(describe(collected) + ": " + collected.syncError);
                continue;
            }

            AddOnObservationPayload payload;
            String problem;
            try {
                payload = toPayload(collected, instanceXml);
                // problemOf returns null when the payload is fit to send; any other text becomes
                // the record's error below.
                problem = AddOnObservationEnvelope.problemOf(payload);
            } catch (RuntimeException e) {
                Log.e("moduleupload", "could not prepare " + describe(collected), e);
                payload = null;
                //a record that cannot be prepared must not sink the rest of the batch
                problem = "This record could not be prepared for upload: " + e;
            }
            // Same local FAILED path as an unreadable file, except that the stored message is the
            // problem text.
            if (problem != null) {
                collected.syncStatus = "FAILED";
                collected.syncError = problem;
                collected.syncErrorClass = null;
                boxCollected.put(collected);
                lines.add(describe(collected) + ": " + collected.syncError);
                continue;
            }

            // The three collections grow together, so every record in prepared has its payload in
            // byUuid.
            payloads.add(payload);
            byUuid.put(collected.uuid, payload);
            prepared.add(collected);
        }

        // With nothing left to send, the local failures are reported as rejections without
        // contacting the server; three unreadable records give applied(0, 3, 0, lines).
        if (payloads.isEmpty()) {
            //every rejection was local
            return AddOnUploadResponse.applied(0, lines.size(), 0, lines);
        }

        // Every prepared record is stored as PENDING before anything is posted, and records that
        // get no verdict later keep this status.
        for (AddOnCollectedData collected : prepared) {
            collected.syncStatus = "PENDING";
            boxCollected.put(collected);
        }

        // May be null; it is handed to AddOnMediaUpload.entriesOf as it is.
        File instancesFolder = instancesFolder();

        //media files to attach, by record uuid
        Map<String, List<AddOnMediaUpload.Entry>> owed = new HashMap<>();
        // Only records with at least one media entry get a key in owed, so owed.containsKey tells
        // send() whether a record carries files.
        for (AddOnCollectedData collected : prepared) {
            List<AddOnMediaUpload.Entry> entries =
                    AddOnMediaUpload.entriesOf(collected.uuid, collected.mediaFiles, instancesFolder);
            if (!entries.isEmpty()) {
                owed.put(collected.uuid, entries);
            }
        }

        // The first pass sends every prepared record.
        SendOutcome first = send(prepared, byUuid, owed);

        // results is null only when no request in the first pass succeeded; if a later request
        // fails, the results merged so far are kept and applied.
        if (first.results == null) {
            //no reply could be read: the records stay PENDING
            return AddOnUploadResponse.transportFailure(first.error, prepared.size());
        }

        AddOnObservationResults results = first.results;
        // sendAgain chooses, from the first pass's results and a fresh run from newRun(), the
        // records to post once more; at most one extra pass is made.
        List<AddOnCollectedData> holding = AddOnUploadPasses.sendAgain(
                AddOnUploadPasses.newRun(), prepared, results);
        if (!holding.isEmpty()) {
            // The second pass reuses byUuid and owed, so the same payloads and media are sent
            // again; only its results are kept, not its error text.
            results = AddOnUploadPasses.merge(results, send(holding, byUuid, owed).results);
        }

        // A partial set of verdicts is applied as well; records missing from it are counted as
        // having no result.
        return apply(prepared, results, lines, owed);
    }

    /**
     * Posts the records in the requests AddOnMediaUpload groups them into and merges the results.
     * Stops at the first request that fails.
     */
    private SendOutcome send(List<AddOnCollectedData> records,
                             Map<String, AddOnObservationPayload> byUuid,
                             Map<String, List<AddOnMediaUpload.Entry>> owed) {
        SendOutcome out = new SendOutcome();

        // The predicate tells AddOnMediaUpload which records carry media, and its grouping decides
        // how many requests are posted.
        for (List<AddOnCollectedData> request : AddOnMediaUpload.requests(records, r -> owed.containsKey(r.uuid))) {
            List<AddOnObservationPayload> payloads = new ArrayList<>();
            List<AddOnMediaUpload.Entry> req = new ArrayList<>();
            for (AddOnCollectedData record : request) {
                AddOnObservationPayload payload = byUuid.get(record.uuid);
                // A record with no payload in byUuid is skipped without a message.
                if (payload == null) continue;
                payloads.add(payload);
                if (owed.containsKey(record.uuid)) {
                    req.addAll(owed.get(record.uuid));
                }
            }
            // A request left without payloads posts nothing.
            if (payloads.isEmpty()) continue;

            try {
                // req holds only the media entries of this request's records.
                HttpOutcome response = post(AddOnObservationEnvelope.build(payloads), req);
                // An HTTP or transport error ends the pass; out keeps the results of the requests
                // that succeeded before it.
                if (response.error != null) {
                    out.error = response.error;
                    return out;
                }
                // On the first successful request out.results is still null when it is passed to
                // merge.
                out.results = AddOnUploadPasses.merge(
                        out.results, AddOnObservationResultParser.parse(response.body));
            } catch (IllegalArgumentException | AddOnObservationResponseException e) {
                //the envelope could not be built, or the reply cannot be read
                Log.e("moduleupload", "could not send or read a request", e);
                // The exception message becomes the pass's error, the same way an HTTP error does.
                out.error = e.getMessage();
                break;
            }
        }

        return out;
    }

    /** Null when the instances path cannot be resolved */
    private File instancesFolder() {
        try {
            // Any runtime exception from Bootstrap.getInstancesPath yields null instead of failing
            // the run.
            return new File(Bootstrap.getInstancesPath(context));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<AddOnCollectedData> findSelected() {
        List<AddOnCollectedData> records = new ArrayList<>();

        for (Long id : selectedIds) {
            // ObjectBox's Box.get returns null for an id that no longer exists, and isSelectable
            // receives that value.
            AddOnCollectedData collected = boxCollected.get(id);
            // Records that are not selectable are dropped without a message.
            if (AddOnUploadSelection.isSelectable(collected)) {
                records.add(collected);
            }
        }

        //adds the pending parents the selected records depend on
        return AddOnUploadPasses.withOwedParents(records, findPending(boxCollected));
    }

    /**
     * Writes the server's reply into the records themselves: accepted ones become SYNCED, rejected
     * ones FAILED with their reason kept on disk.
     */
    private AddOnUploadResponse apply(List<AddOnCollectedData> sent, AddOnObservationResults results,
                                      List<String> lines, Map<String, List<AddOnMediaUpload.Entry>> owed) {
        AddOnRejectionTally tally = new AddOnRejectionTally();
        int accepted = 0;

        // Each local failure adds a null class to the tally first; two local failures and one
        // server rejection give three tally entries.
        for (int i = 0; i < lines.size(); i++) { //these never reached the server
            tally.add(null);
        }

        // One timestamp is shared by every record accepted in this run.
        Date now = new Date();
        int noResult = 0;

        for (AddOnCollectedData collected : sent) {
            AddOnObservationResult result = results.get(collected.uuid);
            // The record is left untouched, so it stays PENDING in the store.
            if (result == null) {
                noResult++; //no verdict in the reply: counted apart, not as a failure
                continue;
            }

            //names of the media files that could not be sent
            List<AddOnMediaUpload.Entry> held = owed.get(collected.uuid);
            // A record without media in owed gets an empty list and so a null mediaNotSent.
            List<String> notSent = held == null
                    ? new ArrayList<String>()
                    : AddOnMediaUpload.missingNames(held);
            // Set on every record with a verdict, rejected ones included; missing files "a.jpg"
            // and "b.mp3" give "a.jpg, b.mp3".
            collected.mediaNotSent = notSent.isEmpty() ? null : TextUtils.join(", ", notSent);

            if (result.isAccepted()) {
                collected.syncStatus = "SYNCED";
                collected.syncError = null;
                collected.syncErrorClass = null;
                collected.uploadedDate = now;
                accepted++;
            } else {
                collected.syncStatus = "FAILED";
                // The error text and the rejection class both come from the server's verdict.
                collected.syncError = result.getErrorText();
                collected.syncErrorClass = result.getRejectionClass();
                tally.add(collected.syncErrorClass);
                lines.add(describe(collected) + ": " + collected.syncError);
            }
            // Each record with a verdict is saved once, after all its fields are set.
            boxCollected.put(collected);
        }

        return AddOnUploadResponse.applied(accepted, tally, noResult, lines);
    }

    // ------ TRANSFORM TO PAYLOAD ------

    private AddOnObservationPayload toPayload(AddOnCollectedData collected, String instanceXml) {
        AddOnObservationPayload payload = new AddOnObservationPayload(collected.uuid);

        payload.formId = collected.formId;
        payload.formVersion = collected.formVersion;

        payload.visitCode = collected.visitCode;
        payload.householdCode = collected.householdCode;
        payload.memberCode = collected.memberCode;
        payload.parentUuid = collected.parentUuid;

        payload.fieldWorker = collected.collectedBy;
        // otherStarter derives the value from both startedBy and collectedBy.
        payload.startedBy = AddOnObservationEnvelope.otherStarter(collected.startedBy, collected.collectedBy);

        //falls back to this device's identity when the record has none stored
        payload.deviceId = collected.deviceId != null ? collected.deviceId : deviceId();

        payload.status = collected.status;

        // recordedAt may query the visits box, so each prepared record can cost one lookup.
        payload.recordedAt = format(recordedAt(collected));
        //start and end come from the instance, else from the record's own dates
        payload.startedAt = firstNonNull(InstanceTimestamps.startOf(instanceXml), format(collected.createdDate));
        payload.completedAt = firstNonNull(InstanceTimestamps.endOf(instanceXml), format(collected.completedDate));

        // The on-screen time is read from the instance XML, not from the record.
        payload.onScreenSeconds = OnScreenTime.read(instanceXml);

        //the whole form is sent
        payload.instanceXml = instanceXml;

        return payload;
    }

    /**
     * The date of the visit the record belongs to; otherwise when it was completed, or else when it
     * was created.
     */
    private Date recordedAt(AddOnCollectedData collected) {
        Visit visit = null;
        if (collected.visitCode != null) {
            // The first visit with a matching code is used; no visit, or one without a visitDate,
            // falls through to the record's own dates.
            visit = boxVisits.query(Visit_.code.equal(collected.visitCode)).build().findFirst();
        }
        if (visit != null && visit.visitDate != null) {
            return visit.visitDate;
        }
        // When both dates are null the result is null, and format turns it into a null string.
        return collected.completedDate != null ? collected.completedDate : collected.createdDate;
    }

    private String format(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter is made on each call, so no instance is shared; Locale.US keeps the
        // digits and separators fixed.
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(date);
    }

    private static String firstNonNull(String a, String b) {
        // Only null falls through to b; an empty string counts as a value.
        return a != null ? a : b;
    }

    /**
     * The identity of this device, or null when it cannot be read.
     */
    private String deviceId() {
        try {
            // Any exception, checked or not, gives null, and toPayload then sends no device id.
            return DeviceIdentity.get(context);
        } catch (Exception e) {
            return null;
        }
    }

    // ------ NETWORK ------

    private static class HttpOutcome {
        /**
         * Exactly one of error and body is set by post().
         */
        String error;
        String body;
    }

    private HttpOutcome post(String xml, List<AddOnMediaUpload.Entry> media) {
        HttpOutcome out = new HttpOutcome();

        // The client comes from UploadHttpClient, so its settings are shared with other uploads.
        OkHttpClient client = UploadHttpClient.get();
        Request.Builder request = new Request.Builder()
                .url(baseurl + API_PATH)
                .header("Authorization", Credentials.basic(username, password))
                //the reply comes back as xml
                .header("Accept", "application/xml")
                //the envelope and any media files
                .post(AddOnMediaUpload.body(xml, media));

        // Device headers are added after Authorization and Accept, and Request.Builder.header
        // replaces any earlier value with the same name.
        for (Map.Entry<String, String> header : AndroidDeviceInfo.read(context).headers().entrySet()) {
            request.header(header.getKey(), header.getValue());
        }

        // try-with-resources closes the response, including on the early returns.
        try (Response response = client.newCall(request.build()).execute()) {
            ResponseBody body = response.body();
            // The body is read fully before the status is checked, so an error message can quote
            // it.
            String content = body != null ? response.body().string() : "";

            //a 403 carrying the refusal headers means the server refuses uploads from this app
            SyncRefusal refusal = response.code() == 403
                    ? SyncRefusal.of(response.header("X-HDS-Sync-Refused"), response.header("X-HDS-Min-Version-Code"))
                    : null;
            // A 403 without usable refusal headers gives a null refusal and falls through to the
            // generic HTTP error.
            if (refusal != null) {
                out.error = SyncRefusalText.message(context, refusal);
                return out;
            }

            // Any status outside 2xx becomes an error and leaves body unset.
            if (!response.isSuccessful()) {
                //keeps a trimmed copy of the server's answer in the error
                out.error = "HTTP " + response.code() + (content.isEmpty() ? "" : ": " + trim(content));
                return out;
            }

            out.body = content;
        } catch (IOException e) {
            Log.e("moduleupload", "upload failed", e);
            // Falls back to toString when the exception carries no message.
            out.error = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        return out;
    }

    private String trim(String text) {
        // Whitespace runs collapse to single spaces before the cut; a 250-character line becomes
        // its first 200 characters plus "...".
        String line = text.trim().replaceAll("\\s+", " ");
        return line.length() <= 200 ? line : line.substring(0, 200) + "...";
    }

    @Override
    protected void onPostExecute(AddOnUploadResponse response) {
        super.onPostExecute(response);
        if (listener != null) {
            listener.onModuleUploadFinished(response);
        }
    }

    /**
     * A null memberCode or visitCode appears as the text "null", because string concatenation
     * renders null that way.
     */
    private String describe(AddOnCollectedData collected) {
        //member and visit codes identify the record for the collector
        return collected.memberCode + " @ " + collected.visitCode;
    }

    /**
     * results can be non-null while error is set, when an earlier request of the pass succeeded.
     */
    private static class SendOutcome {
        String error;
        AddOnObservationResults results;
    }

    /** Counts of the add-on data by sync state */
    public static Map<String, Long> counts(Box<AddOnCollectedData> box) {
        // LinkedHashMap keeps the keys in the order SYNCED, FAILED, PENDING.
        Map<String, Long> counts = new LinkedHashMap<>();

        // The status match ignores case, so "synced" and "SYNCED" are counted together.
        counts.put("SYNCED", box.query(
                AddOnCollectedData_.syncStatus.equal("SYNCED", QueryBuilder.StringOrder.CASE_INSENSITIVE)
        ).build().count());

        counts.put("FAILED", box.query(
                AddOnCollectedData_.syncStatus.equal("FAILED", QueryBuilder.StringOrder.CASE_INSENSITIVE)
        ).build().count());

        // PENDING is counted with findPending, so only completed records not returned as not here
        // count, while the two counts above include every record with that status.
        counts.put("PENDING", (long) findPending(box).size());

        return counts;
    }
}
