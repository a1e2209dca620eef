package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.List;

import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.forms.followon.FollowOnSequence;
import org.zendazo.hds.explorer.forms.followon.FollowOns;
import org.zendazo.hds.explorer.io.FormDefinitionDownloads;
import org.zendazo.hds.explorer.main.hdsforms.functions.FormExpressionFunctions;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.forms.listeners.FormCollectionListener;
import org.zendazo.hds.forms.main.FormFragment;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;

/**
 * The common part of every form the app fills: it holds the open form with its preloads and the
 * expression functions it calls, and opens it on the form screen new, as a draft or as a
 * finished record, with itself told what happens there.
 */
public abstract class FormCollectionUtil implements FormCollectionListener {

    protected Context context;
    protected FragmentManager fragmentManager;
    protected HForm form;
    protected PreloadMap preloadedMap;
    protected User user;
    protected FormExpressionFunctions functions;

    protected FormCollectionUtil(Context context, FragmentManager fragmentManager, HForm form, User user) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.form = form;
        this.user = user;
        // Subclasses register named values on it right after this constructor.
        this.functions = new FormExpressionFunctions();
    }

    /**
     * Names the records the form is about, so its expressions can refer to them: memberCode,
     * memberDob, memberGender, householdCode, visitCode, visitDate and username; an absent record
     * leaves its names unset.
     */
    protected void registerNamedValues(FormExpressionFunctions functions, Member member, Household household,
                                       Visit visit, User user) {
        functions.putText("memberCode", member == null ? null : member.code);
        functions.putDate("memberDob", member == null ? null : member.dob);
        functions.putText("memberGender", member == null || member.gender == null ? null : member.gender.code);
        functions.putText("householdCode", household == null ? null : household.code);
        functions.putText("visitCode", visit == null ? null : visit.code);
        functions.putDate("visitDate", visit == null ? null : visit.visitDate);
        functions.putText("username", user == null ? null : user.username);
    }

    /** A finished record that came back from the server to be corrected. */
    protected boolean returnedForCorrection() {
        return false;
    }

    protected boolean isDraftSavingEnabled() {
        return false;
    }

    /** The form screen for this form, on the given instance file (null for a new one). */
    protected FormFragment newFormFragment(HForm form, String instanceFile, PreloadMap preloads, boolean editMode,
                                           FormCollectionListener listener) {
        // A null user passes a null username; the instances folder and calendar come from
        // Bootstrap.
        return FormFragment.newInstance(form, instanceFile, preloads, editMode, listener, fragmentManager,
                Bootstrap.getInstancesPath(context), user == null ? null : user.username,
                FormFragment.readDeviceId(context), Bootstrap.getSupportedCalendar());
    }

    protected void openNewForm() {
        open(null, false);
    }

    /** A draft goes on being filled where it was left. */
    protected void openDraft(String instanceFile) {
        open(instanceFile, false);
    }

    /** A finished record opens on its review, except one returned for correction, which opens ready to fix. */
    protected void openFinishedForm(String instanceFile) {
        open(instanceFile, !returnedForCorrection());
    }

    private void open(String instanceFile, boolean editMode) {
        FormFragment fragment = newFormFragment(form, instanceFile, preloadedMap, editMode, this);
        // Set before startCollecting so the screen knows from the start whether it may keep
        // drafts.
        fragment.setDraftSavingEnabled(isDraftSavingEnabled());
        fragment.startCollecting();
    }

    /** The definition a new form of this id opens with: the active one of those on the tablet, or null. */
    protected AddOnFormDefinition activeDefinition(String formId) {
        return FormDefinitionDownloads.active(CoreFormDefinitions.downloaded().definitionsOf(formId));
    }

    /** The definition of exactly that version, which a saved record reopens with; null when it is not on the tablet. */
    protected AddOnFormDefinition definitionOfVersion(String formId, String formVersion) {
        return FormVersionChoice.ofRecord(CoreFormDefinitions.downloaded().definitionsOf(formId), formVersion).definition;
    }

    /** Whether the form is published only for a newer build of the app. */
    protected boolean needsNewerApp(String formId) {
        return FormVersionChoice.needsNewerApp(CoreFormDefinitions.downloaded().definitionsOf(formId));
    }

    /** The version of the definition the open form was read from. */
    protected String formVersion() {
        return CoreFormDefinitions.versionOf(form);
    }

    /**
     * Adds to {@code mediaFiles} the files the answers name that sit in the instances folder (a
     * photo or a recording is saved beside the answers under the name the answer holds); a name
     * already listed is not added twice.
     */
    protected void collectMediaFiles(CollectedDataMap collectedValues, List<String> mediaFiles) {
        File instances = new File(Bootstrap.getInstancesPath(context));
        for (ColumnValue value : collectedValues.values()) {
            String name = value == null ? null : value.getValue();
            // Only bare file names count, so an answer holding a path is never taken as a media
            // file. Both "/" and the platform separator are checked.
            if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains(File.separator)) continue;
            // isFile() leaves out folders and names that don't exist. The contains() check keeps
            // the list free of duplicates.
            if (new File(instances, name).isFile() && !mediaFiles.contains(name)) {
                mediaFiles.add(name);
            }
        }
    }

    /** Opens the follow-on steps one after another, then runs whenOver. */
    protected void collectFollowOns(List<FollowOns.Step> steps, FollowOnSequence.Opener opener, Runnable whenOver) {
        new FollowOnSequence(steps, opener, whenOver).start();
    }

    /** The form's {@code call:} functions are the shared expression functions unless a subclass knows better. */
    @Override
    public String onFormCallMethod(String methodExpression, String[] args) {
        // The extension form in FormUtil resolves its calls through this same instance.
        return functions.resolve(methodExpression, args);
    }
}
