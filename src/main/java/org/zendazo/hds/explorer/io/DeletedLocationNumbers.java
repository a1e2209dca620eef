package org.zendazo.hds.explorer.io;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.zendazo.hds.explorer.model.Region;

/**
 * Location numbers deleted on this device, kept per region as a comma-separated set until they
 * can be sent.
 *
 * The request body has one line per number, region code then number; append order is send order.
 */
public final class DeletedLocationNumbers {

    public static final String API_PATH = "/api/import/locationnumbers";

    private DeletedLocationNumbers() {
    }

    /** Appends one number to a region's pending set. */
    public static String add(String codes, String code) {
        // codesOf trims, drops blanks and duplicates, and keeps first-seen order: "A, B,,A" plus
        // "C" gives "A,B,C".
        Set<String> set = codesOf(codes);
        if (code != null && !code.trim().isEmpty()) {
            set.add(code.trim());
        }
        return textOf(set);
    }

    /** The union of two CSV sets. */
    public static String union(String a, String b) {
        Set<String> set = codesOf(a);
        set.addAll(codesOf(b));
        return textOf(set);
    }

    /** Removes the sent numbers, leaving any others. */
    public static String without(String codes, Set<String> sent) {
        Set<String> set = codesOf(codes);
        // sent must not be null.
        set.removeAll(sent);
        return textOf(set);
    }

    public static Set<String> codesOf(String codes) {
        Set<String> set = new LinkedHashSet<>();
        if (codes != null) {
            for (String part : codes.split(",")) {
                if (!part.trim().isEmpty()) {
                    set.add(part.trim());
                }
            }
        }
        return set;
    }

    private static String textOf(Set<String> set) {
        // An empty set is stored as null rather than "".
        return set.isEmpty() ? null : String.join(",", set);
    }

    /** The body for the server: region-code<TAB>number per line, order preserved. */
    public static String body(List<Region> regions) {
        StringBuilder body = new StringBuilder();
        for (Region region : regions) {
            // Regions with no code are skipped. forgetSent skips them as well, so their numbers
            // stay pending.
            if (region.code == null) {
                continue;
            }
            for (String number : codesOf(region.deletedLocationsUnsent)) {
                // A region R1 holding "12,15" gives the lines R1\t12 and R1\t15.
                body.append(region.code).append('\t').append(number).append('\n');
            }
        }
        return body.toString();
    }

    /**
     * Drops from the pending sets every number the body named — and only those, so a number
     * added while the request was in flight is not erased. Lines are matched on the region code.
     */
    public static void forgetSent(BoxStore boxStore, String body) {
        Box<Region> box = boxStore.boxFor(Region.class);
        // Reading and rewriting the pending sets happen in one transaction, so they act on the
        // same stored values.
        boxStore.runInTx(() -> {
            List<Region> updated = new ArrayList<>();
            for (Region region : box.getAll()) {
                if (region.code == null || region.deletedLocationsUnsent == null) {
                    continue;
                }
                Set<String> sent = new LinkedHashSet<>();
                for (String line : body.split("\n")) {
                    // Lines without exactly one tab are ignored. The blank piece after the final
                    // newline is dropped by split.
                    String[] pair = line.split("\t", -1);
                    // The match is exact on the region code. A region whose code changed keeps its
                    // numbers.
                    if (pair.length == 2 && region.code.equals(pair[0])) {
                        sent.add(pair[1]);
                    }
                }
                // Regions the body does not name are not rewritten.
                if (sent.isEmpty()) {
                    continue;
                }
                // Becomes null once every pending number has been sent.
                region.deletedLocationsUnsent = without(region.deletedLocationsUnsent, sent);
                updated.add(region);
            }
            box.put(updated);
        });
    }

    /**
     * Sends every pending set in one request. Clears the sent numbers only when the server
     * answers 200, so a failed send keeps what it sent.
     *
     * @return 0 when there was nothing to send, the HTTP status, or -1 when the request failed
     */
    public static int send(BoxStore boxStore, String basePath, String username, String password,
                           Map<String, String> uploadHeaders) {
        Box<Region> box = boxStore.boxFor(Region.class);
        // This same body is passed to forgetSent, so only what was actually sent is cleared.
        String body = body(box.getAll());
        if (body.isEmpty()) {
            return 0;
        }
        OkHttpClient client = UploadHttpClient.get();
        Request.Builder request = new Request.Builder()
                .url(basePath + API_PATH)
                .header("Authorization", Credentials.basic(
                        username == null ? "" : username,
                        password == null ? "" : password))
                .post(RequestBody.create(body, MediaType.parse("text/plain; charset=utf-8")));
        if (uploadHeaders != null) {
            for (Map.Entry<String, String> header : uploadHeaders.entrySet()) {
                // header replaces any earlier value, so an Authorization entry here overrides the
                // basic credentials.
                request.header(header.getKey(), header.getValue());
            }
        }
        try (Response response = client.newCall(request.build()).execute()) {
            // Only exactly 200 clears the numbers. Any other status keeps them, and they are sent
            // again next time.
            if (response.code() == 200) {
                forgetSent(boxStore, body);
            }
            return response.code();
        } catch (IOException | RuntimeException e) {
            // This also covers a failure in forgetSent after a 200. The numbers then stay pending.
            return -1;
        }
    }
}
