/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the endpoints the app's client code calls, as that code sends and reads them, doing the
 * work on its own data folder, so that tests and a person trying the app have a server to talk to.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Serves the app's endpoints from a data folder (stubs/server/README.md lists its files): it
 * checks Basic credentials against the bcrypt users, keeps what is uploaded under
 * {@code received/}, and answers verdicts and lists from what it holds. Start it with
 * {@code main(port, folder)}, or from a test with {@code start(0, folder)} on a free port.
 */
public final class StandInServer {

    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String JSON = "application/json";
    private static final String XML = "application/xml; charset=utf-8";
    private static final String BATCH = "/api/import/batch";
    private static final String IMPORT = "/api/import/";
    private static final String MEMBER_CODES = "received/core/member-codes.properties";
    /** The forms that register a member, whose code (the answers' first "code" element) it keeps. */
    private static final Set<String> REGISTRATIONS = Set.of("rawMemberEnu", "rawExternalInMigration");
    /** The location correction, which carries no id of its own: it is kept by its location code. */
    private static final String EDITED_LOCATION = "rawEditedLocation";
    /** The digits of a member's own number after its base, as every code scheme of the app has. */
    private static final int MEMBER_DIGITS = 3;
    private static final String UPDATE_FILES = "/updates/";
    private static final String TEST_FORM = "/api/export/testform/";
    private static final String EXPORT = "/api/export/";
    private static final String DEFINITIONS = "form_definitions.xml";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File data;

    /** What an endpoint does once the method and, where asked for, the credentials are checked. */
    private interface Endpoint {
        void answer(HttpExchange exchange, Map<String, String> user) throws Exception;
    }

    /** A refusal of one uploaded record: its class, its code and its message. */
    private static final class Refusal {
        final String errorClass;
        final String code;
        final String text;
        /** The {"code","suggested","takenBy"} of a member code it already holds, or null. */
        final JsonObject idClash;

        Refusal(String errorClass, String code, String text) {
            this(errorClass, code, text, null);
        }

        Refusal(String errorClass, String code, String text, JsonObject idClash) {
            this.errorClass = errorClass;
            this.code = code;
            this.text = text;
            this.idClash = idClash;
        }
    }

    /** The check an uploaded observation must pass; null when it passes. */
    private interface Check {
        Refusal of(Map<String, String> observation, Map<String, String> user, Set<String> sentBefore)
                throws IOException;
    }

    private StandInServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        // The login endpoint checks the credentials itself, because the clock check reads the
        // server time from its answer even when the sign-in fails.
        route("/api/login", "GET", false, (ex, user) -> login(ex));
        route("/api/app-update", "GET", false, (ex, user) -> appUpdate(ex));
        route(UPDATE_FILES, "GET", false, (ex, user) -> updateFile(ex));
        // A tablet sends its logs signed out too (from Settings at setup or sign-in), with empty
        // credentials: the bundle is named by the device, not the user.
        route("/api/device-logs", "POST", false, (ex, user) -> deviceLogs(ex));
        route(BATCH, "POST", true, this::batch);
        route(IMPORT, "POST", true, this::form);
        route("/api/import/observations", "POST", true,
                (ex, user) -> observations(ex, user, "observations", this::observationProblem));
        route("/api/import/testrecords", "POST", true,
                (ex, user) -> observations(ex, user, "testrecords", this::testRecordProblem));
        route("/api/import/locationnumbers", "POST", true, this::locationNumbers);
        route("/api/export/testforms", "GET", true, this::testForms);
        route(TEST_FORM, "GET", true, this::testForm);
        route("/api/export/upload-verdicts", "GET", true, (ex, user) -> verdicts(ex));
        route(EXPORT, "GET", true, (ex, user) -> export(ex));
        http.start();
    }

    /** Serves {@code args[1]} (the data folder) on port {@code args[0]} of 127.0.0.1. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StandInServer <port> <data folder>");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + server.data.getAbsolutePath() + " at " + server.url());
    }

    /** Starts serving {@code data} on {@code port} of 127.0.0.1; port 0 takes a free one. */
    public static StandInServer start(int port, File data) throws IOException {
        return new StandInServer(port, data);
    }

    /**
     * Starts serving a copy of {@code data} made in {@code copy} (port 0), so what it receives
     * stays out of the given folder.
     */
    public static StandInServer startOnCopy(File data, File copy) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(data.toPath())) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path to = copy.toPath().resolve(data.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to);
            }
        }
        return start(0, copy);
    }

    /** The address for the app's server-URL setting, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void route(String path, String method, boolean signedIn, Endpoint endpoint) {
        http.createContext(path, ex -> {
            try {
                // The app reads a batch error without this header as a server that has no batch
                // endpoint, and then sends the forms one at a time.
                if (path.equals(BATCH)) ex.getResponseHeaders().set("X-HDS-Batch", "1");
                if (!method.equals(ex.getRequestMethod())) {
                    send(ex, 405, TEXT, method + " only");
                    return;
                }
                Map<String, String> user = signedIn ? signedIn(ex) : null;
                if (signedIn && user == null) {
                    send(ex, 401, TEXT, "wrong username or password");
                    return;
                }
                endpoint.answer(ex, user);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, TEXT, e.toString());
            } finally {
                ex.close();
            }
        });
    }

    // ------ endpoints ------

    private void login(HttpExchange ex) throws IOException {
        // server.properties may put the server's clock ahead, to play a tablet whose clock is wrong.
        long ahead = Long.parseLong(properties("server.properties").getProperty("clockAheadMinutes", "0").trim());
        ex.getResponseHeaders().set("X-HDS-Server-Time", String.valueOf(System.currentTimeMillis() + ahead * 60_000L));
        Map<String, String> user = signedIn(ex);
        if (user == null) {
            send(ex, 401, TEXT, "wrong username or password");
            return;
        }
        ex.getResponseHeaders().set("X-HDS-Sync-Downloads",
                "yes".equalsIgnoreCase(user.get("syncDownloads")) ? "yes" : "no");
        send(ex, 200, TEXT, properties("server.properties").getProperty("version") + "\n");
    }

    private void appUpdate(HttpExchange ex) throws Exception {
        Properties entry = properties("app-update.properties");
        refuses(ex, entry);
        String file = entry.getProperty("file");
        if (file == null) {
            send(ex, 204, TEXT, "");
            return;
        }
        JsonObject build = new JsonObject();
        build.addProperty("versionCode", Integer.parseInt(entry.getProperty("versionCode").trim()));
        build.addProperty("versionName", entry.getProperty("versionName"));
        build.addProperty("minVersionCode", Integer.parseInt(entry.getProperty("minVersionCode", "0").trim()));
        build.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + UPDATE_FILES + file);
        build.addProperty("sha256", sha256(Files.readAllBytes(new File(data, file).toPath())));
        JsonObject flavors = new JsonObject();
        flavors.add(entry.getProperty("flavor"), build);
        send(ex, 200, JSON, flavors.toString());
    }

    private void updateFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(UPDATE_FILES.length());
        // Only the file the update entry names is served, never another file of the folder.
        if (!name.equals(properties("app-update.properties").getProperty("file"))) {
            send(ex, 404, TEXT, "no such update");
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive",
                Files.readAllBytes(new File(data, name).toPath()));
    }

    private void deviceLogs(HttpExchange ex) throws IOException {
        Multipart.Part log = Multipart.find(parts(ex), "log");
        String device = ex.getRequestHeaders().getFirst("X-Device-Id");
        if (log == null || device == null) {
            send(ex, 400, TEXT, log == null ? "no log part" : "no X-Device-Id");
            return;
        }
        write(new File(received("device-logs"), safe(device) + "-" + System.currentTimeMillis() + ".txt.gz"), log.bytes);
        send(ex, 200, TEXT, "kept");
    }

    /**
     * Keeps or refuses each core form of a batch (see {@link #keep}) and answers one verdict per
     * item. With {@code batchEndpoint=off} in server.properties it plays a server without this
     * endpoint, so the app sends the forms one at a time.
     */
    private void batch(HttpExchange ex, Map<String, String> user) throws Exception {
        if ("off".equalsIgnoreCase(properties("server.properties").getProperty("batchEndpoint", "").trim())) {
            // The app takes a bare 404 without the batch header for a server that lacks the endpoint.
            ex.getResponseHeaders().remove("X-HDS-Batch");
            send(ex, 404, TEXT, "");
            return;
        }
        if (refuses(ex, properties("app-update.properties"))) {
            send(ex, 403, TEXT, "sync refused");
            return;
        }
        List<Multipart.Part> parts = parts(ex);
        Multipart.Part manifest = Multipart.find(parts, "batch");
        JsonArray items;
        try {
            items = JsonParser.parseString(new String(manifest.bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("items");
        } catch (RuntimeException unreadable) {
            send(ex, 400, TEXT, "no readable batch manifest");
            return;
        }
        JsonArray answers = new JsonArray();
        synchronized (this) {
            Properties ledger = properties("received/core/verdicts.properties");
            Properties codes = properties(MEMBER_CODES);
            for (int n = 0; n < items.size(); n++) {
                JsonObject item = items.get(n).getAsJsonObject();
                Multipart.Part xml = Multipart.find(parts, "core_xml_" + n);
                Refusal refusal = keep(item.has("entity") ? item.get("entity").getAsString() : null,
                        xml == null ? null : xml.bytes, named(parts, "core_media_files_" + n), ledger, codes, user);
                JsonObject answer = new JsonObject();
                answer.addProperty("index", n);
                answer.add("id", item.get("id"));
                answer.addProperty("status", refusal == null ? 200 : 400);
                answer.add("verdict", verdict(refusal));
                answers.add(answer);
            }
            store(ledger, "received/core/verdicts.properties");
            store(codes, MEMBER_CODES);
        }
        JsonObject root = new JsonObject();
        root.add("items", answers);
        send(ex, 200, JSON, root.toString());
    }

    /** One core form at /api/import/ENTITY, parts core_xml and core_media_files, kept as a batch item is. */
    private void form(HttpExchange ex, Map<String, String> user) throws Exception {
        String entity = ex.getRequestURI().getPath().substring(IMPORT.length());
        if (!entity.matches("[A-Za-z]+")) {
            send(ex, 404, TEXT, "no such import endpoint");
            return;
        }
        if (refuses(ex, properties("app-update.properties"))) {
            send(ex, 403, TEXT, "sync refused");
            return;
        }
        List<Multipart.Part> parts = parts(ex);
        Multipart.Part xml = Multipart.find(parts, "core_xml");
        Refusal refusal;
        synchronized (this) {
            Properties ledger = properties("received/core/verdicts.properties");
            Properties codes = properties(MEMBER_CODES);
            refusal = keep(entity, xml == null ? null : xml.bytes, named(parts, "core_media_files"), ledger, codes, user);
            store(ledger, "received/core/verdicts.properties");
            store(codes, MEMBER_CODES);
        }
        send(ex, refusal == null ? 200 : 400, JSON, verdict(refusal).toString());
    }

    /**
     * Keeps a core form whose answers carry an id (a location correction: its location code) under
     * received/core/ENTITY/ID.xml with its media beside it, marks it accepted in the ledger and,
     * for a registration, notes its member code as held; null then. A form without a readable id
     * is refused as a fault in its answers, and a registration whose member code the server
     * already holds as an ID clash.
     */
    private Refusal keep(String entity, byte[] answers, List<Multipart.Part> media, Properties ledger,
                         Properties codes, Map<String, String> user) throws IOException {
        String id = answers == null ? null
                : EDITED_LOCATION.equals(entity) ? firstText(answers, "locationCode") : idOf(answers);
        if (id == null) {
            return new Refusal("ANSWER", "unreadable", "The form's answers could not be read or carry no id");
        }
        // A member returning to the site (external in-migration of type 3) comes back under the
        // code the server holds: that is no new registration.
        boolean returning = "3".equals(firstText(answers, "migrationType"));
        String code = REGISTRATIONS.contains(entity) && !returning ? firstText(answers, "code") : null;
        if (code != null) {
            Refusal clash = clash(code, id, codes);
            if (clash != null) return clash;
            codes.setProperty(code, id + "," + user.get("username"));
        }
        File folder = received("core/" + safe(entity));
        write(new File(folder, safe(id) + ".xml"), answers);
        for (Multipart.Part file : media) {
            write(new File(folder, safe(id) + "/" + safe(file.filename)), file.bytes);
        }
        ledger.setProperty(id, "ACCEPTED");
        return null;
    }

    /**
     * The ID clash of a member code the server holds, in the members it exports or in a
     * registration it kept from another form, with the next free code under its base; null when
     * the code is free. takenBy is the user who sent the holding registration, when one did.
     */
    private Refusal clash(String code, String id, Properties codes) throws IOException {
        Set<String> held = new HashSet<>(codes.stringPropertyNames());
        for (Map<String, String> member : tsv("export/members.tsv")) held.add(member.get("code"));
        String holder = codes.getProperty(code);
        // The same form sent again holds its own code: that is no clash.
        if (!held.contains(code) || holder != null && holder.startsWith(id + ",")) return null;
        JsonObject idClash = new JsonObject();
        idClash.addProperty("code", code);
        idClash.addProperty("suggested", nextFree(code, held));
        idClash.addProperty("takenBy", holder == null ? null : holder.substring(holder.indexOf(',') + 1));
        return new Refusal("ID_CLASH", "id_clash", "The member code " + code + " is already taken", idClash);
    }

    /**
     * One past the highest number held under the code's base (the code less its last
     * MEMBER_DIGITS digits), padded as the app pads it, so the app can take it as it comes; null
     * when the code does not end in such a number or the base has no number left.
     */
    private static String nextFree(String code, Set<String> held) {
        String base = code.substring(0, Math.max(0, code.length() - MEMBER_DIGITS));
        if (!code.substring(base.length()).matches("[0-9]{" + MEMBER_DIGITS + "}")) return null;
        long highest = 0;
        for (String taken : held) {
            if (taken != null && taken.length() == code.length() && taken.startsWith(base)
                    && taken.substring(base.length()).matches("[0-9]+")) {
                highest = Math.max(highest, Long.parseLong(taken.substring(base.length())));
            }
        }
        String number = String.format("%0" + MEMBER_DIGITS + "d", highest + 1);
        return number.length() > MEMBER_DIGITS ? null : base + number;
    }

    /** The parts named {@code name}, in the order sent. */
    private static List<Multipart.Part> named(List<Multipart.Part> parts, String name) {
        List<Multipart.Part> named = new ArrayList<>();
        for (Multipart.Part part : parts) {
            if (name.equals(part.name)) named.add(part);
        }
        return named;
    }

    /**
     * Reads an envelope of observations (the body, or its "envelope" part when multipart, whose
     * other parts are media named by the observation's uuid), keeps each one that passes the check
     * under received/FOLDER/UUID.properties, and answers one result per observation.
     */
    private void observations(HttpExchange ex, Map<String, String> user, String folder, Check check)
            throws Exception {
        if (refuses(ex, properties("app-update.properties"))) {
            send(ex, 403, TEXT, "sync refused");
            return;
        }
        byte[] body = readAll(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        List<Multipart.Part> parts = type != null && type.startsWith("multipart/")
                ? Multipart.parse(type, body) : new ArrayList<>();
        Multipart.Part envelope = Multipart.find(parts, "envelope");
        List<Map<String, String>> observations;
        try {
            observations = Xml.observations(Xml.parse(parts.isEmpty() ? body : envelope.bytes));
        } catch (Exception unreadable) {
            send(ex, 400, TEXT, "no readable envelope");
            return;
        }
        StringBuilder results = new StringBuilder("<results>");
        Set<String> sent = new HashSet<>();
        synchronized (this) {
            File kept = received(folder);
            for (Map<String, String> observation : observations) {
                String uuid = observation.get("uuid");
                Refusal refusal = uuid.isEmpty()
                        ? new Refusal("ANSWER", "no_uuid", "The record has no uuid")
                        : check.of(observation, user, sent);
                results.append("<result uuid=\"").append(Xml.escape(uuid)).append('"');
                if (refusal != null) {
                    results.append(" accepted=\"false\" class=\"").append(refusal.errorClass)
                            .append("\" code=\"").append(refusal.code).append("\">")
                            .append(Xml.escape(refusal.text)).append("</result>");
                    continue;
                }
                Properties fields = new Properties();
                fields.putAll(observation);
                store(fields, "received/" + folder + "/" + safe(uuid) + ".properties");
                for (Multipart.Part media : parts) {
                    if (media.name.equals(uuid)) {
                        write(new File(kept, safe(uuid) + "/" + safe(media.filename)), media.bytes);
                    }
                }
                sent.add(uuid);
                results.append(" accepted=\"true\"/>");
            }
        }
        send(ex, 200, XML, results.append("</results>").toString());
    }

    /** An add-on observation needs its form, readable answers, and its parent kept before it. */
    private Refusal observationProblem(Map<String, String> observation, Map<String, String> user,
                                       Set<String> sentBefore) {
        if (blank(observation.get("formId"))) {
            return new Refusal("ANSWER", "form_not_found", "The record names no form");
        }
        if (idOf(observation.getOrDefault("instanceXml", "").getBytes(StandardCharsets.UTF_8)) == null) {
            return new Refusal("ANSWER", "unreadable", "The record's answers could not be read or carry no id");
        }
        String parent = observation.get("parentUuid");
        // The app re-sends a record refused as a dependency once its parent has gone through.
        if (!blank(parent) && !sentBefore.contains(parent)
                && !new File(data, "received/observations/" + safe(parent) + ".properties").exists()) {
            return new Refusal("DEPENDENCY", "parent_not_found", "The record's parent is not on the server yet");
        }
        return null;
    }

    /** A test record needs a test form and version this user tests, and readable answers. */
    private Refusal testRecordProblem(Map<String, String> record, Map<String, String> user,
                                      Set<String> sentBefore) throws IOException {
        List<Map<String, String>> versions = new ArrayList<>();
        for (Map<String, String> form : table("testforms.csv")) {
            if (form.get("formId").equals(record.get("formId"))) versions.add(form);
        }
        if (versions.isEmpty()) {
            return new Refusal("ANSWER", "form_not_found", "There is no test form " + record.get("formId"));
        }
        Map<String, String> form = null;
        for (Map<String, String> version : versions) {
            if (version.get("formVersion").equals(record.get("formVersion"))) form = version;
        }
        if (form == null) {
            return new Refusal("ANSWER", "form_version_not_found", "This version of the form is not under test");
        }
        if (!tests(form, user)) {
            return new Refusal("ANSWER", "not_a_tester", "You are not a tester of this form");
        }
        if (idOf(record.getOrDefault("instanceXml", "").getBytes(StandardCharsets.UTF_8)) == null) {
            return new Refusal("ANSWER", "unreadable", "The record's answers could not be read or carry no id");
        }
        return null;
    }

    /** Appends each "region TAB number" line, with who sent it, to received/deleted-location-numbers.tsv. */
    private void locationNumbers(HttpExchange ex, Map<String, String> user) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String line : new String(readAll(ex), StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) continue;
            String[] pair = line.split("\t", -1);
            if (pair.length != 2 || blank(pair[0]) || blank(pair[1])) {
                send(ex, 400, TEXT, "not a region<TAB>number line: " + line);
                return;
            }
            lines.append(line).append('\t').append(user.get("username")).append('\n');
        }
        synchronized (this) {
            try (OutputStream out = new FileOutputStream(
                    new File(received("."), "deleted-location-numbers.tsv"), true)) {
                out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        send(ex, 200, TEXT, "kept");
    }

    /** The test forms this user tests whose workbook the folder holds, with their checksums. */
    private void testForms(HttpExchange ex, Map<String, String> user) throws Exception {
        StringBuilder xml = new StringBuilder("<testforms>");
        for (Map<String, String> form : table("testforms.csv")) {
            File workbook = workbook(form);
            if (!tests(form, user) || !workbook.isFile()) continue;
            // The app reads these seven in this order, then the optional ones.
            xml.append("<formdefinition>")
                    .append(Xml.element("formId", form.get("formId")))
                    .append(Xml.element("formVersion", form.get("formVersion")))
                    .append(Xml.element("checksum", sha256(Files.readAllBytes(workbook.toPath()))))
                    .append(Xml.element("status", form.get("status")))
                    .append(Xml.element("definitionFormat", "XLSX"))
                    .append(Xml.element("effectiveFrom", null))
                    .append(Xml.element("effectiveTo", null))
                    .append(Xml.element("formName", form.get("formName")))
                    .append("</formdefinition>");
        }
        send(ex, 200, XML, xml.append("</testforms>").toString());
    }

    private void testForm(HttpExchange ex, Map<String, String> user) throws IOException {
        String[] idAndVersion = ex.getRequestURI().getPath().substring(TEST_FORM.length()).split("/");
        for (Map<String, String> form : table("testforms.csv")) {
            if (idAndVersion.length == 2 && form.get("formId").equals(idAndVersion[0])
                    && form.get("formVersion").equals(idAndVersion[1])
                    && tests(form, user) && workbook(form).isFile()) {
                send(ex, 200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                        Files.readAllBytes(workbook(form).toPath()));
                return;
            }
        }
        send(ex, 404, TEXT, "no such test form");
    }

    /** The ledger's outcome for each asked id it holds; ids it does not hold get no verdict yet. */
    private void verdicts(HttpExchange ex) throws IOException {
        String ids = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("ids=")) ids = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
        Properties ledger;
        synchronized (this) {
            ledger = properties("received/core/verdicts.properties");
        }
        JsonArray verdicts = new JsonArray();
        for (String id : ids.split(",")) {
            String outcome = ledger.getProperty(id.trim());
            if (id.trim().isEmpty() || outcome == null) continue;
            JsonObject verdict = new JsonObject();
            verdict.addProperty("id", id.trim());
            verdict.addProperty("outcome", outcome.trim());
            verdicts.add(verdict);
        }
        JsonObject root = new JsonObject();
        root.add("verdicts", verdicts);
        // Asked for, the forms returned for correction are listed whether asked about or not,
        // until the corrected form comes back.
        if (query != null && Arrays.asList(query.split("&")).contains("returned=1")) {
            JsonArray returned = new JsonArray();
            for (String id : ledger.stringPropertyNames()) {
                if (!"RETURNED".equals(ledger.getProperty(id).trim())) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("id", id);
                returned.add(entry);
            }
            root.add("returned", returned);
        }
        send(ex, 200, JSON, root.toString());
    }

    /**
     * The download legs, from export/ of the data folder: {@code runs} (the announce),
     * {@code submission-states}, {@code files/NAME}, {@code formdefinition/ID/VERSION}, the form
     * definition manifest and each {@code LEG.xml} made from {@code export/LEG.tsv}.
     */
    private void export(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring(EXPORT.length());
        Map<String, String> query = query(ex);
        Properties runs = properties("export/runs.properties");
        File file;
        if (name.equals("runs")) {
            StringBuilder lines = new StringBuilder();
            for (String leg : runs.stringPropertyNames()) lines.append(leg).append('=').append(runs.getProperty(leg)).append('\n');
            send(ex, runs.isEmpty() ? 404 : 200, TEXT, lines.toString());
        } else if (name.equals("submission-states")) {
            send(ex, 200, TEXT, submissionStates(query.getOrDefault("ids", "")));
        } else if (name.startsWith("files/") && (file = new File(data, "export/files/" + safe(name.substring(6)))).isFile()) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (name.startsWith("formdefinition/") && (file = definition(name.substring(15).split("/"))).isFile()) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (name.endsWith(".xml") && new File(data, "export/" + safe(name.replace(".xml", ".tsv"))).isFile()) {
            String run = runs.getProperty(name);
            if (run != null) ex.getResponseHeaders().set("X-HDS-Export-Run", run);
            String root = name.replace(".xml", "");
            List<String> formIds = query.containsKey("formIds") ? Arrays.asList(query.get("formIds").split(",")) : null;
            StringBuilder xml = new StringBuilder("<" + root + (run == null ? "" : " exportRun=\"" + Xml.escape(run) + "\"") + ">");
            for (Map<String, String> row : tsv("export/" + safe(root) + ".tsv")) {
                if (formIds != null && !formIds.contains(row.get("formId"))) continue;
                xml.append(name.equals(DEFINITIONS) ? definitionEntry(row) : legRow(row));
            }
            send(ex, 200, XML, xml.append("</").append(root).append(">").toString());
        } else {
            send(ex, 404, TEXT, "no such export file");
        }
    }

    /** One row: its element from the "_row" column, then one element per other non-empty column. */
    private static String legRow(Map<String, String> row) {
        StringBuilder xml = new StringBuilder("<" + row.get("_row") + ">");
        for (Map.Entry<String, String> column : row.entrySet()) {
            if (column.getKey().equals("followOns") && !column.getValue().isEmpty()) {
                xml.append(followOns(column.getValue()));
            } else if (!column.getKey().equals("_row") && !column.getValue().isEmpty()) {
                xml.append(Xml.element(column.getKey(), column.getValue()));
            }
        }
        return xml.append("</").append(row.get("_row")).append(">").toString();
    }

    /**
     * A form's follow-on links, given in the file as "formId|condition|required|ordinal" separated
     * by ";": {@code <followOns><followOn formId=".." condition=".." required=".." ordinal=".."/></followOns>}.
     */
    private static String followOns(String links) {
        String[] names = {"formId", "condition", "required", "ordinal"};
        StringBuilder xml = new StringBuilder("<followOns>");
        for (String link : links.split(";")) {
            String[] parts = link.split("\\|", -1);
            xml.append("<followOn");
            for (int i = 0; i < parts.length && i < names.length; i++) {
                xml.append(' ').append(names[i]).append("=\"").append(Xml.escape(parts[i].trim())).append('"');
            }
            xml.append("/>");
        }
        return xml.append("</followOns>").toString();
    }

    /** A formdefinition entry: the seven fixed tags in their order, the checksum of its workbook. */
    private String definitionEntry(Map<String, String> row) throws Exception {
        File workbook = definition(new String[]{row.get("formId"), row.get("formVersion")});
        StringBuilder xml = new StringBuilder("<formdefinition>");
        for (String tag : new String[]{"formId", "formVersion", "checksum", "status", "definitionFormat", "effectiveFrom", "effectiveTo"}) {
            String value = tag.equals("checksum") ? (workbook.isFile() ? sha256(Files.readAllBytes(workbook.toPath())) : null) : row.get(tag);
            xml.append(Xml.element(tag, value == null || value.isEmpty() ? null : value));
        }
        return xml.append(Xml.element("active", row.get("active"))).append(Xml.element("formName", row.get("formName")))
                .append("</formdefinition>").toString();
    }

    private File definition(String[] idAndVersion) {
        return new File(data, "export/formdefinitions/" + safe(idAndVersion[0]) + "-v"
                + safe(idAndVersion.length > 1 ? idAndVersion[1] : "") + ".xlsx");
    }

    /**
     * What became of each asked form: one the ledger holds accepted waits for the export, a
     * refused one is REFUSED, an invalidated one DISCARDED, and one it never got UNKNOWN.
     */
    private String submissionStates(String ids) throws IOException {
        Properties ledger;
        synchronized (this) {
            ledger = properties("received/core/verdicts.properties");
        }
        StringBuilder lines = new StringBuilder();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            String outcome = ledger.getProperty(id.trim(), "").trim();
            String state = outcome.equals("ACCEPTED") ? "WAITING" : outcome.equals("REFUSED") ? "REFUSED"
                    : outcome.equals("INVALIDATED") ? "DISCARDED" : outcome.isEmpty() ? "UNKNOWN" : "WAITING";
            lines.append(id.trim()).append('=').append(state).append('\n');
        }
        return lines.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> values = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    // ------ rules on the data folder ------

    /** The users.csv row whose bcrypt password matches the request's Basic credentials, or null. */
    private Map<String, String> signedIn(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notBase64) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        for (Map<String, String> user : table("users.csv")) {
            if (user.get("username").equals(pair.substring(0, colon))) {
                try {
                    return BCrypt.checkpw(pair.substring(colon + 1), user.get("password")) ? user : null;
                } catch (IllegalArgumentException notAHash) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Sets the refusal headers and gives true when the tablet's flavor is the update entry's and its
     * build is below the entry's minVersionCode: the server takes no data from a build it no longer
     * supports.
     */
    private static boolean refuses(HttpExchange ex, Properties updateEntry) {
        String build = ex.getRequestHeaders().getFirst("X-App-Version-Code");
        String min = updateEntry.getProperty("minVersionCode");
        if (build == null || min == null
                || !updateEntry.getProperty("flavor", "").equals(ex.getRequestHeaders().getFirst("X-App-Flavor"))
                || Integer.parseInt(build.trim()) >= Integer.parseInt(min.trim())) {
            return false;
        }
        ex.getResponseHeaders().set("X-HDS-Sync-Refused", "app-too-old");
        ex.getResponseHeaders().set("X-HDS-Min-Version-Code", min.trim());
        return true;
    }

    private static boolean tests(Map<String, String> form, Map<String, String> user) {
        return Arrays.asList(form.getOrDefault("testers", "").trim().split("\\s+")).contains(user.get("username"));
    }

    private File workbook(Map<String, String> form) {
        return new File(data, "testforms/" + safe(form.get("formId")) + "-v" + safe(form.get("formVersion")) + ".xlsx");
    }

    /** The verdict object of a batch item: the refusal's class and messages, or no messages. */
    private static JsonObject verdict(Refusal refusal) {
        JsonObject verdict = new JsonObject();
        JsonArray messages = new JsonArray();
        if (refusal != null) {
            verdict.addProperty("errorClass", refusal.errorClass);
            JsonObject message = new JsonObject();
            message.addProperty("key", refusal.code);
            message.addProperty("class", refusal.errorClass);
            message.add("columns", new JsonArray());
            message.addProperty("text", refusal.text);
            messages.add(message);
            if (refusal.idClash != null) verdict.add("idClash", refusal.idClash);
        }
        verdict.add("messages", messages);
        return verdict;
    }

    /** The text of the first "id" element of a form's answers, or null when unreadable or absent. */
    private static String idOf(byte[] answers) {
        return firstText(answers, "id");
    }

    /** The text of the first {@code tag} element of a form's answers, or null when unreadable or absent. */
    private static String firstText(byte[] answers, String tag) {
        try {
            return Xml.firstText(Xml.parse(answers), tag);
        } catch (Exception unreadable) {
            return null;
        }
    }

    // ------ files ------

    /** The rows of a CSV file of the data folder, by its header's column names; none when absent. */
    private List<Map<String, String>> table(String name) throws IOException {
        return rows(name, ",");
    }

    /** The rows of a tab-separated file, whose values may hold commas (sets are comma lists). */
    private List<Map<String, String>> tsv(String name) throws IOException {
        return rows(name, "\t");
    }

    private List<Map<String, String>> rows(String name, String separator) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        File file = new File(data, name);
        if (!file.isFile()) return rows;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] header = lines.isEmpty() ? new String[0] : lines.get(0).split(separator, -1);
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            if (line.trim().isEmpty()) continue;
            String[] values = line.split(separator, -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i].trim(), i < values.length ? values[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    private Properties properties(String name) throws IOException {
        Properties properties = new Properties();
        File file = new File(data, name);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private void store(Properties properties, String name) throws IOException {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    private File received(String folder) {
        File dir = new File(data, "received/" + folder);
        dir.mkdirs();
        return dir;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** A name that stays one file name inside its folder, whatever the app sent. */
    private static String safe(String name) {
        return name == null || name.isEmpty() ? "_" : name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_");
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    // ------ HTTP ------

    private static List<Multipart.Part> parts(HttpExchange ex) throws IOException {
        return Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex));
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A 204 carries no body at all; -1 tells the JDK server so.
        ex.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
        if (status != 204 && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
