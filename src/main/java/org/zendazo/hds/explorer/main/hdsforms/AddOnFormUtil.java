/*
 * Runs one add-on form session for a visit, its member or its household, and stores each result as
 * an AddOnCollectedData record in ObjectBox. collect, edit and view each go through prepare, which
 * picks the form definition, reads the form and builds the preloaded values. The form fragment
 * then calls back into onFormValidate, onFormSavedAsDraft, onFormFinished or onFormCancelled, and
 * the save callbacks go through store. A finished form may start a chain of follow-on forms: each
 * step shows a dialog and may open a new instance one level deeper, with the finished record as
 * its parent, and the steps move on through onDone callbacks. Fields set while opening
 * (definition, form, preloadedMap, existing, viewOnly) are read again by the later callbacks, so
 * each instance serves one form session.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.objectbox.Box;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.FormDataLoader;
import org.zendazo.hds.explorer.data.RegionHierarchy;
import org.zendazo.hds.explorer.data.VersionFormMap;
import org.zendazo.hds.explorer.data.status.FollowUpEntries;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.forms.CoreModuleTiles;
import org.zendazo.hds.explorer.forms.HouseholdRecords;
import org.zendazo.hds.explorer.forms.VaDeceased;
import org.zendazo.hds.explorer.forms.followon.FollowOnCondition;
import org.zendazo.hds.explorer.forms.followon.FollowOnStore;
import org.zendazo.hds.explorer.forms.followon.FollowOns;
import org.zendazo.hds.explorer.forms.followon.ParentAnswers;
import org.zendazo.hds.explorer.io.FormDefinitionDownloads;
import org.zendazo.hds.explorer.io.addon.AddOnSyncStatus;
import org.zendazo.hds.explorer.main.clock.ClockGuard;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.Dataset;
import org.zendazo.hds.explorer.model.Dataset_;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.followup.TrackingList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.main.FormFragment;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.model.parsers.XmlDataReader;

public class AddOnFormUtil extends FormCollectionUtil {

    /**
     * Depth 0 is the form the user opened, its follow-ons run at depth 1, and so on.
     * decideFollowOns offers no steps once followOnDepth reaches 5, so a form opened at depth 5
     * finishes without any follow-ons, even if its links would make some due.
     */
    private static final int MAX_FOLLOW_ON_DEPTH = 5;

    private final Form moduleForm;
    private final Member member;
    private final Visit visit;
    private final Household household;

    private final Listener listener;
    private final Box<AddOnCollectedData> boxCollected;
    private final Box<Region> boxRegions;
    private final Box<Location> boxLocations;
    private final Box<Dataset> boxDatasets;

    private AddOnFormDefinition definition;
    /**
     * The record being edited or viewed. store also sets it after every save, so later saves in
     * the same session update that record instead of creating another one. Validation leaves this
     * record out when it looks for earlier interviews.
     */
    private AddOnCollectedData existing;
    /**
     * When set, collect first looks for a follow-on of this form already filed under this record,
     * and store copies the record's uuid into parentUuid.
     */
    private AddOnCollectedData parentRecord;
    private Map<String, String> parentAnswers;
    private TrackingSubjectList trackingSubject;
    private Member deceased;
    private Death deceasedDeath;
    /**
     * Set by view, so the save callbacks report a cancellation instead of storing anything.
     */
    private boolean viewOnly;
    /**
     * Set on the child instance by startFollowOn before it calls collect, and compared with
     * MAX_FOLLOW_ON_DEPTH in decideFollowOns.
     */
    private int followOnDepth;

    /**
     * Outcome callbacks. collected follows a save; for a finished form it follows only after the
     * follow-on steps, through the final runnable. cancelled covers a cancel and any close of a
     * view-only form. error carries a user-facing message when the form cannot be opened.
     */
    public interface Listener {
        void onObservationCollected(AddOnCollectedData record);
        void onObservationCancelled();
        void onObservationError(String error);
    }

    public AddOnFormUtil(Fragment fragment, Context context, Form moduleForm, Member member,
                         Visit visit, Household household, User user, Listener listener) {
        // Uses the child fragment manager, so the form fragment opens inside the given fragment.
        this(fragment.getChildFragmentManager(), context, moduleForm, member, visit, household, user, listener);
    }

    public AddOnFormUtil(FragmentManager fragmentManager, Context context, Form moduleForm,
                         Member member, Visit visit, Household household, User user, Listener listener) {
        super(context, fragmentManager, null, user);

        this.moduleForm = moduleForm;
        this.member = member;
        this.visit = visit;
        this.household = household;
        this.listener = listener;

        this.boxCollected = ObjectBoxDatabase.get().boxFor(AddOnCollectedData.class);
        this.boxRegions  = ObjectBoxDatabase.get().boxFor(Region.class);
        this.boxLocations = ObjectBoxDatabase.get().boxFor(Location.class);
        this.boxDatasets = ObjectBoxDatabase.get().boxFor(Dataset.class);

        // Registers the named values that decideFollowOns later uses, through functions::resolve,
        // to evaluate follow-on conditions.
        this.registerNamedValues(this.functions, member, household, visit, user);
    }

    /**
     * Read only when a new form is preloaded. A saved record takes its deceased code from its own
     * file, so call this before collect.
     */
    public void setDeceased(Member deceased, Death deceasedDeath) {
        this.deceased = deceased;
        this.deceasedDeath = deceasedDeath;
    }

    public void setTrackingSubject(TrackingSubjectList trackingSubject) {
        this.trackingSubject = trackingSubject;
    }

    public void setParent(AddOnCollectedData parentRecord, Map<String, String> parentAnswers) {
        this.parentRecord = parentRecord;
        if (parentRecord == null) {
            this.parentAnswers = null;
            return;
        }
        // When no answers are given, the parent's answers are read back from its saved form file.
        // buildPreloadedValues loads them into the form, so call this before collect.
        this.parentAnswers = parentAnswers != null ? parentAnswers : ParentAnswers.read(parentRecord.formFilename);
    }

    public void collect() {
        // A refusal returns before anything opens, and no listener callback is made.
        if (ClockGuard.refuseCollection(this.context, null)) {
            return;
        }
        // Follow-on path: at most one follow-on of this form is kept under each parent. A saved
        // one is reopened, editable ones for editing and others read-only, and both of those calls
        // run prepare themselves with the record's own version.
        if (this.parentRecord != null) {
            AddOnCollectedData existingFollowOn = findFollowOnOf(this.parentRecord);

            if (existingFollowOn != null) {
                if (existingFollowOn.isEditable()) {
                    edit(existingFollowOn);
                } else {
                    view(existingFollowOn);
                }
                return;
            }
            if (!this.prepare()) {
                return;
            }
            openNewForm();
            return;
        }
        if (!this.prepare()) {
            return;
        }
        // Unless the form allows several collections per session, a record already saved for this
        // member (or household) and this visit is edited instead of starting a new one. prepare
        // then runs again inside edit, pinned to that record's version.
        if (! this.moduleForm.multiCollPerSession) {
            AddOnCollectedData existingRecord = this.findExisting();
            if (existingRecord != null) {
                edit(existingRecord);
                return;
            }
        }
        openNewForm();
    }

    @Override
    protected boolean returnedForCorrection() {
        // A saved record whose sync status is "RETURNED" counts as sent back for correction.
        return this.existing != null && "RETURNED".equals(this.existing.syncStatus);
    }

    public void edit(AddOnCollectedData record) {
        // Prepares with the record's saved version, so the file opens with the definition it was
        // written against. The editable check comes after prepare, so a read-only record still
        // gets the visit and definition checks before the read-only message.
        if (!this.prepare(record.formVersion, record)) {
            return;
        }
        if (!record.isEditable()) {
            this.listener.onObservationError(this.context.getString(R.string.add_on_form_readonly_lbl));
            return;
        }
        this.existing = record;
        if (record.isDraft()) {
            openDraft(record.formFilename);
        } else {
            openFinishedForm(record.formFilename);
        }
    }

    public void view(AddOnCollectedData record) {
        if (!this.prepare(record.formVersion, record)) {
            return;
        }
        this.existing = record;
        this.viewOnly = true;
        // Opens a read-only fragment with draft saving off. viewOnly makes any save callback
        // report a cancellation, so nothing is stored.
        FormFragment formFragment = newFormFragment(this.form, record.formFilename, this.preloadedMap, true, this);
        formFragment.setDraftSavingEnabled(false);
        formFragment.setReadOnly(true);
        formFragment.startCollecting();
    }

    private boolean prepare() {
        return prepare(null, null);
    }

    private boolean prepare(String formVersion, AddOnCollectedData record) {
        // Every path needs a visit: store writes visit.code and findExisting queries by it.
        if (this.visit == null) {
            this.listener.onObservationError(this.context.getString(R.string.add_on_form_no_visit_lbl));
            return false;
        }
        // A follow-on opened directly through edit or view gets its parent back here. Its parent
        // answers are then preloaded and the parent link stays in place.
        if (this.parentRecord == null && record != null && record.parentUuid != null) {
            setParent(FollowOnStore.parentOf(record), null);
        }
        // A new form uses the active definition, and a saved record uses the exact version it was
        // saved with.
        this.definition = formVersion == null
                ? activeDefinition(this.moduleForm.formId)
                : definitionOfVersion(this.moduleForm.formId, formVersion);

        switch (FormDefinitionDownloads.missing(this.definition)) {
            case NOT_KNOWN:
                // The needs-newer-app message can only appear for new forms. A saved record whose
                // version is unknown always gets the plain no-definition message.
                boolean newerApp = formVersion == null && needsNewerApp(this.moduleForm.formId);
                this.listener.onObservationError(this.context.getString(newerApp
                        ? R.string.add_on_form_needs_newer_app_lbl
                        : R.string.add_on_form_no_definition_lbl, this.moduleForm.formId));
                return false;
            case NOT_DOWNLOADED:
                this.listener.onObservationError(this.context.getString(R.string.add_on_form_definition_not_downloaded_lbl,
                        this.moduleForm.formId, this.definition.formVersion));
                return false;
            default:
                // The definition is known and downloaded here. The form title becomes the module
                // form's name, and the preloads are built last because loadDeceasedValues checks
                // this.form's columns.
                this.form = CoreFormDefinitions.read(this.definition, "moduleform");
                if (this.form == null) {
                    this.listener.onObservationError(this.context.getString(R.string.add_on_form_unreadable_lbl,
                            this.definition.getFileName()));
                    return false;
                }
                this.form.setCustomTitle(this.moduleForm.formName);
                this.preloadedMap = buildPreloadedValues(record);
                return true;
        }
    }

    private PreloadMap buildPreloadedValues(AddOnCollectedData record) {
        FormDataLoader preloader = new FormDataLoader(this.moduleForm,
                VersionFormMap.of(this.definition, this.moduleForm));

        // The region and the location are looked up by the household's codes, and each is null
        // when there is no household or no match. The region hierarchy is built only when a region
        // was found.
        Region region = this.household == null ? null
                : this.boxRegions.query(Region_.code.equal(this.household.region)).build().findFirst();
        Location location = this.household == null || this.household.location == null ? null
                : this.boxLocations.query(Location_.code.equal(this.household.location)).build().findFirst();

        // Datasets are passed as a lookup by name rather than loaded up front, so the loader only
        // queries the names it asks for.
        preloader.loadMappedValues(this.household, location, this.member, this.user, region,
                region == null ? null : RegionHierarchy.of(region, this.boxRegions), this.visit,
                this.trackingSubject, names -> this.boxDatasets.query(Dataset_.name.oneOf(names)).build().find());

        // Steps run in a fixed order: mapped values, then reloaded timestamp constants, then the
        // parent's answers, then the deceased values.
        preloader.reloadTimestampConstants();
        preloader.loadParentValues(this.parentAnswers);
        loadDeceasedValues(preloader, record);

        return new PreloadMap(preloader.getValues());
    }

    /**
     * Preloads the header code, and for a new form the deceased's values;
     * a saved form takes the deceased code from its own file.
     */
    private void loadDeceasedValues(FormDataLoader loader, AddOnCollectedData record) {
        // The whole step is skipped when the form has no headerCode column.
        if (this.form.getColumn("headerCode") == null) {
            return;
        }
        String headerHouseCode = this.household == null ? null : this.household.code;

        if (record != null) {
            // A record without a file name yields a null deceased code, which is passed to
            // headerCode together with the household code.
            Object recordedDeceasedCode = record.formFilename == null ? null
                    : XmlDataReader.getXmlMappedData(record.formFilename, this.form).get("deceasedCode");
            loader.putData("headerCode", VaDeceased.headerCode(
                    recordedDeceasedCode == null ? null : recordedDeceasedCode.toString(), headerHouseCode));
            return;
        }

        String deceasedCode = this.deceased == null ? null : this.deceased.code;

        // Deceased preloads are written only when the form has a deceasedCode column, and each one
        // only when the form has a column with that key.
        if (this.deceased != null && this.form.getColumn("deceasedCode") != null) {
            for (Map.Entry<String, String> stamp
                    : VaDeceased.preloads(this.deceased, this.deceasedDeath, this.member).entrySet()) {
                if (this.form.getColumn(stamp.getKey()) != null) {
                    loader.putData(stamp.getKey(), stamp.getValue());
                }
            }
        }
        // The header code is still set when no deceased is known. It is then built from a null
        // deceased code and the household code, which may also be null.
        loader.putData("headerCode", VaDeceased.headerCode(deceasedCode, headerHouseCode));
    }

    /**
     * The non-voided record of this form already filed under the parent, if any.
     */
    private AddOnCollectedData findFollowOnOf(AddOnCollectedData parent) {
        for (AddOnCollectedData candidate : FollowOnStore.childrenOf(parent.uuid)) {
            // The first match is returned. The voided check ignores case, while the form id must
            // match exactly.
            if (this.moduleForm.formId.equals(candidate.formId)
                    && !"VOIDED".equalsIgnoreCase(candidate.status)) {
                return candidate;
            }
        }
        return null;
    }

    private AddOnCollectedData findExisting() {
        // Household-level form: with no household there is nothing to match. Records with this
        // form, household code and visit code are checked in query order, and the first one
        // HouseholdRecords.isHouseholds accepts is returned.
        if (this.member == null) {
            if (this.household == null) {
                return null;
            }
            for (AddOnCollectedData candidate : this.boxCollected.query(AddOnCollectedData_.formId.equal(this.moduleForm.formId)
                    .and(AddOnCollectedData_.householdCode.equal(this.household.code))
                    .and(AddOnCollectedData_.visitCode.equal(this.visit.code))).build().find()) {
                if (HouseholdRecords.isHouseholds(candidate)) {
                    return candidate;
                }
            }
            return null;
        }
        // Member-level form: the first record with this form id, member code and visit code, or
        // null. visit is known to be non-null because prepare ran first.
        return this.boxCollected.query(AddOnCollectedData_.formId.equal(this.moduleForm.formId)
                .and(AddOnCollectedData_.memberCode.equal(this.member.code))
                .and(AddOnCollectedData_.visitCode.equal(this.visit.code))).build().findFirst();
    }

    /**
     * On a VA form, rejects a deceased already interviewed in this household,
     * unless Id10013 is answered "no". The record being edited is not counted.
     */
    @Override
    public ValidationResult onFormValidate(HForm hForm, CollectedDataMap dataMap) {
        // Only VA forms are checked. The "no" match is exact and case-sensitive. A missing
        // deceasedCode column gives a null code, and any rejection is attached to the deceasedCode
        // column value.
        if (CoreModuleTiles.isVaFormId(this.moduleForm.formId)) {
            ColumnValue deceasedCode = dataMap.get("deceasedCode");
            ColumnValue id10013 = dataMap.get("Id10013");

            String deceasedCodeValue = deceasedCode == null ? null : deceasedCode.getValue();
            boolean answeredNo = id10013 != null && "no".equals(id10013.getValue());
            String editingUuid = this.existing == null ? null : this.existing.uuid;

            if (!answeredNo && VaDeceased.alreadyInterviewed(deceasedCodeValue, editingUuid, savedVaInterviews())) {
                return new ValidationResult(deceasedCode, this.context.getString(
                        R.string.va_deceased_already_interviewed_lbl, deceasedCodeValue));
            }
        }
        return new ValidationResult();
    }

    /**
     * The VA forms saved for this household.
     */
    private List<VaDeceased.Interview> savedVaInterviews() {
        List<VaDeceased.Interview> interviews = new ArrayList<>();
        // With no household the list is empty, so no earlier interview can be found.
        if (this.household == null) {
            return interviews;
        }
        // All records filed under the household code are read, and only those with a VA form id
        // are kept. Each one carries its uuid, status and file, or a null file when it has no file
        // name.
        for (AddOnCollectedData candidate : this.boxCollected.query(AddOnCollectedData_.householdCode
                .equal(this.household.code)).build().find()) {
            if (!CoreModuleTiles.isVaFormId(candidate.formId)) {
                continue;
            }
            interviews.add(VaDeceased.interview(candidate.uuid, candidate.status,
                    candidate.formFilename == null ? null : new File(candidate.formFilename)));
        }
        return interviews;
    }

    @Override
    public void onBeforeFormFinished(HForm hForm, CollectedDataMap dataMap) {}

    @Override
    public void onFormSavedAsDraft(HForm hForm, CollectedDataMap dataMap, XmlFormResult result) {
        if (this.viewOnly) {
            this.listener.onObservationCancelled();
            return;
        }
        AddOnCollectedData record = store(result, "DRAFT", dataMap);
        this.listener.onObservationCollected(record);
    }

    @Override
    public void onFormFinished(HForm hForm, CollectedDataMap dataMap, XmlFormResult result) {
        if (this.viewOnly) {
            this.listener.onObservationCancelled();
            return;
        }
        // The record is saved as COMPLETED before follow-ons are decided. decideFollowOns may then
        // save it again with followOnsDue filled in.
        AddOnCollectedData record = store(result, "COMPLETED", dataMap);
        List<FollowOns.Step> steps = decideFollowOns(record, dataMap);

        if (steps.isEmpty()) {
            this.listener.onObservationCollected(record);
            return;
        }
        // The finished answers are taken from the collected data and handed to each follow-on, so
        // the parent's file is not read back. The listener hears about the record only after the
        // last step.
        Map<String, String> answers = ParentAnswers.of(dataMap);
        collectFollowOns(steps,
                (step, next) -> openFollowOn(record, answers, step, next),
                () -> this.listener.onObservationCollected(record));
    }

    @Override
    public void onFormCancelled() {
        this.listener.onObservationCancelled();
    }

    @Override
    protected boolean isDraftSavingEnabled() {
        return true;
    }

    /**
     * Records which follow-ons a finished form makes due and returns the
     * steps to take for them.
     */
    private List<FollowOns.Step> decideFollowOns(AddOnCollectedData record, CollectedDataMap dataMap) {
        List links = this.moduleForm.followOns;
        // With no links, or at the depth limit, nothing is worked out again and the record keeps
        // the followOnsDue value store left on it.
        if (links == null || links.isEmpty() || this.followOnDepth >= MAX_FOLLOW_ON_DEPTH) {
            return new ArrayList<>();
        }
        List answers = FollowOnCondition.answersOf(dataMap);
        // Decides which links are due from the form's answers, with conditions resolved through
        // the values registered in the constructor. It saves the record and turns the states of
        // the parent's follow-ons into steps.
        record.followOnsDue = FollowOns.encodeDue(FollowOns.due(links, answers,
                this.functions::resolve));
        this.boxCollected.put(record);
        return FollowOns.stepsAfterFinish(FollowOnStore.statesOf(record, this.moduleForm));
    }

    /**
     * Shows the dialog for one follow-on step; onDone moves on to the next one.
     */
    private void openFollowOn(AddOnCollectedData parent, Map<String, String> answers,
                              FollowOns.Step step, Runnable onDone) {
        String title = this.context.getString(R.string.follow_on_title_lbl);
        String followUpName = step.state.formName;

        // REPORT_MISSING only informs and moves on, and OFFER_EDIT asks whether to reopen or keep.
        // Any other action offers a new follow-on: a required one shows a notice whose button
        // starts it, and an optional one can be put off until later. Every branch ends by calling
        // onDone, either directly or when the started form reports back.
        switch (step.action) {
            case REPORT_MISSING:
                DialogFactory.createMessageInfo(this.context, title,
                        this.context.getString(R.string.follow_on_missing_msg_lbl, followUpName),
                        buttons -> onDone.run()).show();
                return;
            case OFFER_EDIT:
                DialogFactory dialog = DialogFactory.createMessageYN(this.context, title,
                        this.context.getString(R.string.follow_on_review_msg_lbl, followUpName),
                        new DialogFactory.OnYesNoClickListener() {
                            @Override
                            public void onYesClicked() {
                                startFollowOn(parent, answers, step, onDone);
                            }

                            @Override
                            public void onNoClicked() {
                                onDone.run();
                            }
                        });
                dialog.setYesText(R.string.follow_on_bt_open);
                dialog.setNoText(R.string.follow_on_bt_keep);
                dialog.show();
                return;
        }
        if (step.state.link.required) {
            DialogFactory required = DialogFactory.createMessageInfo(this.context, title,
                    this.context.getString(R.string.follow_on_required_msg_lbl, followUpName,
                            this.moduleForm.formName),
                    buttons -> startFollowOn(parent, answers, step, onDone));
            required.setOkText(R.string.dialog_bt_continue);
            required.show();
            return;
        }
        DialogFactory dialog = DialogFactory.createMessageYN(this.context, title,
                this.context.getString(R.string.follow_on_optional_msg_lbl, followUpName,
                        this.moduleForm.formName),
                new DialogFactory.OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        startFollowOn(parent, answers, step, onDone);
                    }

                    @Override
                    public void onNoClicked() {
                        onDone.run();
                    }
                });
        dialog.setYesText(R.string.dialog_bt_continue);
        dialog.setNoText(R.string.follow_on_bt_later);
        dialog.show();
    }

    private void startFollowOn(AddOnCollectedData parent, Map<String, String> answers,
                               FollowOns.Step step, Runnable onDone) {
        Form followOnForm = FollowOnStore.formOf(step.state.link.formId);
        // When the linked form is not found, the user is told and the chain goes on with the next
        // step instead of stopping.
        if (followOnForm == null) {
            DialogFactory.createMessageInfo(this.context,
                    this.context.getString(R.string.dialog_title_cant_open_questionnaire),
                    this.context.getString(R.string.follow_on_missing_msg_lbl, step.state.formName),
                    buttons -> onDone.run()).show();
            return;
        }
        // The child shares this instance's fragment manager, member, visit, household and user.
        // Its listener moves the chain on after a save, a cancel, or an error once its dialog is
        // dismissed.
        AddOnFormUtil next = new AddOnFormUtil(this.fragmentManager, this.context, followOnForm,
                this.member, this.visit, this.household, this.user, new Listener() {
            @Override
            public void onObservationCollected(AddOnCollectedData record) {
                onDone.run();
            }

            @Override
            public void onObservationCancelled() {
                onDone.run();
            }

            @Override
            public void onObservationError(String error) {
                DialogFactory.createMessageInfo(AddOnFormUtil.this.context,
                        AddOnFormUtil.this.context.getString(R.string.dialog_title_cant_open_questionnaire),
                        error, buttons -> onDone.run()).show();
            }
        });
        // Depth and parent must be set before collect: the child's decideFollowOns reads the
        // depth, and collect takes the follow-on path only when a parent is set.
        next.followOnDepth = this.followOnDepth + 1;
        next.setParent(parent, answers);
        next.collect();
    }

    private AddOnCollectedData store(XmlFormResult result, String status, CollectedDataMap dataMap) {
        // uuid and createdDate are set only on the first save, so saving again keeps the record's
        // identity and creation time.
        AddOnCollectedData record = this.existing != null ? this.existing : new AddOnCollectedData();
        if (record.uuid == null) {
            record.uuid = result.getFormUuid();
            record.createdDate = new Date();
        }
        CollectorStamp.save(record, "COMPLETED".equals(status), this.user == null ? null : this.user.username);
        record.formId = this.moduleForm.formId;
        record.formVersion = formVersion();
        // parentUuid and followUpEntry are filled only when empty, so a saved record keeps its
        // original parent and tracking entry.
        if (this.parentRecord != null && record.parentUuid == null) {
            record.parentUuid = this.parentRecord.uuid;
        }
        if (this.trackingSubject != null && record.followUpEntry == null) {
            // The follow-up entry key is built from the tracking list fetched by the subject's
            // trackingId together with the subject itself.
            TrackingList trackingList = ObjectBoxDatabase.get().boxFor(TrackingList.class).get(this.trackingSubject.trackingId);
            record.followUpEntry = FollowUpEntries.keyOf(trackingList, this.trackingSubject);
        }
        if (! "COMPLETED".equals(status)) {
            // follow-ons due are worked out again when the form is finished
            record.followOnsDue = null;
        }
        record.visitCode = this.visit.code;
        String householdCode = this.household == null ? null : this.household.code;
        String memberCode = this.member == null ? null : this.member.code;

        // The last argument tells HouseholdRecords whether this save updates a record that was
        // opened for editing.
        HouseholdRecords.fileUnder(record, householdCode, memberCode, this.existing != null);

        record.formFilename = result.getFilename();

        // A missing media list is created first, then collectMediaFiles adds this form's files to
        // it.
        if (record.mediaFiles == null) {
            record.mediaFiles = new ArrayList<>();
        }
        collectMediaFiles(dataMap, record.mediaFiles);

        record.status = status;
        record.updatedDate = new Date();
        // completedDate is set again on every completed save, and the collector is written into
        // the saved form file.
        if ("COMPLETED".equals(status)) {
            record.completedDate = new Date();
            CollectorStamp.writeCollector(this.form, result.getFilename(), record.collectedBy);
        }
        // The error and the error class are worked out from the old sync status, so they must run
        // before syncStatus itself is replaced.
        record.syncError = AddOnSyncStatus.errorAfterSave(record.syncStatus, record.syncError);
        record.syncErrorClass = AddOnSyncStatus.errorClassAfterSave(record.syncStatus, record.syncErrorClass);
        record.syncStatus = AddOnSyncStatus.afterSave(record.syncStatus);

        this.boxCollected.put(record);
        // Keeping the saved record as existing makes a later save in this session update it, and
        // returnedForCorrection then reads its new sync status.
        this.existing = record;
        return record;
    }
}
