/*
 * Uploads finished test records as one batch. toSend picks the pending records of the user. send
 * builds a payload from each record and its saved answers, refuses the ones that fail the envelope
 * check, and posts the rest in one request. It then applies the server's per-record result by
 * uuid. Records are changed in place through sentDate and sendError and are not saved here.
 */
package org.zendazo.hds.explorer.io.testing;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.zendazo.hds.explorer.io.addon.AddOnObservationEnvelope;
import org.zendazo.hds.explorer.io.addon.AddOnObservationPayload;
import org.zendazo.hds.explorer.io.addon.AddOnObservationResult;
import org.zendazo.hds.explorer.io.addon.AddOnObservationResultParser;
import org.zendazo.hds.explorer.io.addon.AddOnObservationResults;
import org.zendazo.hds.explorer.model.TestCollectedData;

public final class TestRecordsUpload {

    public static final String API_PATH = "/api/import/testrecords";

    /**
     * Uses millisecond precision, and Locale.US keeps the digits ASCII on any device locale.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private TestRecordsUpload() {
    }

    /**
     * Returns null when the answers cannot be read, and send then refuses that record locally.
     */
    public interface Answers {

        String read(TestCollectedData record);
    }

    public interface Poster {

        String post(String url, String body) throws Exception;
    }

    /**
     * accepted and refused count records. error is set only when the post or its parsing fails,
     * and then only local refusals are counted.
     */
    public static final class Outcome {

        public int accepted;
        public int refused;
        public String error;
    }

    public static List<TestCollectedData> toSend(List<TestCollectedData> records,
                                                 String username) {
        List<TestCollectedData> pending = new ArrayList<>();
        for (TestCollectedData each : records) {
            // Null entries, a null username and other users' records are all excluded.
            if (each != null && each.isToSend() && username != null
                    && username.equals(each.username)) {
                pending.add(each);
            }
        }
        return pending;
    }

    public static AddOnObservationPayload payloadOf(TestCollectedData record,
                                                    String answerFile, String deviceId) {
        // The record uuid keys the payload and is later used to find the server's result.
        AddOnObservationPayload payload = new AddOnObservationPayload(record.uuid);
        payload.formId = record.formId;
        payload.formVersion = record.formVersion;
        payload.memberCode = record.memberCode;
        payload.householdCode = record.householdCode;
        payload.fieldWorker = record.username;
        payload.deviceId = deviceId;
        payload.status = record.status;
        payload.recordedAt = format(record.createdDate);
        payload.completedAt = format(record.completedDate);
        payload.instanceXml = answerFile;
        return payload;
    }

    public static Outcome send(String serverBase, List<TestCollectedData> records,
                               Answers answers, String device, Poster poster) {
        Outcome outcome = new Outcome();
        List<AddOnObservationPayload> payloads = new ArrayList<>();
        List<TestCollectedData> prepared = new ArrayList<>();
        for (TestCollectedData record : records) {
            String file = answers.read(record);
            AddOnObservationPayload payload =
                    file != null ? payloadOf(record, file, device) : null;
            // This fixed message contains none of the codes stateOf looks for, so such a record
            // shows as REFUSED_OTHER.
            String wall = payload == null
                    ? "The saved answers for this record could not be read on this device"
                    : AddOnObservationEnvelope.problemOf(payload);
            if (wall != null) {
                record.sendError = wall;
                outcome.refused++;
                continue;
            }
            payloads.add(payload);
            prepared.add(record);
        }
        // When every record was refused locally, no request is made.
        if (payloads.isEmpty()) {
            return outcome;
        }
        AddOnObservationResults answer;
        try {
            answer = AddOnObservationResultParser.parse(
                    poster.post(serverBase + API_PATH,
                            AddOnObservationEnvelope.build(payloads)));
        } catch (Exception e) {
            // On failure the prepared records keep their earlier sentDate and sendError.
            outcome.error = e.getMessage() != null ? e.getMessage() : e.toString();
            return outcome;
        }
        // Every record accepted in this batch gets the same timestamp.
        Date now = new Date();
        for (TestCollectedData record : prepared) {
            AddOnObservationResult result = answer.get(record.uuid);
            // A record the server did not answer is left unchanged and counted nowhere. For
            // example, with 3 prepared records and results for 2 (one accepted, one refused),
            // accepted is 1, refused grows by 1 and the third record is untouched.
            if (result == null) {
                continue;
            }
            if (result.isAccepted()) {
                record.sentDate = now;
                record.sendError = null;
                outcome.accepted++;
            } else {
                record.sendError = result.getErrorText();
                outcome.refused++;
            }
        }
        return outcome;
    }

    private static String format(Date when) {
        if (when == null) {
            return null;
        }
        // A fresh formatter is made on each call, so no SimpleDateFormat state is shared between
        // calls.
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(when);
    }
}
