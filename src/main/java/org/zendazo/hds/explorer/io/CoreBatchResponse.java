package org.zendazo.hds.explorer.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import j$.util.DesugarCollections;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the manifest of a core forms batch upload and reads the server's answer to it.
 */
public final class CoreBatchResponse {

    /** The batch upload endpoint. */
    public static final String API_PATH = "/api/import/batch";

    /** Request parameter names of the batch upload. */
    public static final String PARAM_CORE_XML = "core_xml_";
    public static final String PARAM_CORE_MEDIA_FILES = "core_media_files_";
    public static final String PARAM_BATCH = "batch";

    /**
     * Header that marks a request as a batch upload.
     */
    public static final String BATCH_HEADER = "X-HDS-Batch";

    private CoreBatchResponse() {

    }

    /**
     * The batch manifest: a JSON object with the id and entity of every item.
     */
    public static String manifest(List<Item> items) {

        JsonArray answers = new JsonArray();
        for (Item item : items) {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", item.id);
            answer.addProperty("entity", item.entity);
            answers.add(answer);
        }

        JsonObject root = new JsonObject();
        root.add("items", answers);

        return root.toString();
    }

    /**
     * Whether the answer looks like a server without the batch endpoint: one of 403, 404, 405 or
     * 501 with an empty body and no retryAfter.
     */
    public static boolean isUnsupported(int status, String body, String retryAfter) {

        // A body with content means the endpoint answered, so this is not treated as unsupported.
        if (body != null && !body.trim().isEmpty()) return false;

        // A retryAfter value means the server asked for a later retry, not that the endpoint is
        // missing.
        if (retryAfter != null && !retryAfter.trim().isEmpty()) return false;

        return status == HttpURLConnection.HTTP_FORBIDDEN
                || status == HttpURLConnection.HTTP_NOT_FOUND
                || status == HttpURLConnection.HTTP_BAD_METHOD
                || status == HttpURLConnection.HTTP_NOT_IMPLEMENTED;
    }

    /**
     * What a batch response comes to.
     */
    public enum Answer {
        /** The server does not support the batch endpoint */
        UNSUPPORTED,
        /** A 403 that SyncRefusal recognizes as a refusal of this tablet */
        TABLET_REFUSED,
        /** Anything else */
        ANSWERED
    }

    public static Answer answerOf(int status, String body, String retryAfter) {
        //a recognized refusal is checked before the 403 can be taken for an unsupported endpoint
        if (status == HttpURLConnection.HTTP_FORBIDDEN && SyncRefusal.of(retryAfter, null) != null) {
            return Answer.TABLET_REFUSED;
        }

        if (isUnsupported(status, body, retryAfter)) {
            return Answer.UNSUPPORTED;
        }

        return Answer.ANSWERED;
    }

    /**
     * Servers known not to support the batch endpoint, kept in memory only.
     */
    private static final Set<String> WITHOUT_BATCH = DesugarCollections.synchronizedSet(new HashSet<>());

    public static void rememberUnsupported(String baseUrl) {
        // Trimmed on both add and lookup, so trailing whitespace in a base URL does not cause a
        // miss.
        if (baseUrl != null) WITHOUT_BATCH.add(baseUrl.trim());
    }

    public static boolean isKnownUnsupported(String baseUrl) {
        return baseUrl != null && WITHOUT_BATCH.contains(baseUrl.trim());
    }

    static void forgetServers() {
        WITHOUT_BATCH.clear();
    }

    public static final class Item {
        public final String id;
        public final String entity;

        public Item(String id, String entity) {
            this.id = id;
            this.entity = entity;
        }
    }

    /**
     * One upload response per item of the batch.
     *
     * <p>A status other than 200 answers for every item at once; a 200 is read item by item, and
     * a body that cannot be read fails every item.
     */
    public static List<UploadResponse> verdicts(int status, String body, List<Item> items) {

        List<UploadResponse> verdicts = new ArrayList<>();

        if (status != HttpURLConnection.HTTP_OK) {
            for (int i = 0; i < items.size(); i++) {
                // Each item gets its own response object built from the same status and body.
                verdicts.add(wholeBatch(status, body));
            }
            return verdicts;
        }

        JsonArray answers = itemsOf(body);
        if (answers == null) {
            for (int i = 0; i < items.size(); i++) {
                // The message is built again for every item, and every item fails.
                verdicts.add(UploadResponse.createNotSuccessfullExecution(unreadable(body)));
            }
            return verdicts;
        }

        for (int i = 0; i < items.size(); i++) {
            // Answers are matched by their index field, not by their position in the array.
            JsonObject answer = answerOf(answers, i, items.get(i).id);

            //an item the server did not answer is not accepted
            verdicts.add(answer == null
                    ? UploadResponse.createNotSuccessfullExecution("The server did not answer this form in its batch")
                    : itemResponse(answer));
        }

        return verdicts;
    }

    private static UploadResponse wholeBatch(int status, String body) {

        // A 400 names the batch as unreadable and adds the trimmed body; other statuses go to
        // UploadResponse.fromHttpResponse.
        if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
            String detail = body != null && !body.trim().isEmpty() ? ": " + body.trim() : "";
            return UploadResponse.createNotSuccessfullExecution(
                    "The server could not read the batch, HTTP=400" + detail);
        }

        return UploadResponse.fromHttpResponse(status, body);
    }

    /**
     * The message for a 200 whose body is not a batch answer, with the body shortened to 300 chars.
     */
    private static String unreadable(String body) {
        // Runs of whitespace collapse to one space before the body is cut at 300 characters.
        String detail = body == null ? "" : body.trim().replaceAll("\\s+", " ");
        if (detail.length() > 300) detail = detail.substring(0, 300) + "...";

        return "Unexpected server response to a batch, HTTP=200" + (detail.isEmpty() ? "" : ": " + detail);
    }

    private static JsonArray itemsOf(String body) {
        // A body that does not start with { is not parsed; for example an HTML error page gives
        // null.
        if (body == null || !body.trim().startsWith("{")) return null;

        try {
            JsonElement items = JsonParser.parseString(body.trim()).getAsJsonObject().get("items");
            return items != null && items.isJsonArray() ? items.getAsJsonArray() : null;

        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject answerOf(JsonArray items, int index, String id) {
        for (JsonElement element : items) {
            if (!element.isJsonObject()) continue;

            JsonObject answer = element.getAsJsonObject();
            JsonElement position = answer.get("index");

            // getAsInt throws on a non-numeric index; the exception is not caught here and leaves
            // verdicts().
            if (position == null || position.isJsonNull() || position.getAsInt() != index) continue;

            //an answer at the right index but for a different id is not taken
            JsonElement serverId = answer.get("id");
            String answeredId = serverId != null && !serverId.isJsonNull() ? serverId.getAsString() : null;

            // A missing id on either side is accepted; only two ids that differ are rejected. The
            // first element at the index decides.
            if (id != null && answeredId != null && !id.equals(answeredId)) {
                return null;
            }

            return answer;
        }

        return null;
    }

    private static UploadResponse itemResponse(JsonObject answer) {

        JsonElement code = answer.get("status");
        // A missing status counts as 0.
        int status = code != null && !code.isJsonNull() ? code.getAsInt() : 0;

        JsonElement verdict = answer.get("verdict");
        if (verdict != null && verdict.isJsonObject()) {
            // A verdict object is passed on as its JSON text; otherwise the text field is used, or
            // "".
            return UploadResponse.fromHttpResponse(status, verdict.toString());
        }

        JsonElement text = answer.get("text");
        return UploadResponse.fromHttpResponse(status,
                text != null && !text.isJsonNull() ? text.getAsString() : "");
    }
}
