package org.zendazo.hds.explorer.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * (De)serialises a refusal's structured messages for storage on
 * {@code CoreCollectedData.uploadedErrorMessages} and rebuilds them from the stored JSON.
 *
 * <p>Empty / absent input yields {@code null} (no storage), so a refusal without messages stores nothing
 * extra.</p>
 */
public final class UploadVerdictMessages {

    private UploadVerdictMessages() {}

    /** @return a compact JSON array of the messages, or {@code null} when there are none. */
    public static String toJson(List<UploadResponse.Message> messages) {
        if (messages == null || messages.isEmpty()) return null;
        JsonArray array = new JsonArray();
        for (UploadResponse.Message message : messages) {
            // Null entries are skipped, so a list of only nulls gives "[]" rather than null.
            if (message == null) continue;
            JsonObject object = new JsonObject();
            object.addProperty("key", message.key);
            object.addProperty("class", message.errorClass);
            object.addProperty("text", message.text);
            JsonArray cols = new JsonArray();
            // Null columns are written as an empty array, so fromJson always rebuilds a non-null
            // list.
            if (message.columns != null) for (String column : message.columns) cols.add(column);
            object.add("columns", cols);
            array.add(object);
        }
        return array.toString();
    }

    /**
     * Rebuilds the messages from the stored JSON. Any null/blank/malformed input yields an empty list.
     */
    public static List<UploadResponse.Message> fromJson(String json) {
        List<UploadResponse.Message> messages = new ArrayList<>();
        // Only text starting with an array is parsed; anything else gives an empty list.
        if (json == null || !json.trim().startsWith("[")) return messages;
        try {
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                List<String> columns = new ArrayList<>();
                JsonElement colsElem = object.get("columns");
                if (colsElem != null && colsElem.isJsonArray()) {
                    for (JsonElement c : colsElem.getAsJsonArray()) {
                        // JSON nulls inside columns are dropped, so the list holds no null
                        // entries.
                        if (!c.isJsonNull()) columns.add(c.getAsString());
                    }
                }
                messages.add(new UploadResponse.Message(
                        text(object, "key"), text(object, "class"), columns, text(object, "text")));
            }
        } catch (RuntimeException ignored) {
            messages.clear();
        }
        return messages;
    }

    /**
     * When the refusal's class is {@link UploadRejection#ANSWER}, finds the first message that is either
     * unclassified or of the {@link UploadRejection#ANSWER} class and names a column contained in
     * {@code editable}; the first such column becomes the question to ask.
     *
     * <p>Returns {@code null} when the refusal is not an answer refusal, when {@code messages} or
     * {@code editable} is null, or when no matching message names an editable column.</p>
     */
    public static Question firstQuestion(String errorClass, List<UploadResponse.Message> messages,
                                         Collection<String> editable) {
        // Both the refusal class and each message class are mapped through UploadRejection.of with
        // true.
        if (UploadRejection.of(true, errorClass) != UploadRejection.ANSWER) return null;
        if (messages == null || editable == null) return null;
        for (UploadResponse.Message message : messages) {
            if (message == null || message.columns == null) continue;
            // A message with no class counts as an answer message; one with a class must itself
            // map to ANSWER.
            if (message.errorClass != null
                    && UploadRejection.of(true, message.errorClass) != UploadRejection.ANSWER) continue;
            for (String column : message.columns) {
                // Columns are checked in message order, then column order, so the first editable
                // column of the first qualifying message wins.
                if (column != null && editable.contains(column)) {
                    return new Question(column, message.text);
                }
            }
        }
        return null;
    }

    /** A question the collector should be asked to answer (the {@link #firstQuestion} result). */
    public static final class Question {
        /** The first editable column named by the message. */
        public final String column;
        /** The message's text. */
        public final String message;

        Question(String column, String message) {
            this.column = column;
            this.message = message;
        }
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A missing field and a JSON null both give null; a non-primitive value throws and is
        // caught in fromJson.
        return (element == null || element.isJsonNull()) ? null : element.getAsString();
    }
}
