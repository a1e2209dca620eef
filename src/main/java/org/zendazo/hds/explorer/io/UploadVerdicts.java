package org.zendazo.hds.explorer.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;

import org.zendazo.hds.explorer.model.CoreCollectedData;

/**
 * After uploads, asks the server which of our submissions were accepted, refused, invalidated or returned,
 * and stores the outcome on the local rows. A refusal's reason is stored so it can be shown to the collector.
 *
 * <p>Parsing ({@link #parse}/{@link #apply}) is separate from the one static I/O driver
 * ({@link #fetchAndApply}).</p>
 */
public final class UploadVerdicts {

    public static final String API_PATH = "/api/export/upload-verdicts";
    private static final int IDS_PER_REQUEST = 100;

    /** The outcomes of the {@code GET /api/export/upload-verdicts} contract. */
    public enum Outcome {
        /** Server has it but it's still in steward workflow — ignore, keep asking next time. */
        RECEIVED,
        /**
         * Handled like RECEIVED in apply: nothing is stored unless an exclusion was cleared.
         */
        WAITING,
        /** Accepted by the final steward. */
        ACCEPTED,
        /** Rejected; a reason is associated (stored as {@code uploadedError}). */
        REFUSED,
        /** Server never got it and never will. */
        INVALIDATED,
        /**
         * Returned to the collector by the steward; the verdict may carry a {@link ReturnedRecords.Return}
         * with the steward's notes.
         */
        RETURNED;

        static Outcome from(String word) {
            // Null becomes the empty string, which valueOf rejects, so null and unknown words both
            // give null. Case and surrounding spaces are ignored.
            try { return Outcome.valueOf(word == null ? "" : word.trim().toUpperCase(java.util.Locale.ROOT)); }
            catch (IllegalArgumentException e) { return null; }
        }
    }

    /**
     * One verdict = the outcome plus, when the server sent a {@code verdict} object, the parsed response.
     */
    public static final class Verdict {
        public final Outcome outcome;
        public final UploadResponse refusal; // null when the server sent no verdict object
        /** Non-null only for a RETURNED outcome that carried a return block. */
        public final ReturnedRecords.Return returned;

        Verdict(Outcome outcome, UploadResponse refusal, ReturnedRecords.Return returned) {
            this.outcome = outcome;
            this.refusal = refusal;
            this.returned = returned;
        }
    }

    private UploadVerdicts() {}

    /**
     * The forms we should ask about: rows with their own collector id that {@link CoreUploadStatus#isAccepted}
     * reports as accepted and that are either not final yet or excluded. Excluded forms are asked so a
     * non-invalidating verdict can clear their exclusion in {@link #apply}.
     */
    public static List<CoreCollectedData> formsToAsk(BoxStore store) {
        List<CoreCollectedData> out = new ArrayList<>();
        for (CoreCollectedData d : store.boxFor(CoreCollectedData.class).getAll()) {
            if (!UnexportedRecords.hasOwnId(d)) continue;   // no collector identity to ask about
            if (!CoreUploadStatus.isAccepted(d)) continue;
            // Final, non-excluded forms are never asked again; an excluded form is asked even when
            // final, so that a later verdict can clear the exclusion.
            if (!d.uploadFinal || d.uploadExcluded) out.add(d);
        }
        return out;
    }

    /** Parses {@code {"verdicts":[{"id":...,"outcome":...,"verdict":{...}},...]}} — total function. */
    public static Map<String, Verdict> parse(String json) {
        Map<String, Verdict> verdicts = new java.util.LinkedHashMap<>();
        // Anything not starting with an object, such as an error page, yields an empty map without
        // parsing.
        if (json == null || !json.trim().startsWith("{")) return verdicts;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement list = root.get("verdicts");
            if (list == null || !list.isJsonArray()) return verdicts;
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                JsonElement idEl = o.get("id");
                JsonElement outcomeEl = o.get("outcome");
                Outcome outcome = outcomeEl == null || outcomeEl.isJsonNull() ? null : Outcome.from(outcomeEl.getAsString());
                // Entries with no id or an unknown outcome word are dropped; a duplicate id keeps
                // the last entry.
                if (idEl == null || idEl.isJsonNull() || outcome == null) continue;
                JsonElement verdictEl = o.get("verdict");
                UploadResponse refusal = verdictEl != null && verdictEl.isJsonObject()
                        ? UploadResponse.fromVerdict(verdictEl.toString()) : null;
                // Only a RETURNED verdict is read for a return block.
                ReturnedRecords.Return returned = outcome == Outcome.RETURNED ? ReturnedRecords.Return.of(o) : null;
                verdicts.put(idEl.getAsString(), new Verdict(outcome, refusal, returned));
            }
        } catch (RuntimeException malformed) {
            // server error page or garbage — no verdicts this pass
        }
        return verdicts;
    }

    /**
     * Reads the top-level {@code "returned"} array from an {@code upload-verdicts} response. Total function —
     * malformed or absent input yields an empty list.
     */
    public static List<ReturnedRecords.Return> parseReturned(String json) {
        List<ReturnedRecords.Return> out = new ArrayList<>();
        if (json == null || !json.trim().startsWith("{")) return out;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement list = root.get("returned");
            if (list == null || !list.isJsonArray()) return out;
            for (JsonElement e : list.getAsJsonArray()) {
                // Non-object entries are skipped one by one, unlike parse, where a single bad
                // entry ends the loop.
                if (!e.isJsonObject()) continue;
                ReturnedRecords.Return r = ReturnedRecords.Return.of(e.getAsJsonObject());
                if (r != null) out.add(r);
            }
        } catch (RuntimeException malformed) {
            // garbage — no returned rows this pass
        }
        return out;
    }

    /**
     * The returned rows to save, merged + de-duplicated by id: the per-id {@link Outcome#RETURNED} verdicts plus
     * the top-level {@code returned} block, whose entries win on the same id.
     */
    static List<ReturnedRecords.Return> returnsOf(Map<String, Verdict> verdicts, List<ReturnedRecords.Return> topLevelReturned) {
        java.util.Map<String, ReturnedRecords.Return> byId = new java.util.LinkedHashMap<>();
        for (Verdict v : verdicts.values()) {
            if (v.returned != null) byId.put(v.returned.id, v.returned);
        }
        // Top-level entries are added second, so on a shared id they overwrite the per-id RETURNED
        // entry while keeping that id's first insertion position.
        for (ReturnedRecords.Return r : topLevelReturned) byId.put(r.id, r);
        return new ArrayList<>(byId.values());
    }

    /**
     * Applies the verdicts to the asked forms: accepted forms become final, invalidated ones final and excluded,
     * refused ones are rejected (with {@code fallbackError} when the refusal carries no messages). An excluded
     * form with any other outcome than INVALIDATED has its exclusion cleared. Returns the rejection count.
     */
    public static int apply(BoxStore store, Map<String, Verdict> verdicts, String fallbackError) {
        Box<CoreCollectedData> forms = store.boxFor(CoreCollectedData.class);
        int rejected = 0;
        for (CoreCollectedData form : formsToAsk(store)) {
            Verdict v = verdicts.get(form.collectedId);
            if (v == null) continue; // server returned nothing → no verdict yet; ask again next time
            // An excluded form whose verdict is not INVALIDATED: clear the exclusion and finality.
            boolean reuploadReplacement = form.uploadExcluded && v.outcome != Outcome.INVALIDATED;
            if (reuploadReplacement) {
                form.uploadExcluded = false;
                form.uploadFinal = false;
            }
            switch (v.outcome) {
                case ACCEPTED:
                    form.uploadFinal = true;
                    break;
                case REFUSED:
                    UploadResponse refusal = v.refusal;
                    // A refusal without messages stores fallbackError and null messages JSON, but
                    // its error class is still kept when the server sent one.
                    boolean hasMessages = refusal != null && !refusal.getMessages().isEmpty();
                    String error = hasMessages ? refusal.getErrors() : fallbackError;
                    String errorClass = refusal == null ? null : refusal.getErrorClass();
                    String messages = hasMessages ? UploadVerdictMessages.toJson(refusal.getMessages()) : null;
                    reject(form, error, errorClass, messages);
                    rejected++;
                    break;
                case INVALIDATED:
                    form.uploadFinal = true;
                    form.uploadExcluded = true;
                    break;
                default:
                    // continue skips the put below, so a RECEIVED, WAITING or RETURNED verdict on
                    // a form that was not excluded writes nothing and the form is asked again next
                    // pass.
                    if (!reuploadReplacement) continue; // nothing changed → ask again later
                    break; // persist the cleared exclusion
            }
            forms.put(form);
        }
        return rejected;
    }

    /**
     * Marks a form as not uploaded with an error, storing the error text, class and messages JSON.
     */
    private static void reject(CoreCollectedData form, String error, String errorClass, String messagesJson) {
        form.uploaded = false;
        form.uploadedWithError = true;
        form.uploadedError = error;
        form.uploadedErrorClass = errorClass;
        form.uploadedErrorMessages = messagesJson;
    }

    /**
     * One-shot I/O driver: fetches verdicts for the forms to ask from {@code baseUrl}, in pages of ids, and
     * applies them. Transport errors end the fetching; whatever was received is still applied.
     */
    public static int fetchAndApply(BoxStore store, String baseUrl, String user, String pass,
                                    Map<String, String> extraHeaders, String fallbackError,
                                    java.io.File returnsDir) {
        Set<String> ids = new LinkedHashSet<>();
        for (CoreCollectedData form : formsToAsk(store)) ids.add(form.collectedId);
        List<String> idList = new ArrayList<>(ids);

        Map<String, Verdict> verdicts = new java.util.LinkedHashMap<>();
        List<ReturnedRecords.Return> topLevelReturned = new ArrayList<>();
        try {
            // The loop runs at least once even with no ids, so an empty store still sends one
            // request with an empty ids list and returned=1, and the top-level returned block is
            // still fetched. With 250 ids the pages start at 0, 100 and 200.
            for (int offset = 0; offset == 0 || offset < idList.size(); offset += IDS_PER_REQUEST) {
                String joined = String.join(",", idList.subList(offset, Math.min(idList.size(), offset + IDS_PER_REQUEST)));
                // The comma-joined ids are encoded as one value, so the commas are percent-escaped
                // as well.
                String queryString = "ids=" + URLEncoder.encode(joined, "UTF-8");
                // The top-level returned[] block is requested on the first page only.
                if (offset == 0) queryString += "&returned=1";
                Request.Builder request = new Request.Builder()
                        .url(baseUrl + API_PATH + "?" + queryString)
                        .header("Authorization", Credentials.basic(user == null ? "" : user, pass == null ? "" : pass))
                        .get();
                if (extraHeaders != null) {
                    for (java.util.Map.Entry<String, String> h : extraHeaders.entrySet()) {
                        // header replaces rather than appends, so an extra header with the name
                        // Authorization overrides the basic credentials.
                        request.header(h.getKey(), h.getValue());
                    }
                }
                try (Response response = UploadHttpClient.get().newCall(request.build()).execute()) {
                    // Any non-200 status or missing body stops all further pages; verdicts from
                    // earlier pages are kept and applied below.
                    if (response.code() != 200 || response.body() == null) break;
                    String body = response.body().string();
                    verdicts.putAll(parse(body));
                    if (offset == 0) topLevelReturned.addAll(parseReturned(body));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // offline / refused / malformed → keep what was fetched so far
        }
        // Runs even when fetching failed part way; forms with no verdict are left untouched.
        int rejected = apply(store, verdicts, fallbackError);
        // Returned rows from both the per-id verdicts and the top-level returned[] block.
        ReturnedRecords.apply(store, returnsOf(verdicts, topLevelReturned), returnsDir);
        return rejected;
    }
}
