package org.zendazo.hds.forms.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import mz.betainteractive.io.readers.FileIO;
import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.forms.R;
import org.zendazo.hds.forms.listeners.FormCollectionListener;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnGroupModel;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.model.parsers.XmlDataReader;
import org.zendazo.hds.forms.texts.XmlTexts;
import org.zendazo.hds.forms.utilities.AnswerChanges;
import org.zendazo.hds.forms.utilities.CollectedAnswers;
import org.zendazo.hds.forms.utilities.DeviceIdentity;
import org.zendazo.hds.forms.utilities.EditPreloads;
import org.zendazo.hds.forms.utilities.FormChrome;
import org.zendazo.hds.forms.utilities.FormRestore;
import org.zendazo.hds.forms.utilities.XmlDataWriter;
import org.zendazo.hds.forms.widget.ColumnGroupView;
import org.zendazo.hds.forms.widget.ColumnView;
import org.zendazo.hds.forms.widget.dialog.QuestionDialog;

/**
 * The screen every form is filled on: a full-screen dialog showing the form's pages one at a
 * time with Back and Next, then a review of all pages at once where Next finishes; Save finishes
 * from any page, Save draft saves as it stands. A saved record opened in edit mode shows the
 * review, locked until Edit.
 *
 * <p>On Finish the answers are checked (required answers and validations, then the app's
 * {@link FormCollectionListener#onFormValidate}); the app may then change them in
 * {@link FormCollectionListener#onBeforeFormFinished}, they are written as the instance XML and
 * the app gets {@link FormCollectionListener#onFormFinished}. Leaving with changed answers asks
 * first. A read-only form is only shown: it never saves.
 */
public class FormFragment extends DialogFragment implements ColumnGroupView.Host {

    private static final String TAG = "FormFragment";
    /** The action of the common barcode scanner apps, and the extra holding what they read. */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";

    // Kept in fields rather than arguments: they can't be parcelled, and a screen recreated
    // without them closes (FormRestore).
    private FragmentManager fragmentManager;
    private HForm form;
    private FormCollectionListener listener;
    private String instanceFile;
    private PreloadMap preloads;
    private String instancesPath;
    private String username;
    private String deviceId;
    private DateUtil.SupportedCalendar calendar;
    private boolean editMode;
    private boolean readOnly;
    private boolean draftSavingEnabled;
    private String openAtColumn;
    private String openAtMessage;

    private FormPages pages;
    private AnswerChanges changes;
    private OnScreenTime onScreen = new OnScreenTime(0);
    private ColumnGroupModel current;
    private FormChrome chrome;
    private final List<ColumnGroupView> pageViews = new ArrayList<>();
    private Consumer<String> onScanned;
    private Runnable onLocationPermitted;
    private ActivityResultLauncher<Intent> scanner;
    private ActivityResultLauncher<String[]> locationPermission;

    private Toolbar toolbar;
    private TextView txtError;
    private ScrollView svPage;
    private View actions;
    private Button btBack;
    private Button btNext;

    /**
     * @param instanceFile the saved instance to open (its answers and time on screen are kept), or
     *                     null for a new one
     * @param editMode     open a saved record on the review, locked until Edit
     * @param instancesPath the folder new instances are written to
     * @param username     the collector written to an unanswered collected_by question
     */
    public static FormFragment newInstance(HForm form, String instanceFile, PreloadMap preloads, boolean editMode,
                                           FormCollectionListener listener, FragmentManager fragmentManager,
                                           String instancesPath, String username, String deviceId,
                                           DateUtil.SupportedCalendar calendar) {
        FormFragment fragment = new FormFragment();
        fragment.form = form;
        fragment.instanceFile = instanceFile;
        fragment.preloads = preloads;
        fragment.editMode = editMode;
        fragment.listener = listener;
        fragment.fragmentManager = fragmentManager;
        fragment.instancesPath = instancesPath;
        fragment.username = username;
        fragment.deviceId = deviceId;
        fragment.calendar = calendar;
        return fragment;
    }

    /** This device's id, as written to the forms' device_id questions. */
    public static String readDeviceId(Context context) {
        return DeviceIdentity.get(context);
    }

    public void setDraftSavingEnabled(boolean draftSavingEnabled) {
        this.draftSavingEnabled = draftSavingEnabled;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Shows the message above the form as it opens: at the named question, unlocked to answer it,
     * or with no question above the page it opens on.
     */
    public void openAt(String column, String message) {
        // Opening at a question clears edit mode so that question can be answered rather than
        // shown locked.
        if (column != null) this.editMode = false;
        this.openAtColumn = column;
        this.openAtMessage = message;
    }

    /** Shows the form. */
    public void startCollecting() {
        show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FormScreen);
        scanner = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                // onScanned was set by scanBarcode before launching; a reader that returns no
                // SCAN_RESULT extra passes null.
                onScanned.accept(result.getData().getStringExtra(SCAN_RESULT));
            }
        });
        locationPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> {
                    // Either fine or coarse location is enough to go on; a refusal runs nothing.
                    if (granted.containsValue(true)) onLocationPermitted.run();
                });
        // The launchers are registered before this early return because registration must happen
        // before the fragment starts, even on a screen that is about to close.
        if (FormRestore.isOrphaned(savedInstanceState != null, form, listener)) {
            // Recreated by the system without its form and listener: nothing to fill, nobody to tell.
            dismissAllowingStateLoss();
            return;
        }
        PreloadMap values = preloads;
        if (instanceFile != null) {
            // The saved answers are merged with the preloads, and the time already spent on screen
            // is carried on (0 when the file holds none), so reopening adds to it.
            values = EditPreloads.merge(preloads, new PreloadMap(XmlDataReader.getXmlMappedData(instanceFile, form)));
            Long seconds = OnScreenTime.read(new FileIO(instanceFile).readFile());
            onScreen = new OnScreenTime(seconds == null ? 0 : seconds);
        }
        pages = new FormPages(form, values, listener);
        // Locked before the first refresh, so calculations don't overwrite the answers of a saved
        // or read-only record.
        pages.setLocked(isLocked());
        // The answers as opened are the baseline leave() compares against when deciding whether to
        // ask.
        changes = new AnswerChanges(pages.refresh());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(requireContext(), getTheme());
        // Back is routed to leave() so changed answers are asked about before closing.
        dialog.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leave();
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only an orphaned screen, already being dismissed, has no form; it gets no view.
        if (form == null) return null;
        View view = inflater.inflate(R.layout.form_fragment, container, false);
        toolbar = view.findViewById(R.id.tbForm);
        txtError = view.findViewById(R.id.txtFormError);
        svPage = view.findViewById(R.id.svFormPage);
        actions = view.findViewById(R.id.frmFormActions);
        btBack = view.findViewById(R.id.btFormBack);
        btNext = view.findViewById(R.id.btFormNext);

        toolbar.setTitle(form.getFormName());
        // The custom title is often the form's own name again, which is not shown twice.
        String subtitle = form.getCustomTitle();
        toolbar.setSubtitle(subtitle == null || subtitle.equals(form.getFormName()) ? null : subtitle);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationContentDescription(R.string.form_close);
        toolbar.setNavigationOnClickListener(v -> leave());
        toolbar.inflateMenu(R.menu.form_menu);
        XmlTexts.applyToMenu(requireContext(), toolbar.getMenu(), R.menu.form_menu);
        toolbar.setOnMenuItemClickListener(this::onMenuItem);
        btBack.setOnClickListener(v -> back());
        btNext.setOnClickListener(v -> next());
        showFirstPage();
        // Runs after the first page is shown, because showProblem switches to the page holding the
        // named question. With no question, the message sits on the page opened first.
        if (openAtColumn != null || openAtMessage != null) showAt(openAtColumn, openAtMessage);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The window exists only from onStart on; without this the dialog would wrap its
            // content instead of filling the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Time on screen is counted only while the form is resumed.
        onScreen.resume();
    }

    @Override
    public void onPause() {
        // Paused before super so the count stops as soon as the screen leaves the foreground.
        onScreen.pause();
        super.onPause();
    }

    private boolean isReadOnly() {
        return readOnly || form.isReadonly();
    }

    /** A saved record shown for review, not yet opened with Edit. */
    private boolean isEditMode() {
        return editMode && !isReadOnly();
    }

    private boolean isLocked() {
        return isReadOnly() || isEditMode();
    }

    private void showFirstPage() {
        List<ColumnGroupModel> shown = pages.shown();
        // Edit mode, or a form with no question asked, opens on the review.
        showPage(shown.isEmpty() || isEditMode() ? null : shown.get(0));
    }

    /** Shows the page, or for null the review: every page with a question asked, at once. */
    private void showPage(ColumnGroupModel page) {
        current = page;
        txtError.setVisibility(View.GONE);
        pageViews.clear();
        Context context = svPage.getContext();
        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(LinearLayout.VERTICAL);
        List<ColumnGroupModel> showing = page == null ? pages.shown() : Collections.singletonList(page);
        for (ColumnGroupModel model : showing) {
            ColumnGroupView view = new ColumnGroupView(context, model, calendar, listener, this);
            pageViews.add(view);
            holder.addView(view);
        }
        svPage.removeAllViews();
        svPage.addView(holder);
        refreshChrome();
    }

    private void refreshChrome() {
        List<ColumnGroupModel> shown = pages.shown();
        // The review comes after the last page.
        int at = current == null ? shown.size() : shown.indexOf(current);
        // The raw editMode is passed, not isEditMode(), which is false for a read-only form.
        chrome = FormChrome.of(at, shown.size(), current == null, isReadOnly(), editMode, draftSavingEnabled);
        actions.setVisibility(chrome.footerShown ? View.VISIBLE : View.GONE);
        btBack.setVisibility(chrome.backShown ? View.VISIBLE : View.GONE);
        btNext.setVisibility(chrome.nextShown ? View.VISIBLE : View.GONE);
        btNext.setText(chrome.nextSaves ? R.string.form_finish : R.string.form_next);
        Menu menu = toolbar.getMenu();
        menu.findItem(R.id.menuFormSave).setVisible(chrome.saveShown);
        menu.findItem(R.id.menuFormDraft).setVisible(chrome.draftMenuShown);
        menu.findItem(R.id.menuFormEdit).setVisible(chrome.editShown);
    }

    private boolean onMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.menuFormSave) {
            finish();
        } else if (item.getItemId() == R.id.menuFormDraft) {
            saveDraft();
        } else if (item.getItemId() == R.id.menuFormEdit) {
            // Edit unlocks the record; the refresh lets calculations run again and reapplies
            // read-only conditions before the form restarts at its first page.
            editMode = false;
            pages.setLocked(isLocked());
            pages.refresh();
            showFirstPage();
        }
        return true;
    }

    private void back() {
        List<ColumnGroupModel> shown = pages.shown();
        int at = current == null ? shown.size() : shown.indexOf(current);
        // On the review this opens the last page. On the first page, or when the page in view is
        // no longer shown (indexOf gives -1), Back does nothing.
        if (at > 0) showPage(shown.get(at - 1));
    }

    private void next() {
        if (chrome.nextSaves) {
            finish();
            return;
        }
        // A form only shown is browsed whatever its answers.
        if (!isLocked() && !check(current)) return;
        List<ColumnGroupModel> shown = pages.shown();
        int at = shown.indexOf(current);
        showPage(FormChrome.nextOpensReview(at, shown.size()) ? null : shown.get(at + 1));
    }

    /** Shows the page's first missing or invalid answer; false when there is one. */
    private boolean check(ColumnGroupModel page) {
        // The review (null) has nothing of its own to check.
        ColumnModel problem = page == null ? null : pages.firstProblem(page);
        if (problem == null) return true;
        String message = problem.getColumn().getValidationMessage();
        // A missing answer always gets the generic message; the question's own validation message
        // is used only for an invalid answer.
        if (pages.isMissing(problem) || message == null) {
            message = getString(pages.isMissing(problem) ? R.string.form_answer_required : R.string.form_answer_invalid);
        }
        showProblem(page, problem, message);
        return false;
    }

    /** Opens the page and shows the message above it, with the question (if any) in view. */
    private void showProblem(ColumnGroupModel page, ColumnModel model, String message) {
        // showPage hides the error, so the message is set only after the page is opened.
        if (page != current) showPage(page);
        txtError.setText(message);
        txtError.setVisibility(View.VISIBLE);
        for (ColumnGroupView pageView : pageViews) {
            ColumnView view = model == null ? null : pageView.viewOf(model);
            // Posted so the view is laid out and has its size before it is scrolled into view. On
            // the review only the page view that holds the question returns one.
            if (view != null) view.post(() -> view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight())));
        }
    }

    private void finish() {
        for (ColumnGroupModel page : pages.shown()) {
            // Stops at the first page with a problem, which check has already opened with its
            // message.
            if (!check(page)) return;
        }
        CollectedDataMap values = CollectedAnswers.of(pages.getPages(), true);
        // The app is asked only once the form's own checks pass; a null verdict counts as
        // accepted.
        ValidationResult verdict = listener.onFormValidate(form, values);
        if (verdict != null && verdict.hasErrors()) {
            showVerdict(verdict);
            return;
        }
        // Called before writing, so any changes the app makes to values end up in the XML.
        listener.onBeforeFormFinished(form, values);
        XmlFormResult result = write(values);
        // A failed write leaves the screen open with its message, and the app is not told.
        if (result == null) return;
        // Dismissed before notifying, so the app can open its next screen over a closed form.
        dismiss();
        listener.onFormFinished(form, values, result);
    }

    /** Shows the app's verdict at the question it names, else on the page in view. */
    private void showVerdict(ValidationResult verdict) {
        showAt(verdict.getColumnValue() == null ? null : verdict.getColumnValue().getColumnName(), verdict.getMessage());
    }

    /** Shows the message at the named question, else on the page in view. */
    private void showAt(String name, String message) {
        for (ColumnGroupModel page : pages.shown()) {
            for (ColumnModel model : page.getColumnModels()) {
                if (model.getName().equals(name)) {
                    showProblem(page, model, message);
                    return;
                }
            }
        }
        showProblem(current, null, message);
    }

    private void saveDraft() {
        // A draft keeps the answers of questions skipped for now: the worker may come back to them.
        CollectedDataMap values = CollectedAnswers.of(pages.getPages(), false);
        XmlFormResult result = write(values);
        if (result == null) return;
        dismiss();
        listener.onFormSavedAsDraft(form, values, result);
    }

    private XmlFormResult write(CollectedDataMap values) {
        try {
            // With no instanceFile a new instance is written under instancesPath; the time on
            // screen is the total, including earlier sessions.
            return new XmlDataWriter(form, instancesPath).write(values, instanceFile, username, deviceId, onScreen.seconds());
        } catch (IOException e) {
            Log.e(TAG, "the " + form.getFormId() + " instance was not written", e);
            showProblem(current, null, getString(R.string.form_save_failed));
            return null;
        }
    }

    /** Closes the form, asking first when answers were changed. */
    private void leave() {
        // When the chrome marks the arrow as closing, the screen closes without asking even if
        // answers changed.
        if (chrome.arrowCloses || !changes.hasChanges(pages.getPages())) {
            close();
            return;
        }
        // Leave or stay must be answered.
        new QuestionDialog(svPage.getContext(), R.string.form_leave_msg, R.string.form_leave_yes,
                R.string.form_leave_no, this::close).show();
    }

    private void close() {
        dismiss();
        // The app hears of a cancel even for a form that was only shown.
        listener.onFormCancelled();
    }

    @Override
    public boolean isAsked(ColumnModel model) {
        return pages.isAsked(model);
    }

    @Override
    public void onAnswerChanged() {
        pages.refresh();
        // Every rule is re-evaluated and the existing views are redrawn in place; the set of pages
        // in view is rebuilt only by showPage.
        for (ColumnGroupView view : pageViews) view.refresh();
        refreshChrome();
    }

    @Override
    public void scanBarcode(Consumer<String> onScanned) {
        this.onScanned = onScanned;
        try {
            // Throws ActivityNotFoundException when no app handles the scan action.
            scanner.launch(new Intent(SCAN_ACTION));
        } catch (ActivityNotFoundException e) {
            showProblem(current, null, getString(R.string.form_scan_unavailable));
        }
    }

    @Override
    public void withLocationPermission(Runnable then) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            then.run();
            return;
        }
        // Only the latest request is kept; it runs only if the user grants permission.
        onLocationPermitted = then;
        locationPermission.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});
    }
}
