package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.objectbox.Box;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.HouseholdEnds;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.io.RefusedRecordOpening;
import org.zendazo.hds.explorer.io.UploadVerdictMessages;
import org.zendazo.hds.explorer.main.hdsforms.listing.HouseholdIdentification;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.CoreEntity;
import org.zendazo.hds.explorer.model.CoreFormDraft;
import org.zendazo.hds.explorer.model.CoreFormExtension;
import org.zendazo.hds.explorer.model.CoreFormExtension_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState_;
import org.zendazo.hds.explorer.server.settings.generator.CodeGeneratorService;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.listeners.FormCollectionListener;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.RepeatColumnValue;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.model.parsers.ExcelFormParser;
import org.zendazo.hds.forms.main.FormFragment;

/**
 * The base of the core form utilities: one core form opened for a new record (CREATE) or for a
 * saved one (EDIT), its preloads, and the save of its answers with the store changes and the
 * {@link CoreCollectedData} row in one transaction ({@link CoreRecordSave}). Subclasses say
 * what the form preloads, checks and writes.
 */
public abstract class FormUtil<T> extends FormCollectionUtil {

    /**
     * CREATE for a new record, EDIT for a saved one; the private constructor picks it from whether
     * an entity was given.
     */
    public enum Mode { CREATE, EDIT }

    protected Fragment fragment;
    protected String formTitle;
    protected T entity;
    protected Mode currentMode;
    /** Raw, so subclasses may hand back any map of values. */
    protected FormUtilListener listener;
    protected CoreCollectedData collectedData;
    protected Household household;
    protected CodeGeneratorService codeGenerator;

    protected Box<Household> boxHouseholds;
    protected Box<CoreCollectedData> boxCoreCollectedData;
    protected Box<SavedEntityState> boxSavedEntityStates;
    protected Box<ApplicationParam> boxAppParams;

    /** Files the saved record replaces, deleted once the save has committed. */
    private final List<String> replacedFiles = new ArrayList<>();

    /** The unfinished session this form goes on from, when there is one. */
    private CoreFormDraft draft;

    // Subclass constructors set their own fields and then call initBoxes() and initialize().

    public FormUtil(Fragment fragment, Context context, HForm form, FormUtilListener<T> listener) {
        // Fragment hosts open the form on the child fragment manager. The activity constructors
        // use the support manager and leave fragment null.
        this(fragment, fragment.getChildFragmentManager(), context, form, null, listener);
    }

    public FormUtil(Fragment fragment, Context context, HForm form, T entity, FormUtilListener<T> listener) {
        this(fragment, fragment.getChildFragmentManager(), context, form, entity, listener);
    }

    public FormUtil(AppCompatActivity activity, Context context, HForm form, FormUtilListener<T> listener) {
        this(null, activity.getSupportFragmentManager(), context, form, null, listener);
    }

    public FormUtil(AppCompatActivity activity, Context context, HForm form, T entity, FormUtilListener<T> listener) {
        this(null, activity.getSupportFragmentManager(), context, form, entity, listener);
    }

    private FormUtil(Fragment fragment, FragmentManager fragmentManager, Context context, HForm form, T entity,
                     FormUtilListener<T> listener) {
        super(context, fragmentManager, form, Bootstrap.getCurrentUser());
        this.fragment = fragment;
        this.entity = entity;
        this.listener = listener;
        // A null entity always means CREATE.
        this.currentMode = entity == null ? Mode.CREATE : Mode.EDIT;
    }

    /** The core form as it is on this tablet, or null when it can't be opened. */
    static HForm coreForm(String formId) {
        return CoreFormDefinitions.open(formId, CoreFormDefinitions.downloaded());
    }

    /** The core form at the version the entity's record was filled with, or null. */
    static HForm coreForm(String formId, CoreEntity entity) {
        CoreCollectedData record = recordOf(entity);
        return CoreFormDefinitions.open(formId, record == null ? null : record.formVersion,
                CoreFormDefinitions.downloaded());
    }

    private static CoreCollectedData recordOf(Object entity) {
        // Only a CoreEntity with a collectedId has a record; the first row with that collectedId
        // is used.
        if (!(entity instanceof CoreEntity) || ((CoreEntity) entity).getCollectedId() == null) {
            return null;
        }
        return ObjectBoxDatabase.get().boxFor(CoreCollectedData.class)
                .query(CoreCollectedData_.collectedId.equal(((CoreEntity) entity).getCollectedId()))
                .build().findFirst();
    }

    protected abstract String definitionFormId();

    protected void initBoxes() {
        boxHouseholds = ObjectBoxDatabase.get().boxFor(Household.class);
        boxCoreCollectedData = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class);
        boxSavedEntityStates = ObjectBoxDatabase.get().boxFor(SavedEntityState.class);
        boxAppParams = ObjectBoxDatabase.get().boxFor(ApplicationParam.class);
    }

    protected void initialize() {
        user = Bootstrap.getCurrentUser();
        codeGenerator = new CodeGeneratorService(ObjectBoxDatabase.get());
        preloadedMap = new PreloadMap();
        if (currentMode == Mode.EDIT) {
            // onModeEdit updates this row.
            collectedData = recordOf(entity);
        }
    }

    /** Preloads of a new record. */
    protected abstract void preloadValues();

    /** Preloads laid over the saved answers of a record opened again. */
    protected abstract void preloadUpdatedValues();

    /** Writes a new record: sets {@link #entity} and {@link #collectedData} and puts them. */
    protected abstract void onModeCreate(CollectedDataMap collectedValues, XmlFormResult result);

    /** Writes the changes to a saved record and to {@link #collectedData}. */
    protected abstract void onModeEdit(CollectedDataMap collectedValues, XmlFormResult result);

    /** Tells the listener; runs once everything after the save is done. */
    protected abstract void onFinishedExtensionCollection();

    /** Opens the form, after whatever the subclass asks first; it ends in {@link #executeCollectForm()}. */
    protected abstract void collectForm();

    /** Opens the form, or says why it can't be opened. */
    public void collect() {
        if (form == null) {
            // In EDIT mode the record's own version is named, so the message can say why that
            // version is missing.
            CoreCollectedData record = currentMode == Mode.EDIT ? collectedData : null;
            CoreFormDefinitions.Availability availability = CoreFormDefinitions.availability(definitionFormId(),
                    record == null ? null : record.formVersion, CoreFormDefinitions.downloaded());
            DialogFactory.createMessageInfo(context, context.getString(R.string.core_form_unavailable_title_lbl),
                    CoreFormDefinitions.message(context, availability)).show();
            return;
        }
        collectForm();
    }

    /** Fills the preloads and shows the form screen. */
    protected void executeCollectForm() {
        // Preloads are made here, not in collect(): the subclass's dialogs before may choose what
        // they hold.
        if (currentMode == Mode.CREATE) {
            preloadValues();
        } else {
            preloadUpdatedValues();
        }
        // Runs after the preloads and before the screen is built, so the area questions carry the
        // site's level names.
        prepareFormInBackground();

        boolean editing = currentMode == Mode.EDIT;
        // A new record of a form that may be left between sessions goes on from where it was left.
        draft = editing || !isDraftSavingEnabled() ? null
                : CoreFormDrafts.find(draftVisit(null), definitionFormId(), draftSubject(null, "motherCode", "memberCode"));
        // EDIT reopens the record's own file. CREATE reopens a draft's file only when it still
        // exists; otherwise the form starts empty.
        String instanceFile = editing ? collectedData.formFilename
                : draft != null && draft.formFilename != null && new File(draft.formFilename).exists() ? draft.formFilename : null;
        FormFragment formFragment = newFormFragment(form, instanceFile, preloadedMap, editing, this);
        // Only a saved record can be read-only; a new one never is.
        formFragment.setReadOnly(editing && opensReadOnly());
        formFragment.setDraftSavingEnabled(!editing && isDraftSavingEnabled());
        // Only a saved record the server rejected opens at the refusal.
        if (editing && CoreUploadStatus.isRejected(collectedData.uploaded, collectedData.uploadedWithError)) {
            openAsRefused(formFragment);
        }
        formFragment.startCollecting();
    }

    /** A record the server refused opens at the question its messages point to, or with what it said. */
    private void openAsRefused(FormFragment formFragment) {
        List<String> columns = new ArrayList<>();
        // Every column name across all groups is passed, so the opening can tell whether a server
        // message names a question of this form.
        for (ColumnGroup group : form.getColumns()) {
            for (Column column : group.getColumns()) columns.add(column.getName());
        }
        RefusedRecordOpening opening = RefusedRecordOpening.of(collectedData.uploadedErrorClass,
                UploadVerdictMessages.fromJson(collectedData.uploadedErrorMessages), collectedData.uploadedError, columns);
        formFragment.openAt(opening.column, opening.opensAtQuestion() ? opening.columnMessage : opening.notice);
    }

    /** Only the core forms {@link CoreFormDrafts} names can be left between sessions. */
    @Override
    protected boolean isDraftSavingEnabled() {
        return CoreFormDrafts.allows(definitionFormId());
    }

    /** Shows the site's own names of the area levels on the form's area questions. */
    protected void prepareFormInBackground() {
        HouseholdIdentification.labelLevels(form, level -> Queries.getApplicationParamValue(boxAppParams, level));
    }

    @Override
    public void onFormFinished(HForm form, CollectedDataMap collectedValues, XmlFormResult result) {
        // Cleared first so paths queued by an earlier save of this instance are not deleted again.
        replacedFiles.clear();
        // onModeCreate/onModeEdit, the version stamp and the collector stamp all run inside the
        // save, which writes the returned row with them.
        CoreRecordSave.save(ObjectBoxDatabase.get(), result.getFilename(), () -> {
            if (currentMode == Mode.CREATE) {
                onModeCreate(collectedValues, result);
            } else {
                onModeEdit(collectedValues, result);
            }
            CoreFormDefinitions.stamp(collectedData, form);
            CollectorStamp.finish(collectedData, null, user == null ? null : user.username);
            return collectedData;
        });
        // Reached only after CoreRecordSave.save has returned. The result of each delete is
        // ignored.
        for (String path : replacedFiles) {
            new File(path).delete();
        }
        if (draft != null) {
            // The finished record is the session's end: its row goes, its file is now the record's.
            CoreFormDrafts.remove(draft, result.getFilename());
            draft = null;
        }
        afterRecordSaved(collectedValues, result);
    }

    /** Keeps the unfinished form under its visit and subject, and tells the host screen. */
    @Override
    public void onFormSavedAsDraft(HForm form, CollectedDataMap collectedValues, XmlFormResult result) {
        Visit visit = draftVisit(collectedValues);
        // A form without a visit, or one that does not allow drafts, is not kept as a draft.
        if (!isDraftSavingEnabled() || visit == null) {
            return;
        }
        String subjectCode = draftSubject(collectedValues, "motherCode", "memberCode");
        // Found once and reused, so later saves of the same session update one draft.
        if (draft == null) {
            draft = CoreFormDrafts.find(visit, definitionFormId(), subjectCode);
        }
        Map<String, String> answers = new HashMap<>();
        for (Map.Entry<String, ColumnValue> answer : collectedValues.entrySet()) {
            // Repeat groups are left out; only flat answers are kept with the draft.
            if (!(answer.getValue() instanceof RepeatColumnValue)) {
                answers.put(answer.getKey(), answer.getValue().getValue());
            }
        }
        draft = CoreFormDrafts.save(draft, visit, visit.householdCode, definitionFormId(), subjectCode,
                draftSubject(collectedValues, "motherName", "memberName"), result.getFilename(),
                formVersion(), answers, 0, new Date(), user == null ? null : user.username);

        // The host is the fragment's activity, or the context for an activity-hosted form.
        Object host = fragment != null ? fragment.getActivity() : context;
        if (host instanceof CoreFormDrafts.Host) {
            ((CoreFormDrafts.Host) host).onCoreFormDraftSaved();
        }
    }

    /** The visit the form's {@code visitCode} names, or null. */
    private Visit draftVisit(CollectedDataMap answers) {
        String code = answerOrPreload(answers, "visitCode");
        return code == null ? null : ObjectBoxDatabase.get().boxFor(Visit.class)
                .query(Visit_.code.equal(code)).build().findFirst();
    }

    /** The person a draft is about: the first of the columns the form answers (the mother, else the member). */
    private String draftSubject(CollectedDataMap answers, String... columns) {
        for (String column : columns) {
            String value = answerOrPreload(answers, column);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private String answerOrPreload(CollectedDataMap answers, String column) {
        ColumnValue answer = answers == null ? null : answers.get(column);
        // A non-blank answer wins over the preload. A blank answer and a blank preload both give
        // null.
        Object value = answer != null && answer.getValue() != null && !answer.getValue().trim().isEmpty()
                ? answer.getValue() : preloadedMap == null ? null : preloadedMap.get(column);
        return value == null || value.toString().trim().isEmpty() ? null : value.toString();
    }

    /**
     * Brings the households whose residents changed up to date, then collects the record's
     * extension form when the site enabled one, and tells the listener once that is over.
     */
    protected void afterRecordSaved(CollectedDataMap collectedValues, XmlFormResult result) {
        // Household updates come before the extension, so they happen even when the extension is
        // cancelled.
        HouseholdEnds.get().refresh(householdsWhoseResidentsChanged());
        CoreFormExtension extension = collectedData == null ? null : collectedData.extension.getTarget();
        // A disabled extension or an unreadable file finishes the record without one.
        HForm extensionForm = extension != null && extension.enabled ? extensionForm(extension) : null;
        if (extensionForm == null) {
            onFinishedExtensionCollection();
            return;
        }
        collectExtension(extension, extensionForm, collectedValues);
    }

    /** The extension's form as downloaded, or null when it can't be read. */
    private HForm extensionForm(CoreFormExtension extension) {
        if (extension.extFormFilePath == null || !new File(extension.extFormFilePath).isFile()) {
            return null;
        }
        // Any read or parse failure gives null, so the record is still finished without its
        // extension.
        try (InputStream in = new FileInputStream(extension.extFormFilePath)) {
            return new ExcelFormParser(in).getForm();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Opens the extension form with the core answers its mapping names (extension column to core
     * column), new or on the extension saved before, and records it on the core record.
     */
    private void collectExtension(CoreFormExtension extension, HForm extensionForm, CollectedDataMap coreValues) {
        PreloadMap preloads = new PreloadMap();
        if (extension.columnsMapping != null) {
            for (Map.Entry<String, String> mapping : extension.columnsMapping.entrySet()) {
                // The key is the extension column, the value the core column. Core columns with no
                // value are not preloaded.
                ColumnValue value = coreValues.get(mapping.getValue());
                if (value != null && value.getValue() != null) {
                    preloads.put(mapping.getKey(), value.getValue());
                }
            }
        }
        // A record whose extension was collected before reopens it in edit mode on that file;
        // otherwise the extension starts new.
        String savedFile = collectedData.extensionCollected ? collectedData.extensionCollectedFilepath : null;
        FormFragment extensionFragment = newFormFragment(extensionForm, savedFile, preloads, savedFile != null,
                new FormCollectionListener() {
                    @Override
                    public ValidationResult onFormValidate(HForm form, CollectedDataMap collected) {
                        // The extension form's answers are not checked by the app.
                        return ValidationResult.noErrors();
                    }

                    @Override
                    public void onBeforeFormFinished(HForm form, CollectedDataMap collected) {
                    }

                    @Override
                    public void onFormFinished(HForm form, CollectedDataMap collected, XmlFormResult result) {
                        collectedData.extensionCollected = true;
                        collectedData.extensionCollectedUri = result.getFormUuid();
                        collectedData.extensionCollectedDate = new Date();
                        collectedData.extensionCollectedFilepath = result.getFilename();
                        // Written as the extension finishes, outside the core record's save
                        // transaction.
                        boxCoreCollectedData.put(collectedData);
                        onFinishedExtensionCollection();
                    }

                    @Override
                    public void onFormSavedAsDraft(HForm form, CollectedDataMap collected, XmlFormResult result) {
                    }

                    @Override
                    public void onFormCancelled() {
                        // The core record is saved already; it is only left without its extension.
                        onFinishedExtensionCollection();
                    }

                    @Override
                    public String onFormCallMethod(String methodExpression, String[] args) {
                        return functions.resolve(methodExpression, args);
                    }
                });
        extensionFragment.startCollecting();
    }

    /** A mutable list: subclasses add the other households their record touched. */
    protected List<String> householdsWhoseResidentsChanged() {
        // Starts with the visited household, if there is one.
        List<String> codes = new ArrayList<>();
        if (household != null) {
            codes.add(household.code);
        }
        return codes;
    }

    /** The site's name, preloaded as {@code hdssSite}. */
    protected String getSiteName() {
        return HouseholdIdentification.siteName(Queries.getApplicationParamValue(boxAppParams, "hdssSite"), null);
    }

    protected String getUserModulesCodes() {
        return UserModules.codesFor(user);
    }

    protected CoreFormExtension getFormExtension(CoreFormEntity formEntity) {
        return ObjectBoxDatabase.get().boxFor(CoreFormExtension.class)
                .query(CoreFormExtension_.formEntity.equal(formEntity.code)).build().findFirst();
    }

    /** The message of a rejected code, with the site's code rule the code must follow. */
    protected String codeErrorMessage(String base) {
        // For example, base "Code taken" becomes "Code taken (" + the scheme's rule for its
        // location kind + ")".
        return base + " (" + codeGenerator.getScheme().rule(codeGenerator.getScheme().locationKind()) + ")";
    }

    /** Where a subclass writes the answers file itself: the staged name, made real on commit. */
    protected String answersFileBeingSaved(XmlFormResult result) {
        return CoreRecordSave.stagedFile(result.getFilename());
    }

    /** A file the saved record replaces: deleted only once the save has committed. */
    protected void deleteAfterSave(String path) {
        // Queued here and deleted by onFormFinished once the save has committed.
        replacedFiles.add(path);
    }

    protected SavedEntityState getEntityState(CoreFormEntity formEntity, long entityId, String key) {
        // All three must match: the form entity's code, the id as collectedId and the key.
        return boxSavedEntityStates.query(SavedEntityState_.formEntity.equal(formEntity.code)
                .and(SavedEntityState_.collectedId.equal(entityId))
                .and(SavedEntityState_.objectKey.equal(key))).build().findFirst();
    }

    /** The saved values; empty when nothing was saved. */
    protected Map<String, String> getSavedStateMap(SavedEntityState state) {
        if (state == null || state.objectGsonValue == null) {
            return new HashMap<>();
        }
        // The saved JSON is read as a map of text to text.
        return new Gson().fromJson(state.objectGsonValue, new TypeToken<Map<String, String>>() { }.getType());
    }

    /** A record the server has taken can only be looked at. */
    protected boolean opensReadOnly() {
        return CoreUploadStatus.opensReadOnly(collectedData);
    }
}
