package org.zendazo.hds.explorer.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to one uploaded form: whether it refused it, and the class of the refusal
 * ("ANSWER", "DEPENDENCY", "CONFLICT", "LATE_EVENT", "ID_CLASH").
 *
 * <p>The server's verdict is JSON: {@code {"errorClass":"..","messages":[{"key","class","columns":[],"text"}],
 * "idClash":{"code","suggested","takenBy"}}}; an accepted form has no error class and no messages.
 */
public class UploadResponse implements Serializable {

    /** One message of a refusal: its key, class, the columns it names and its text. */
    public static class Message implements Serializable {
        public final String key;
        public final String errorClass;
        public final List<String> columns;
        public final String text;

        public Message(String key, String errorClass, List<String> columns, String text) {
            this.key = key;
            this.errorClass = errorClass;
            this.columns = columns;
            this.text = text;
        }
    }

    /** A member code the server already holds: the code, the code it offers instead and who holds it. */
    public static class IdClash implements Serializable {
        public String code;
        public String suggested;
        public String takenBy;
    }

    /**
     * Set only by the factories below, and read by hasErrors().
     */
    private boolean errors;
    private String errorClass;
    private String text;
    private final List<Message> messages = new ArrayList<>();
    private IdClash idClash;

    private UploadResponse() { }

    /** A form that failed before or without a readable server answer, with the reason. */
    public static UploadResponse createNotSuccessfullExecution(String msg) {
        UploadResponse response = new UploadResponse();
        response.errors = true;
        response.text = msg;
        return response;
    }

    /** A form the server refused to take because it refuses this tablet. */
    public static UploadResponse tabletRefused(SyncRefusal refusal, String msg) {
        // Only the message is kept. The refusal itself is not stored in the response.
        return createNotSuccessfullExecution(msg);
    }

    /** A form whose request never got an answer. */
    public static UploadResponse transportFailure(String msg) {
        return createNotSuccessfullExecution(msg);
    }

    /** The answer to one form: a verdict object when the body is JSON, else the status and text. */
    public static UploadResponse fromHttpResponse(int status, String body) {
        // A null body counts as empty. A body not starting with "{", such as an HTML page, is
        // never parsed.
        String trimmed = body == null ? "" : body.trim();
        UploadResponse response = trimmed.startsWith("{") ? fromVerdict(trimmed) : new UploadResponse();
        // Any status other than 200 marks the form refused, even when the verdict carried nothing.
        if (status != HttpURLConnection.HTTP_OK) {
            response.errors = true;
            if (response.messages.isEmpty() && response.text == null) {
                // Applied only when the verdict explained nothing. For example, 502 with body
                // "oops" gives "HTTP 502: oops", and an empty body gives "HTTP 502".
                response.text = "HTTP " + status + (trimmed.isEmpty() ? "" : ": " + trimmed);
            }
        }
        return response;
    }

    /** Reads a verdict object; a form is refused when it carries an error class or messages. */
    public static UploadResponse fromVerdict(String verdictJson) {
        UploadResponse response = new UploadResponse();
        try {
            // Throws when the text is malformed or is not an object. The catch below turns that
            // into an unreadable verdict.
            JsonObject verdict = JsonParser.parseString(verdictJson).getAsJsonObject();
            response.errorClass = string(verdict, "errorClass");
            response.messages.addAll(UploadVerdictMessages.fromJson(
                    verdict.has("messages") ? verdict.get("messages").toString() : null));
            JsonElement clash = verdict.get("idClash");
            if (clash != null && clash.isJsonObject()) {
                response.idClash = new IdClash();
                response.idClash.code = string(clash.getAsJsonObject(), "code");
                response.idClash.suggested = string(clash.getAsJsonObject(), "suggested");
                response.idClash.takenBy = string(clash.getAsJsonObject(), "takenBy");
            }
        } catch (RuntimeException unreadable) {
            // Fields read before the failure, such as errorClass, stay set. The text guarantees
            // the form counts as refused.
            response.text = "Unreadable verdict: " + verdictJson;
        }
        // A form is taken only when all three are absent. "{}" with status 200 therefore means
        // accepted.
        response.errors = response.errorClass != null || !response.messages.isEmpty() || response.text != null;
        return response;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // JSON null counts as absent. An object or array value throws here, which fromVerdict
        // catches.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** Whether the server refused the form. */
    public boolean hasErrors() {
        return errors;
    }

    /** The class of the refusal; null when the form was taken or the server gave none. */
    public String getErrorClass() {
        return errorClass;
    }

    /** The refusal as text: the messages one per line, or the reason given. */
    public String getErrors() {
        // With no messages this returns the reason text, which is null for an accepted form.
        if (messages.isEmpty()) return text;
        StringBuilder lines = new StringBuilder();
        for (Message message : messages) {
            // Messages without text are skipped. If none has text, the result is "" rather than
            // the reason.
            if (message.text == null) continue;
            if (lines.length() > 0) lines.append('\n');
            lines.append(message.text);
        }
        return lines.toString();
    }

    /** The refusal's messages; empty, never null. */
    public List<Message> getMessages() {
        // This is the live list, not a copy.
        return messages;
    }

    /** The clashing member code, when the refusal is of class {@link MemberIdClash#CLASS_ID_CLASH}. */
    public IdClash getIdClash() {
        return idClash;
    }
}
