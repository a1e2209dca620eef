package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import io.objectbox.Box;

import java.util.Date;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.FormDataLoader;
import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.data.VersionFormMap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.Dataset;
import org.zendazo.hds.explorer.model.Dataset_;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.TestCollectedData;
import org.zendazo.hds.explorer.model.TestFormDefinition;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * Collects test forms for a member (and the member's household, when found) and
 * stores each result as a {@link TestCollectedData} record in the ObjectBox database.
 *
 * <p>By overriding {@link #isDraftSavingEnabled()} to return {@code true}, test records
 * can be saved as drafts and edited later through {@link #edit(TestCollectedData)}.
 */
public class TestFormUtil extends FormCollectionUtil {

    public interface Listener {
        void onTestRecordSaved(TestCollectedData record);

        void onTestError(String message);

        void onTestCancelled();
    }

    private final TestFormDefinition draft;
    private final Member member;
    private final Household household;
    private final Listener listener;
    private final Box<TestCollectedData> boxRecords;

    private AddOnFormDefinition definition;
    private TestCollectedData existing;

    public TestFormUtil(FragmentManager fragmentManager, Context context, User user,
                        TestFormDefinition draft, Member member, Listener listener) {
        // The form reference is null here because prepare() assigns form before any form is
        // opened.
        super(context, fragmentManager, null, user);
        this.draft = draft;
        this.member = member;
        // The household lookup runs once here, so a household added later is not seen by this
        // instance.
        this.household = (member == null || member.householdCode == null) ? null
                : ObjectBoxDatabase.get().boxFor(Household.class)
                .query(Household_.code.equal(member.householdCode)).build().findFirst();
        this.listener = listener;
        this.boxRecords = ObjectBoxDatabase.get().boxFor(TestCollectedData.class);

        // Named values are registered before prepare() runs, so they reflect the household found
        // above.
        registerNamedValues(functions, member, household, null, user);
    }

    public void collect() {
        if (!prepare()) return;
        this.existing = null;
        openNewForm();
    }

    public void edit(TestCollectedData record) {
        if (!prepare()) return;
        // Set before the form opens so store() updates this record instead of creating a new one.
        this.existing = record;
        if (existing.isDraft()) {
            openDraft(existing.formFilename);
        } else {
            openFinishedForm(existing.formFilename);
        }
    }

    /**
     * Resolve the downloaded form file and build its preload set. Returns
     * false (after notifying the listener) when the form is unavailable or unreadable.
     */
    private boolean prepare() {
        // Every failure path reports through the listener and opens no form, so callers need no
        // null checks.
        if (draft == null || !draft.isDownloaded() || !new java.io.File(draft.filePath).exists()) {
            listener.onTestError(context.getString(R.string.test_forms_not_downloaded_lbl,
                    draft == null ? "" : draft.formName));
            return false;
        }
        this.definition = draft.asDefinition();
        form = org.zendazo.hds.explorer.main.hdsforms.CoreFormDefinitions.read(definition, "testform");
        if (form == null) {
            listener.onTestError(context.getString(R.string.add_on_form_unreadable_lbl,
                    draft.getFileName()));
            return false;
        }
        form.setCustomTitle(draft.formName);
        // A null form name from the file falls back to the draft's name, so the bar title still
        // shows a name.
        form.setFormName(barTitle(context.getString(R.string.test_forms_bar_prefix),
                (form.getFormName() != null) ? form.getFormName() : draft.formName));
        // Preloads are rebuilt on every collect() or edit(), so they pick up the current member
        // and household data.
        this.preloadedMap = preloads();
        return true;
    }

    /** The activity-bar title: "<bar-prefix> · <form-name>" (no form version/date). */
    static String barTitle(String barPrefix, String formName) {
        // A null form name gives just the prefix and separator, for example "Test · ".
        return barPrefix + " · " + (formName == null ? "" : formName);
    }

    private PreloadMap preloads() {
        // Use the stored Form for this form id, or an in-memory one when none is stored.
        Form theForm = ObjectBoxDatabase.get().boxFor(Form.class)
                .query(Form_.formId.equal(draft.formId)).build().findFirst();
        // An unsaved Form is enough for the loader, which only needs its id and name here.
        if (theForm == null) {
            theForm = new Form();
            theForm.formId = draft.formId;
            theForm.formName = draft.formName;
        }

        FormDataLoader loader = new FormDataLoader(theForm, VersionFormMap.of(definition, theForm));

        Box<Region> regionBox = ObjectBoxDatabase.get().boxFor(Region.class);
        // Region and location stay null without a household; the hierarchy is then passed as null
        // too.
        Region region = (household == null) ? null : regionBox
                .query(Region_.code.equal(household.region)).build().findFirst();
        Location location = (household == null || household.location == null) ? null
                : ObjectBoxDatabase.get().boxFor(Location.class)
                .query(Location_.code.equal(household.location)).build().findFirst();
        Box<Dataset> datasetBox = ObjectBoxDatabase.get().boxFor(Dataset.class);

        loader.loadMappedValues(household, location, member, user, region,
                (region == null) ? null : RegionHierarchy.of(region, regionBox), null, null,
                datasets -> datasetBox.query(Dataset_.name.oneOf(datasets)).build().find());
        // Timestamp constants are refreshed after the mapped values so they hold the moment the
        // form opens.
        loader.reloadTimestampConstants();

        return new PreloadMap(loader.getValues());
    }

    @Override
    public org.zendazo.hds.forms.model.ValidationResult onFormValidate(org.zendazo.hds.forms.model.HForm hForm, org.zendazo.hds.forms.model.CollectedDataMap collectedData) {
        // Test forms have no extra programmatic validation - accept all values.
        return new org.zendazo.hds.forms.model.ValidationResult();
    }

    @Override
    public void onBeforeFormFinished(org.zendazo.hds.forms.model.HForm hForm, org.zendazo.hds.forms.model.CollectedDataMap collectedData) {
        // Nothing to do before the form is finished for test forms.
    }

    @Override
    public void onFormFinished(org.zendazo.hds.forms.model.HForm hForm, org.zendazo.hds.forms.model.CollectedDataMap collectedData, XmlFormResult result) {
        TestCollectedData record = store(result, "COMPLETED");
        listener.onTestRecordSaved(record);
    }

    @Override
    public void onFormSavedAsDraft(org.zendazo.hds.forms.model.HForm hForm, org.zendazo.hds.forms.model.CollectedDataMap collectedData, XmlFormResult result) {
        TestCollectedData record = store(result, "DRAFT");
        listener.onTestRecordSaved(record);
    }

    @Override
    public void onFormCancelled() {
        listener.onTestCancelled();
    }

    @Override
    protected boolean isDraftSavingEnabled() {
        return true; // test forms support draft saving
    }

    /**
     * Persist the freshly collected record - a new one for collect(), or an update
     * to the existing one for edit() - and (when finished) write its collector stamp.
     */
    private TestCollectedData store(XmlFormResult result, String status) {
        // Reusing the kept record means a draft saved twice in one session updates one record, not
        // two.
        TestCollectedData record = (existing != null) ? existing : new TestCollectedData();

        // The uuid and created date are set only once, so later saves keep the first form's uuid.
        if (record.uuid == null) {
            record.uuid = result.getFormUuid();
            record.createdDate = new Date();
        }
        apply(record, draft, member, household, (user == null) ? null : user.username,
                status, result.getFilename(), new Date());

        // Only completed results get a collector stamp; drafts are stored without one.
        if ("COMPLETED".equals(status)) {
            CollectorStamp.writeCollector(form, result.getFilename(), record.username);
        }

        boxRecords.put(record);
        // Keeping the stored record lets a later save in this session overwrite it rather than
        // insert again.
        existing = record;
        return record;
    }

    /**
     * Copy a form result and its context onto a record.
     */
    public static void apply(TestCollectedData record, TestFormDefinition draft,
            Member member, Household household, String username, String status,
            String formFilename, Date now) {
        record.username = username;
        record.formId = draft.formId;
        record.formVersion = draft.formVersion;
        record.formName = draft.formName;
        // A null member leaves any existing member code unchanged.
        if (member != null) record.memberCode = member.code;
        if (household != null) {
            record.householdCode = household.code;
        } else if (member != null && record.householdCode == null) {
            // Without a household, fall back to the member's own household code.
            record.householdCode = member.householdCode;
        }
        record.status = status;
        record.formFilename = formFilename;
        // Saving as a draft clears any earlier completion date.
        record.completedDate = "COMPLETED".equals(status) ? now : null;
        // Re-saving an edited test record invalidates any previous upload.
        record.sentDate = null;
        record.sendError = null;
    }
}
