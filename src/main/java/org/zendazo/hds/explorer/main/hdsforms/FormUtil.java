package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.objectbox.Box;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.HouseholdEnds;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.main.hdsforms.listing.HouseholdIdentification;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.CoreEntity;
import org.zendazo.hds.explorer.model.CoreFormExtension;
import org.zendazo.hds.explorer.model.CoreFormExtension_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState_;
import org.zendazo.hds.explorer.server.settings.generator.CodeGeneratorService;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.main.FormFragment;

/**
 * The base of the core form utilities: one core form opened for a new record (CREATE) or for a
 * saved one (EDIT), its preloads, and the save of its answers with the store changes and the
 * {@link CoreCollectedData} row in one transaction ({@link CoreRecordSave}). Subclasses say
 * what the form preloads, checks and writes.
 */
public abstract class FormUtil<T> extends FormCollectionUtil {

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

    // Subclass constructors set their own fields and then call initBoxes() and initialize().

    public FormUtil(Fragment fragment, Context context, HForm form, FormUtilListener<T> listener) {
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
        prepareFormInBackground();

        boolean editing = currentMode == Mode.EDIT;
        FormFragment formFragment = newFormFragment(form, editing ? collectedData.formFilename : null,
                preloadedMap, editing, this);
        formFragment.setReadOnly(editing && opensReadOnly());
        formFragment.startCollecting();
    }

    /** Shows the site's own names of the area levels on the form's area questions. */
    protected void prepareFormInBackground() {
        HouseholdIdentification.labelLevels(form, level -> Queries.getApplicationParamValue(boxAppParams, level));
    }

    @Override
    public void onFormFinished(HForm form, CollectedDataMap collectedValues, XmlFormResult result) {
        replacedFiles.clear();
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
        for (String path : replacedFiles) {
            new File(path).delete();
        }
        afterRecordSaved(collectedValues, result);
    }

    /** The core forms with a base of this kind don't save drafts (their screens don't offer it). */
    @Override
    public void onFormSavedAsDraft(HForm form, CollectedDataMap collectedValues, XmlFormResult result) {
    }

    /** Brings the households whose residents changed up to date, then tells the listener. */
    protected void afterRecordSaved(CollectedDataMap collectedValues, XmlFormResult result) {
        HouseholdEnds.get().refresh(householdsWhoseResidentsChanged());
        onFinishedExtensionCollection();
    }

    /** A mutable list: subclasses add the other households their record touched. */
    protected List<String> householdsWhoseResidentsChanged() {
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
        return base + " (" + codeGenerator.getScheme().rule(codeGenerator.getScheme().locationKind()) + ")";
    }

    /** Where a subclass writes the answers file itself: the staged name, made real on commit. */
    protected String answersFileBeingSaved(XmlFormResult result) {
        return CoreRecordSave.stagedFile(result.getFilename());
    }

    /** A file the saved record replaces: deleted only once the save has committed. */
    protected void deleteAfterSave(String path) {
        replacedFiles.add(path);
    }

    protected SavedEntityState getEntityState(CoreFormEntity formEntity, long entityId, String key) {
        return boxSavedEntityStates.query(SavedEntityState_.formEntity.equal(formEntity.code)
                .and(SavedEntityState_.collectedId.equal(entityId))
                .and(SavedEntityState_.objectKey.equal(key))).build().findFirst();
    }

    /** The saved values; empty when nothing was saved. */
    protected Map<String, String> getSavedStateMap(SavedEntityState state) {
        if (state == null || state.objectGsonValue == null) {
            return new HashMap<>();
        }
        return new Gson().fromJson(state.objectGsonValue, new TypeToken<Map<String, String>>() { }.getType());
    }

    /** A record the server has taken can only be looked at. */
    protected boolean opensReadOnly() {
        return CoreUploadStatus.opensReadOnly(collectedData);
    }
}
