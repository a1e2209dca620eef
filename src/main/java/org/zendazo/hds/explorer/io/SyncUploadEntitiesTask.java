/*
 * Uploads collected core forms on a background thread, one multipart POST per form, and hands the
 * listener one response per form in the same order as the forms. For each form, upload checks
 * readiness against the database, reads the answers and media from disk, builds the request with
 * credentials and device headers, and sends it through the shared upload client. Each outcome
 * becomes an UploadResponse: not ready, unreadable, refused by the server, answered, or
 * unreachable. The outcomes and the form list go into one Result, which onPostExecute passes to
 * the listener.
 */
package org.zendazo.hds.explorer.io;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordSave;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;

/**
 * Sends core forms one request per form, to POST /api/import/{entity}: the way for a server that
 * has no batch endpoint. Answers the same {@link SyncUploadCoreBatchTask.Result}, one response per form.
 */
public class SyncUploadEntitiesTask extends AsyncTask<Void, Integer, SyncUploadCoreBatchTask.Result> {

    private final Context context;
    private final String baseurl;
    private final String username;
    private final String password;
    private final List<CoreCollectedData> records;
    private final SyncUploadCoreBatchTask.Listener listener;

    public SyncUploadEntitiesTask(Context context, String baseurl, String username, String password,
                                  List<CoreCollectedData> collected, SyncUploadCoreBatchTask.Listener listener) {
        this.context = context;
        this.baseurl = baseurl;
        this.username = username;
        this.password = password;
        // The list is copied so that later changes to the caller's list cannot change what is
        // sent, or break the pairing of records with the responses added in the same order.
        this.records = new ArrayList<>(collected);
        this.listener = listener;
    }

    /** A form's answers and its files (file name to path), as they go to the server. */
    public static class ComposedUploadableData {
        public byte[] xmlBytes;
        /**
         * The LinkedHashMap keeps parts in insertion order: the extension answers file first, then
         * core media, then extension media. A repeated name replaces the earlier path but keeps
         * its place.
         */
        public Map<String, String> mediaFiles = new LinkedHashMap<>();
    }

    /** The form's answers, its extension's answers and its media; throws when the answers cannot be read. */
    public static ComposedUploadableData dataToUpload(Context context, CoreCollectedData data) {
        ComposedUploadableData composed = new ComposedUploadableData();
        try {
            // The whole answers file is held in memory, and a read failure becomes an
            // IllegalStateException, which upload catches.
            composed.xmlBytes = Files.readAllBytes(new File(data.formFilename).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("the answers file cannot be read: " + data.formFilename, e);
        }
        if (data.extensionCollectedFilepath != null && !data.extensionCollectedFilepath.isEmpty()) {
            File extension = new File(data.extensionCollectedFilepath);
            composed.mediaFiles.put(extension.getName(), extension.getAbsolutePath());
        }
        List<String> media = new ArrayList<>();
        if (data.coreMediaFiles != null) media.addAll(data.coreMediaFiles);
        if (data.extensionMediaFiles != null) media.addAll(data.extensionMediaFiles);
        // Media names are taken as relative to the instances folder, so "photo.jpg" becomes the
        // absolute path of photo.jpg in that folder.
        for (String name : media) {
            composed.mediaFiles.put(name, new File(Bootstrap.getInstancesPath(context), name).getAbsolutePath());
        }
        return composed;
    }

    /** The entity's name on the server: the batch manifest's entity and the path of its own endpoint. */
    public static String endpointOf(CoreFormEntity entity) {
        return entity.code;
    }

    public static String getMimeType(String path) {
        // A path with no extension that MimeTypeMap can use maps to no type and falls back to
        // octet-stream; "a.jpg" gives image/jpeg.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    protected SyncUploadCoreBatchTask.Result doInBackground(Void... voids) {
        List<UploadResponse> responses = new ArrayList<>();
        // Forms go one after another, and upload turns preparation and transport failures into
        // responses, so one bad form does not stop the rest.
        for (CoreCollectedData data : records) {
            responses.add(upload(data));
        }
        return new SyncUploadCoreBatchTask.Result(records, responses, false);
    }

    private UploadResponse upload(CoreCollectedData data) {
        // An unready form gets a failure response before any file is read or request is made.
        if (!CoreRecordSave.readyToUpload(ObjectBoxDatabase.get().boxFor(CoreCollectedData.class), data)) {
            return UploadResponse.createNotSuccessfullExecution(context.getString(R.string.upload_answers_missing_lbl));
        }
        ComposedUploadableData payload;
        try {
            payload = dataToUpload(context, data);
        } catch (RuntimeException e) {
            return UploadResponse.createNotSuccessfullExecution("This form could not be prepared for upload: " + e);
        }
        // The answers always go in part "core_xml" under the name "data.xml". Every media file
        // shares the part name "core_media_files" and keeps its own file name.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("core_xml", "data.xml",
                        RequestBody.create(payload.xmlBytes, MediaType.parse("application/xml")));
        for (Map.Entry<String, String> entry : payload.mediaFiles.entrySet()) {
            File file = new File(entry.getValue());
            // A listed file that is not on disk is left out without a note, and the form is still
            // sent.
            if (file.exists()) {
                body.addFormDataPart("core_media_files", entry.getKey(),
                        RequestBody.create(file, MediaType.parse(getMimeType(entry.getValue()))));
            }
        }
        // The endpoint path is appended to baseurl as it stands.
        Request.Builder request = new Request.Builder()
                .url(baseurl + "/api/import/" + endpointOf(data.formEntity))
                .header("Authorization", Credentials.basic(username, password))
                .header("Accept", "application/json")
                .post(body.build());
        // Because header() replaces any value of the same name, a device header can override
        // Authorization or Accept.
        for (Map.Entry<String, String> header : AndroidDeviceInfo.read(context).headers().entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        // The body is read in full before try-with-resources closes the response.
        try (Response response = UploadHttpClient.get().newCall(request.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            // Only a 403 with a non-blank refusal header counts as a tablet refusal. A 403 without
            // one falls through to fromHttpResponse as a plain HTTP error.
            SyncRefusal refusal = response.code() == 403
                    ? SyncRefusal.of(response.header("X-HDS-Sync-Refused"), response.header("X-HDS-Min-Version-Code"))
                    : null;
            return refusal != null
                    ? UploadResponse.tabletRefused(refusal, SyncRefusalText.message(context, refusal))
                    : UploadResponse.fromHttpResponse(response.code(), text);
        } catch (IOException e) {
            // Connection, timeout and TLS failures land here. Their message can be null.
            return UploadResponse.transportFailure(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(SyncUploadCoreBatchTask.Result result) {
        // The listener runs on the main thread, and with no listener the result is dropped.
        if (listener != null) listener.onBatchUploadFinished(result);
    }
}
