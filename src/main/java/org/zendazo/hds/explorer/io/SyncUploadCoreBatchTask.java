/*
 * Builds one multipart POST from a list of core forms, sends it to the server's batch import
 * endpoint in the background, and hands the outcome to a listener on the UI thread. doInBackground
 * skips forms that are not ready or cannot be prepared, numbers the rest as parts 0, 1, 2 and
 * keeps sentIndices to map each part back to its position in records. The server's reply is
 * classified as unsupported, device refused or per-form verdicts, while an I/O failure gives every
 * sent form the same transport failure. An unsupported reply is remembered per base URL and
 * returned with an empty response list and the unsupported flag set.
 */
package org.zendazo.hds.explorer.io;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.log.AppLog;
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordSave;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;

/**
 * Sends a batch of core forms to POST /api/import/batch as ONE request with N multipart parts.
 *
 * <p>When the server has no batch endpoint ({@link CoreBatchResponse.Answer#UNSUPPORTED}), this is
 * remembered and the result is marked unsupported, so the forms go one at a time.
 */
public class SyncUploadCoreBatchTask extends AsyncTask<Void, Integer, SyncUploadCoreBatchTask.Result> {

    private final Context context;
    private final String baseurl;
    private final String username;
    private final String password;
    private final List<CoreCollectedData> records;
    private final Listener listener;

    public SyncUploadCoreBatchTask(Context context, String baseurl, String username, String password,
                                   List<CoreCollectedData> collected, Listener listener) {
        this.context = context;
        this.baseurl = baseurl;
        this.username = username;
        this.password = password;
        // Copying the caller's list means later changes to it cannot shift the positions that the
        // responses are paired with.
        this.records = new ArrayList<>(collected);
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(Void... voids) {
        // One slot per input form: skipped forms get their reason here, and every sent form is
        // filled in after the request.
        UploadResponse[] responses = new UploadResponse[records.size()];
        List<CoreBatchResponse.Item> sent = new ArrayList<>();
        // Entry k is the records index of part k; with three forms where the second is skipped,
        // parts 0 and 1 map to indices 0 and 2.
        List<Integer> sentIndices = new ArrayList<>();

        // ONE request: the manifest plus every form's parts.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

        for (int i = 0; i < records.size(); i++) {
            CoreCollectedData data = records.get(i);

            if (!CoreRecordSave.readyToUpload(ObjectBoxDatabase.get().boxFor(CoreCollectedData.class), data)) {
                Log.e("upload", data.formEntity + " " + data.formEntityCode + ": no answers file at " + data.formFilename);
                responses[i] = UploadResponse.createNotSuccessfullExecution(context.getString(R.string.upload_answers_missing_lbl));
                continue;
            }

            SyncUploadEntitiesTask.ComposedUploadableData payload;
            try {
                payload = SyncUploadEntitiesTask.dataToUpload(context, data);
            } catch (RuntimeException e) {
                responses[i] = UploadResponse.createNotSuccessfullExecution("This form could not be prepared for upload: " + e);
                continue;
            }

            // Taken before the add, so it equals this form's position in sent and numbers its
            // fields core_xml_0, core_media_files_0, and so on.
            int part = sent.size();
            sent.add(new CoreBatchResponse.Item(String.valueOf(data.id), SyncUploadEntitiesTask.endpointOf(data.formEntity)));
            sentIndices.add(i);

            body.addFormDataPart("core_xml_" + part, "data.xml",
                    RequestBody.create(payload.xmlBytes, MediaType.parse("application/xml")));

            for (Map.Entry<String, String> entry : payload.mediaFiles.entrySet()) {
                File file = new File(entry.getValue());
                // A media file missing on disk is left out of the request without failing the
                // form.
                if (file.exists()) {
                    body.addFormDataPart("core_media_files_" + part, entry.getKey(),
                            RequestBody.create(file, MediaType.parse(SyncUploadEntitiesTask.getMimeType(entry.getValue()))));
                }
            }
        }

        // When every form was skipped, no request is made and the result holds only the skip
        // reasons.
        if (sent.isEmpty()) {
            return new Result(records, toList(responses), false);
        }

        // The manifest lists the sent items in part order, which is what ties each numbered part
        // to its form id and endpoint.
        body.addFormDataPart("batch", "batch.json",
                RequestBody.create(CoreBatchResponse.manifest(sent), MediaType.parse("application/json")));

        Request.Builder request = new Request.Builder()
                .url(baseurl + "/api/import/batch")
                .header("Authorization", Credentials.basic(username, password))
                .header("Accept", "application/json")
                .header("X-HDS-Verdict", "1")
                .post(body.build());

        // The device identity rides the request.
        for (Map.Entry<String, String> header : AndroidDeviceInfo.read(context).headers().entrySet()) {
            // OkHttp's header() replaces an earlier value of the same name, so a device header
            // with a name used above would override it.
            request.header(header.getKey(), header.getValue());
        }

        List<UploadResponse> answers;

        // try-with-resources closes the response and frees the connection on every path, including
        // the early unsupported return.
        try (Response response = UploadHttpClient.get().newCall(request.build()).execute()) {
            String json = response.body() != null ? response.body().string() : "";
            CoreBatchResponse.Answer answer = CoreBatchResponse.answerOf(response.code(),
                    response.header("X-HDS-Batch"),
                    response.header("X-HDS-Sync-Refused"));

            if (answer == CoreBatchResponse.Answer.UNSUPPORTED) {
                // The server has no batch endpoint: these forms go one by one, not as a failure.
                Log.d("upload", "the server has no batch endpoint (HTTP " + response.code() + "): the forms go one by one");
                // The result carries an empty response list here, so callers must check
                // unsupported before pairing records with responses.
                CoreBatchResponse.rememberUnsupported(baseurl);
                return new Result(records, new ArrayList<>(), true);
            }

            if (answer == CoreBatchResponse.Answer.TABLET_REFUSED) {
                // The device is refused, and the refusal stamps EVERY form in the call.
                SyncRefusal refusal = SyncRefusal.of(response.header("X-HDS-Sync-Refused"),
                        response.header("X-HDS-Min-Version-Code"));
                answers = new ArrayList<>();
                // One identical refusal per sent form keeps answers the same length and order as
                // sent.
                for (int i = 0; i < sent.size(); i++) {
                    answers.add(UploadResponse.tabletRefused(refusal, SyncRefusalText.message(context, refusal)));
                }
            } else {
                answers = CoreBatchResponse.verdicts(response.code(), json, sent);
            }

            // A non-200 status is only logged; how each form fared comes from the verdicts or
            // refusal built above.
            if (response.code() != 200) {
                AppLog.warn("upload", "a batch of " + sent.size() + " core forms not accepted: HTTP " + response.code());
            }

        } catch (IOException e) {
            // Any I/O failure while calling or reading the body leaves no verdicts, so every sent
            // form is given the same transport failure.
            AppLog.error("upload", "a batch of " + sent.size() + " core forms not sent: " + SyncFailure.of(e).kind, e);
            answers = new ArrayList<>();
            for (int i = 0; i < sent.size(); i++) {
                answers.add(UploadResponse.transportFailure(e.getMessage()));
            }
        }

        // Answer k goes back to slot sentIndices.get(k), so responses line up with records again.
        for (int i = 0; i < sentIndices.size(); i++) {
            responses[sentIndices.get(i)] = answers.get(i);
        }

        return new Result(records, toList(responses), false);
    }

    private static List<UploadResponse> toList(UploadResponse[] responses) {
        List<UploadResponse> list = new ArrayList<>();
        Collections.addAll(list, responses);
        return list;
    }

    @Override
    protected void onPostExecute(Result result) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onBatchUploadFinished(result);
        }
    }

    /** The bytes a core form weighs: answers, attachments and media. */
    public static long bytesOf(Context context, CoreCollectedData data) {
        // The answers and extension files are full paths, while media names are resolved under the
        // instances directory; File.length() gives 0 for a file that does not exist.
        long total = lengthOf(data.formFilename) + lengthOf(data.extensionCollectedFilepath);

        if (data.coreMediaFiles != null) {
            for (String media : data.coreMediaFiles) {
                total += new File(Bootstrap.getInstancesPath(context), media).length();
            }
        }
        if (data.extensionMediaFiles != null) {
            for (String media : data.extensionMediaFiles) {
                total += new File(Bootstrap.getInstancesPath(context), media).length();
            }
        }

        return total;
    }

    private static long lengthOf(String path) {
        return (path == null || path.isEmpty()) ? 0 : new File(path).length();
    }

    public interface Listener {
        void onBatchUploadFinished(Result result);
    }

    public static final class Result {
        /** The forms of the batch, paired by position with {@code responses}. */
        public final List<CoreCollectedData> records;
        /**
         * Same length and order as records, except in the unsupported case, where it is empty.
         */
        public final List<UploadResponse> responses;
        /** The server has no batch endpoint: the forms go one by one. */
        public final boolean unsupported;

        Result(List<CoreCollectedData> records, List<UploadResponse> responses, boolean unsupported) {
            this.records = records;
            this.responses = responses;
            this.unsupported = unsupported;
        }
    }
}
