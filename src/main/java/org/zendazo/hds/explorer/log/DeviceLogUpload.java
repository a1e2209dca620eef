/*
 * Builds the next DeviceLogChunk and posts it with basic authentication to the device-logs path as
 * the multipart form part named log. The chunk is committed only on a 200 response. A null user or
 * password is sent as an empty string. Extra headers are set after Authorization, and header()
 * replaces a header of the same name.
 */
package org.zendazo.hds.explorer.log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.zendazo.hds.explorer.io.UploadHttpClient;

/**
 * Sends one bundle of device logs to the server.
 */
public final class DeviceLogUpload {

    public static final String API_PATH = "/api/device-logs";
    public static final String PART_NAME = "log";

    private DeviceLogUpload() {
    }

    /**
     * @return 0 when there is nothing to send, the HTTP status, or -1 when the request
     *         did not complete
     */
    public static int send(File folder, String header, String baseUrl,
                           String user, String password, Map<String, String> extraHeaders) {

        DeviceLogChunk chunk = DeviceLogChunk.next(folder, header);
        if (chunk == null) return 0;

        Request.Builder request = new Request.Builder()
                .url(baseUrl + API_PATH)
                .header("Authorization", Credentials.basic(user == null ? "" : user,
                        password == null ? "" : password))
                .post(new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(PART_NAME, "log.txt.gz",
                                RequestBody.create(chunk.gzip, MediaType.parse("application/gzip")))
                        .build());

        if (extraHeaders != null) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
        }

        // try-with-resources closes the response. A network or runtime failure returns -1 without
        // committing, so the same entries are offered on the next send.
        try (Response response = UploadHttpClient.get().newCall(request.build()).execute()) {
            int status = response.code();

            // Only a 200 marks the bundle as sent.
            if (status == HttpURLConnection.HTTP_OK) {
                chunk.commit();
            }

            return status;

        } catch (IOException | RuntimeException ignored) {
            return -1;
        }
    }
}
