package org.zendazo.hds.explorer.io;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipInputStream;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormsReady;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.ApplicationParam_;
import org.zendazo.hds.explorer.model.CoreFormColumnOptions;
import org.zendazo.hds.explorer.model.CoreFormExtension;
import org.zendazo.hds.explorer.model.Dataset;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdProxyHead;
import org.zendazo.hds.explorer.model.IncompleteVisit;
import org.zendazo.hds.explorer.model.Inmigration;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.MaritalRelationship;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberUpdate;
import org.zendazo.hds.explorer.model.Module;
import org.zendazo.hds.explorer.model.Outmigration;
import org.zendazo.hds.explorer.model.PregnancyChild;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyVisit;
import org.zendazo.hds.explorer.model.PregnancyVisitChild;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.RegionHeadRelationship;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Round;
import org.zendazo.hds.explorer.model.SyncReport;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.SyncEntity;
import org.zendazo.hds.explorer.model.enums.SyncStatus;
import org.zendazo.hds.explorer.model.followup.TrackingList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;

/**
 * Downloads legs from the server into the store: fetches each leg file under
 * {@code /api/export/<leg>.xml}, checks it, reads it whole, and replaces the leg's rows in one
 * transaction, keeping the register rows of forms the server has not settled. Every leg it runs
 * ends in its {@link SyncReport}.
 */
public final class ServerDownload {

    static final String EXPORT = "/api/export/";

    /** The text a form gets when the server says it refused it after accepting it. */
    private static final String REFUSED_LATER = "The server refused this form after accepting it";

    /** Each table leg's entity, and the entity of the rows that follow their parent row in its file. */
    private static final Map<SyncEntity, Class<?>[]> TABLES = new EnumMap<>(SyncEntity.class);

    static {
        table(SyncEntity.PARAMETERS, ApplicationParam.class, null);
        table(SyncEntity.MODULES, Module.class, null);
        table(SyncEntity.CORE_FORMS_OPTIONS, CoreFormColumnOptions.class, null);
        table(SyncEntity.USERS, User.class, null);
        table(SyncEntity.ROUNDS, Round.class, null);
        table(SyncEntity.DATASETS, Dataset.class, null);
        table(SyncEntity.FORMS, Form.class, null);
        table(SyncEntity.CORE_FORMS_EXT, CoreFormExtension.class, null);
        table(SyncEntity.REGIONS, Region.class, null);
        table(SyncEntity.LOCATIONS, Location.class, null);
        table(SyncEntity.HOUSEHOLDS, Household.class, null);
        table(SyncEntity.MEMBERS, Member.class, null);
        table(SyncEntity.RESIDENCIES, Residency.class, null);
        table(SyncEntity.VISITS, Visit.class, null);
        table(SyncEntity.PREGNANCY_REGISTRATIONS, PregnancyRegistration.class, null);
        // Outcome, pregnancy visit and tracking list files carry child rows after each parent; the
        // second class names the child entity.
        table(SyncEntity.PREGNANCY_OUTCOMES, PregnancyOutcome.class, PregnancyChild.class);
        table(SyncEntity.PREGNANCY_VISITS, PregnancyVisit.class, PregnancyVisitChild.class);
        table(SyncEntity.DEATHS, Death.class, null);
        table(SyncEntity.HEAD_RELATIONSHIPS, HeadRelationship.class, null);
        table(SyncEntity.MARITAL_RELATIONSHIPS, MaritalRelationship.class, null);
        table(SyncEntity.REGION_HEADS, RegionHeadRelationship.class, null);
        table(SyncEntity.HOUSEHOLD_PROXY_HEADS, HouseholdProxyHead.class, null);
        table(SyncEntity.TRACKING_LISTS, TrackingList.class, TrackingSubjectList.class);
    }

    private final BoxStore store;
    private final String baseUrl;
    private final String credentials;
    private final File staging;
    private final File formsFolder;
    private final OkHttpClient http = new OkHttpClient();

    /** Files fetched in this run by name, and the export run the server's header named for each. */
    private final Map<String, File> files = new HashMap<>();
    /**
     * A run named in the response header wins over one read from the file itself.
     */
    private final Map<String, String> headerRuns = new HashMap<>();

    /**
     * @param staging     where leg files wait until they are stored; emptied after each run
     * @param formsFolder where form definitions, core form extensions and dataset files are kept
     */
    public ServerDownload(BoxStore store, String baseUrl, String username, String password,
                          File staging, File formsFolder) {
        this.store = store;
        this.baseUrl = baseUrl;
        // A missing username or password is sent as empty, so every request still carries basic
        // credentials.
        this.credentials = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
        this.staging = staging;
        this.formsFolder = formsFolder;
    }

    private static void table(SyncEntity leg, Class<?> type, Class<?> childType) {
        TABLES.put(leg, new Class<?>[]{type, childType});
    }

    /**
     * Runs the legs in order and answers their reports. The first leg that fails ends the run with
     * an error report, so later legs never build on a half-loaded part; legs not reached keep
     * their last report.
     */
    public List<SyncReport> run(List<SyncEntity> legs, ChosenForms chosen) {
        List<SyncReport> reports = new ArrayList<>();
        // Set before any work, so a failure while protecting work or staging files is reported on
        // the first leg.
        SyncEntity current = legs.isEmpty() ? null : legs.get(0);
        staging.mkdirs();
        try {
            UnexportedRecords keep = UnexportedRecords.none();
            // Unsettled work is checked once, before any file is fetched, when the run holds any
            // register leg.
            for (SyncEntity leg : legs) {
                if (isRegister(leg)) {
                    keep = protectUnsettledWork();
                    break;
                }
            }
            // Staging comes before any leg is stored, so a failed fetch of a staged file stores
            // nothing.
            stage(legs, chosen);
            for (SyncEntity leg : legs) {
                current = leg;
                String done = runLeg(leg, keep, chosen);
                reports.add(report(leg, done == null ? SyncStatus.STATUS_SYNCED : SyncStatus.STATUS_SYNC_ERROR,
                        done == null ? "" : done));
                // No later leg runs, so those legs get no new report.
                if (done != null) break;
            }
        } catch (Exception e) {
            // String.valueOf turns a missing message into "null" rather than failing.
            if (current != null) reports.add(report(current, SyncStatus.STATUS_SYNC_ERROR, String.valueOf(e.getMessage())));
        } finally {
            // Staged files are deleted whether the run ended well or not; a file cut short was
            // recorded before its check, so it goes too.
            for (File file : files.values()) file.delete();
            files.clear();
        }
        return reports;
    }

    private static boolean isRegister(SyncEntity leg) {
        // Rests on SyncEntity codes: any leg whose code lies from REGIONS to HOUSEHOLD_PROXY_HEADS
        // counts as register, including one added later in that span.
        return leg.code >= SyncEntity.REGIONS.code && leg.code <= SyncEntity.HOUSEHOLD_PROXY_HEADS.code;
    }

    /**
     * Settles the forms the server holds but has not exported yet, and answers what of the register
     * must stay as it is on this tablet. Forms the server refused or lost must go up again first.
     */
    private UnexportedRecords protectUnsettledWork() throws Exception {
        List<String> ids = UnexportedRecords.idsToAsk(store);
        // No request is made when there are no ids; all ids go comma-joined and URL-encoded in one
        // parameter.
        Map<String, UnexportedRecords.State> states = ids.isEmpty() ? new HashMap<>()
                : UnexportedRecords.parseStates(text(get(EXPORT + "submission-states?ids="
                + URLEncoder.encode(String.join(",", ids), "UTF-8"))));
        // Settling comes before the check; the throw ends the run with an error on the first leg
        // before anything is fetched.
        if (UnexportedRecords.settle(store, states, REFUSED_LATER).blocksDownload()) {
            throw new IOException("Some forms must be uploaded again before the register is downloaded");
        }
        return UnexportedRecords.of(store, states);
    }

    /** Fetches the leg files, all of one export from the same run when the server announces runs. */
    private void stage(List<SyncEntity> legs, ChosenForms chosen) throws Exception {
        List<String> names = new ArrayList<>();
        for (SyncEntity leg : legs) {
            // Only table legs and the definition manifest are staged; file legs fetch as they run.
            if (TABLES.containsKey(leg) || leg == SyncEntity.FORM_DEFINITIONS) names.add(fileOf(leg));
        }
        ExportRuns.stage(names, new ExportRuns.Source() {
            @Override
            public String download(String name) throws Exception {
                File file = fetch(name, chosen);
                String run = headerRuns.get(name);
                return run != null ? run : ExportRuns.runOf(file);
            }

            @Override
            public void discard(Collection<String> discarded) {
                for (String name : discarded) {
                    // A discarded file leaves both the map and the disk, so open fetches it again.
                    File file = files.remove(name);
                    if (file != null) file.delete();
                }
            }

            @Override
            public String announce() throws Exception {
                try (Response response = get(EXPORT + "runs")) {
                    // A server that stamps no runs answers no list; the files are then fetched as they come.
                    return response.code() == 200 ? response.body().string() : null;
                }
            }
        });
    }

    static String fileOf(SyncEntity leg) {
        // For example PREGNANCY_OUTCOMES gives pregnancy_outcomes.xml.
        return leg.name().toLowerCase(Locale.ROOT) + ".xml";
    }

    /** Runs one leg; null when it went through, else what went wrong. */
    private String runLeg(SyncEntity leg, UnexportedRecords keep, ChosenForms chosen) throws Exception {
        switch (leg) {
            case DATASETS_CSV_FILES:
                for (Dataset dataset : store.boxFor(Dataset.class).getAll()) {
                    // Datasets without a file name are passed over; each file is saved under its
                    // own name, replacing any older copy.
                    if (dataset.filename != null) save(fileBytes(dataset.filename), dataset.filename);
                }
                return null;
            case CORE_FORMS_EXT_FILES:
                Box<CoreFormExtension> extensions = store.boxFor(CoreFormExtension.class);
                for (CoreFormExtension extension : extensions.getAll()) {
                    String name = extension.extFormId + ".xlsx";
                    // Every extension's file is fetched again on each run; its path is stored with
                    // one put per extension, outside any transaction.
                    extension.extFormFilePath = save(fileBytes(name), name).getPath();
                    extensions.put(extension);
                }
                return null;
            case FORM_DEFINITIONS:
                storeDefinitions(readDefinitions(open(leg, chosen)), chosen);
                return null;
            case FORM_DEFINITION_FILES:
                return downloadDefinitionFiles(chosen);
            default:
                Class<?>[] types = TABLES.get(leg);
                LegParser.Rows rows;
                // The file is read whole and closed before the transaction opens, so a file that
                // fails to parse never touches the store.
                try (InputStream in = open(leg, chosen)) {
                    rows = LegParser.parse(in, store, types[0], types[1]);
                }
                List<ConflictTolerantPut.Skipped> skipped = DownloadTransaction.call(store,
                        () -> storeRows(leg, rows, types, keep, chosen));
                // Rows that could not be stored make the leg an error that lists them.
                return skipped.isEmpty() ? null : "Not stored: " + skipped;
        }
    }

    /** Replaces the leg's rows with the downloaded ones, inside the caller's transaction. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<ConflictTolerantPut.Skipped> storeRows(SyncEntity leg, LegParser.Rows rows, Class<?>[] types,
                                                        UnexportedRecords keep, ChosenForms chosen) {
        if (leg == SyncEntity.FORMS) {
            // Runs inside the caller's transaction; only forms the chosen filter keeps are stored.
            chosen.clearForms(store);
            rows.rows.retainAll(chosen.filter(rows.rows, form -> ((Form) form).formId));
        } else if (leg == SyncEntity.PARAMETERS) {
            // The tablet keeps its own settings (server address, setup state) among the
            // parameters, so only those the server sends are replaced.
            for (Object param : rows.rows) {
                // One delete per downloaded name; parameters the file does not name stay.
                store.boxFor(ApplicationParam.class).query(ApplicationParam_.name
                        .equal(((ApplicationParam) param).name, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().remove();
            }
        } else if (isRegister(leg)) {
            // When keep does not handle the type, the whole box is emptied.
            clear(keep, types[0]);
        } else {
            store.boxFor(types[0]).removeAll();
        }
        if (leg == SyncEntity.MEMBERS) {
            // These have no leg of their own: they go with the members they belong to.
            for (Class<?> type : new Class<?>[]{Inmigration.class, Outmigration.class, IncompleteVisit.class, MemberUpdate.class}) {
                clear(keep, type);
            }
        }
        // Pregnancy children are cleared through keep, so children of kept rows are spared; other
        // child types are emptied outright.
        if (types[1] == PregnancyChild.class) keep.clearPregnancyChildren(store);
        else if (types[1] == PregnancyVisitChild.class) keep.clearPregnancyVisitChildren(store);
        else if (types[1] != null) store.boxFor(types[1]).removeAll();

        // Must come before the children loop, which drops children whose parent is no longer among
        // the rows.
        keep.leaveOut(rows.rows);
        Box box = store.boxFor(types[0]);
        List<ConflictTolerantPut.Skipped> skipped = new ArrayList<>(ConflictTolerantPut.put(box, rows.rows));
        List<Object> children = new ArrayList<>();
        for (Object child : rows.children) {
            // Children of a row left out or skipped go with it; a skipped row's id is back to 0.
            Object parent = rows.parentOf.get(child);
            long parentId = rows.rows.contains(parent) ? box.getId(parent) : 0;
            if (parentId == 0) continue;
            attach(child, parentId);
            children.add(child);
        }
        // Children go in one put after their parents, since attach needs each parent's assigned
        // id.
        if (!children.isEmpty()) skipped.addAll(ConflictTolerantPut.put((Box) store.boxFor(types[1]), children));
        return skipped;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void clear(UnexportedRecords keep, Class type) {
        if (!keep.clear(store, type, store.boxFor(type).getEntityInfo().getIdProperty())) {
            store.boxFor(type).removeAll();
        }
    }

    private static void attach(Object child, long parentId) {
        // Any other child is taken to be a TrackingSubjectList; a new child type needs its own
        // branch here or the cast fails.
        if (child instanceof PregnancyChild) ((PregnancyChild) child).outcome.setTargetId(parentId);
        else if (child instanceof PregnancyVisitChild) ((PregnancyVisitChild) child).visit.setTargetId(parentId);
        else ((TrackingSubjectList) child).trackingId = parentId;
    }

    private static List<FormDefinitionDownloads.Entry> readDefinitions(InputStream in) throws Exception {
        List<FormDefinitionDownloads.Entry> entries = new ArrayList<>();
        // The manifest stream is closed even when reading fails.
        try (InputStream manifest = in) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(manifest, "UTF-8");
            parser.nextTag();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                entries.add(FormDefinitionDownloads.readEntry(parser));
            }
            // Requiring the root's end tag refuses a manifest cut short.
            parser.require(XmlPullParser.END_TAG, null, null);
        }
        return entries;
    }

    /**
     * The manifest becomes the chosen forms' definitions: a version already known keeps its file
     * and takes the server's new checksum, versions no longer listed go.
     */
    private void storeDefinitions(List<FormDefinitionDownloads.Entry> entries, ChosenForms chosen) throws Exception {
        Box<AddOnFormDefinition> box = store.boxFor(AddOnFormDefinition.class);
        // Only the chosen forms' definitions are touched; the others stay as they are.
        List<AddOnFormDefinition> known = chosen.filter(box.getAll(), record -> record.formId);
        List<AddOnFormDefinition> listed = new ArrayList<>();
        for (FormDefinitionDownloads.Entry entry : entries) {
            AddOnFormDefinition record = new AddOnFormDefinition();
            for (AddOnFormDefinition old : known) {
                // The last matching old record wins; old records need formId and formVersion set
                // for equals to be called.
                if (old.formId.equals(entry.formId) && old.formVersion.equals(entry.formVersion)) record = old;
            }
            // Removing a new record does nothing; whatever is still in known after the loop is
            // deleted.
            known.remove(record);
            // Called before the fields below change, so the record reaches it as it was.
            FormDefinitionDownloads.noteServerChecksum(record, entry.checksum);
            record.formId = entry.formId;
            record.formVersion = entry.formVersion;
            record.status = entry.status;
            record.definitionFormat = entry.definitionFormat;
            record.formMap = entry.formMap;
            record.active = entry.active;
            record.publishOrder = entry.publishOrder;
            record.minTabletBuild = entry.minTabletBuild;
            // The manifest writes dates as text; the entity keeps them as dates.
            record.effectiveFrom = entry.effectiveFrom == null || entry.effectiveFrom.isEmpty() ? null : LegParser.date(entry.effectiveFrom);
            record.effectiveTo = entry.effectiveTo == null || entry.effectiveTo.isEmpty() ? null : LegParser.date(entry.effectiveTo);
            listed.add(record);
        }
        // Removal and put land together or not at all.
        DownloadTransaction.call(store, () -> {
            box.remove(known);
            box.put(listed);
            return null;
        });
    }

    /** Fetches the definition files the chosen forms lack; null when every form has its definition. */
    private String downloadDefinitionFiles(ChosenForms chosen) {
        Box<AddOnFormDefinition> box = store.boxFor(AddOnFormDefinition.class);
        List<AddOnFormDefinition> records = chosen.filter(box.getAll(), record -> record.formId);
        // For example form F at version 3 is fetched from /api/export/formdefinition/F/3.
        FormDefinitionDownloads.Outcome outcome = FormDefinitionDownloads.run(records,
                record -> fetchBytes(EXPORT + "formdefinition/" + record.formId + "/" + record.formVersion),
                new FormDefinitionDownloads.Storage() {
                    @Override
                    public boolean exists(String filePath) {
                        return filePath != null && new File(filePath).isFile();
                    }

                    @Override
                    public String write(AddOnFormDefinition record, byte[] data) throws IOException {
                        // Saved as formId-vVersion.xlsx, so version 3 of form F becomes F-v3.xlsx.
                        return save(data, record.formId + "-v" + record.formVersion + ".xlsx").getPath();
                    }
                },
                box::put);
        // Setup's core form check reads why a definition could not be had from this run.
        CoreFormsReady.recordFailures(outcome.failures);
        List<String> formIds = new ArrayList<>();
        for (Form form : chosen.filter(store.boxFor(Form.class).getAll(), form -> form.formId)) formIds.add(form.formId);
        // Added after the failures were recorded, so CoreFormsReady never sees forms missing from
        // the manifest.
        outcome.failures.addAll(FormDefinitionDownloads.notPublished(formIds, records));
        return outcome.status() == SyncStatus.STATUS_SYNCED ? null : outcome.failures.toString();
    }

    /** The leg's file, checked to be a whole zip or xml file; a zip is read from its first entry. */
    private InputStream open(SyncEntity leg, ChosenForms chosen) throws IOException {
        String name = fileOf(leg);
        File file = files.containsKey(name) ? files.get(name) : fetch(name, chosen);
        // Classified from the bytes on disk, not from the response; kindOf is called again below.
        if (DownloadedFile.kindOf(file) == DownloadedFile.Kind.UNKNOWN) {
            throw new IOException(name + " is neither a zip nor an xml file");
        }
        InputStream in = new FileInputStream(file);
        if (DownloadedFile.kindOf(file) == DownloadedFile.Kind.XML) return in;
        ZipInputStream zip = new ZipInputStream(in);
        // Only the first zip entry is read; any further entries are ignored.
        if (zip.getNextEntry() == null) {
            zip.close();
            throw new IOException(name + " is an empty zip file");
        }
        return zip;
    }

    /** Fetches a leg file into the staging folder, refusing one shorter or longer than declared. */
    private File fetch(String name, ChosenForms chosen) throws IOException {
        // Only the forms and manifest requests carry the chosen forms' query.
        boolean formLeg = name.equals(fileOf(SyncEntity.FORMS)) || name.equals(fileOf(SyncEntity.FORM_DEFINITIONS));
        File file = new File(staging, name);
        try (Response response = get(EXPORT + name + (formLeg ? chosen.query() : ""))) {
            // A non-200 answer throws before any file is written.
            if (response.code() != 200) throw new IOException(name + ": HTTP " + response.code());
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            files.put(name, file);
            String run = response.header(ExportRuns.HEADER);
            if (run != null) headerRuns.put(name, run);
            // contentLength is -1 when the server declares no length; DownloadedFile.isComplete
            // decides that case.
            if (!DownloadedFile.isComplete(response.body().contentLength(), file.length())) {
                throw new IOException(name + " was cut short");
            }
        }
        return file;
    }

    private byte[] fileBytes(String name) throws IOException {
        return fetchBytes(EXPORT + "files/" + URLEncoder.encode(name, "UTF-8"));
    }

    private byte[] fetchBytes(String path) throws IOException {
        try (Response response = get(path)) {
            if (response.code() != 200) throw new IOException(path + ": HTTP " + response.code());
            // The whole body is held in memory.
            return response.body().bytes();
        }
    }

    private File save(byte[] data, String name) throws IOException {
        formsFolder.mkdirs();
        File file = new File(formsFolder, name);
        // An existing file of that name is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private Response get(String path) throws IOException {
        return http.newCall(new Request.Builder().url(baseUrl + path).header("Authorization", credentials).build()).execute();
    }

    /**
     * Closes the response in every case, the error one included.
     */
    private static String text(Response response) throws IOException {
        try (Response answered = response) {
            if (answered.code() != 200) throw new IOException("HTTP " + answered.code());
            return answered.body().string();
        }
    }

    /** Writes the leg's one report row, replacing the last one. */
    private SyncReport report(SyncEntity leg, SyncStatus status, String description) {
        Box<SyncReport> box = store.boxFor(SyncReport.class);
        SyncReport report = new SyncReport();
        // Scans every report; if a leg has several, the last one found is the one replaced.
        for (SyncReport last : box.getAll()) {
            if (last.reportId == leg) report = last;
        }
        report.reportId = leg;
        report.date = new Date();
        report.status = status;
        report.description = description;
        box.put(report);
        return report;
    }
}
