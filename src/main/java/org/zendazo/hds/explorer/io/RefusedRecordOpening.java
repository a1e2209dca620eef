package org.zendazo.hds.explorer.io;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where a refused record opens: at the question the server's messages point to, or else with a
 * notice of what the server said.
 */
public final class RefusedRecordOpening {

    /** The question to open at, or null. */
    public final String column;
    public final String columnMessage;
    /** The server's messages, when no question is opened. */
    public final String notice;

    private RefusedRecordOpening(String column, String columnMessage, String notice) {
        this.column = column;
        this.columnMessage = columnMessage;
        this.notice = notice;
    }

    public boolean opensAtQuestion() {
        return column != null;
    }

    public boolean hasNotice() {
        return notice != null;
    }

    public static RefusedRecordOpening of(String validationCode,
                                          List<UploadResponse.Message> messages,
                                          String combined,
                                          Collection<String> columnsOfTheRecord) {
        UploadVerdictMessages.Question question =
                UploadVerdictMessages.firstQuestion(validationCode, messages, columnsOfTheRecord);
        if (question != null) {
            return new RefusedRecordOpening(question.column, question.message, null);
        }

        // No question: show each distinct message once.
        Set<String> words = new LinkedHashSet<>();
        if (messages != null) {
            for (UploadResponse.Message message : messages) {
                if (message != null && message.text != null && !message.text.trim().isEmpty()) {
                    words.add(message.text.trim());
                }
            }
        }
        // The combined text is used only when no single message has text.
        if (words.isEmpty() && combined != null && !combined.trim().isEmpty()) {
            words.add(combined.trim());
        }
        if (words.isEmpty()) {
            // Neither a question nor a notice: the record opens plainly.
            return new RefusedRecordOpening(null, null, null);
        }
        // Messages separated by a blank line.
        return new RefusedRecordOpening(null, null, String.join("\n\n", words));
    }
}
