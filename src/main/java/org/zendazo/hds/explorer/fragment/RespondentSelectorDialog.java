/*
 * Lists the household members that RespondentEligibility accepts for the household code and
 * minimum age, and reports the chosen one through Listener. Tapping a row, the close button or
 * cancelling dismisses the dialog and then calls onSelectedMember or onCanceled. The not-resident
 * button opens MemberPickerDialog, which reports to the same listener. The not-registered and
 * visit-not-possible buttons run their handlers. Those handlers must be set before the view is
 * created, because initialize reads them once for button visibility, the list height and the empty
 * hint.
 */
package org.zendazo.hds.explorer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import io.objectbox.Box;

import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.RespondentEligibility;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.DialogWindows;
import org.zendazo.hds.explorer.widget.EmptyState;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;

/*
 * Modal-alike DialogFragment to select the eligible respondent of a household before starting a new visit form
 *
 **/
public class RespondentSelectorDialog extends DialogFragment {

    /**
     * Kept from newInstance for show() and for opening the member picker from the not-resident
     * button.
     */
    private FragmentManager fragmentManager;
    private String title;
    private Household household;
    /**
     * Filters eligibility and is also formatted into the list label and the empty-card hint.
     */
    private int minimumAge;

    private RecyclerListView lvRespondents;
    private EmptyState emptyState;

    /**
     * Fetched in the constructor, so every instance, however it is created, holds the Member box
     * that loadRespondents queries.
     */
    private Box<Member> boxMembers;

    /**
     * Runs after dismiss when the not-registered button is clicked; that button's visibility
     * follows only the feature flag.
     */
    private View.OnClickListener onNotRegistered;
    private Listener listener;

    /** Action of the visit-not-possible button; the button is hidden when not set. */
    private View.OnClickListener onVisitNotPossible;
    /**
     * Default label for the visit-not-possible button; emptyHint also compares it to choose the
     * matching hint.
     */
    private int visitNotPossibleLabel = R.string.new_visit_not_possible_lbl;

    /** Resolved in {@link #initialize} from {@code feature_respondent_not_registered_enabled}. */
    private boolean notRegisteredEnabled;

    /**
     * setCancelable(true) lets back or an outside touch cancel the dialog, which reaches the
     * listener through onCancel.
     */
    public static RespondentSelectorDialog newInstance(FragmentManager fragmentManager, String title, Household household, int minimumAge, Listener listener) {
        RespondentSelectorDialog dialog = new RespondentSelectorDialog();
        dialog.fragmentManager = fragmentManager;
        dialog.title = title;
        dialog.household = household;
        dialog.minimumAge = minimumAge;
        dialog.listener = listener;
        dialog.setCancelable(true);

        return dialog;
    }

    public RespondentSelectorDialog() {
        this.boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
    }

    public void setOnRespondentNotRegistered(View.OnClickListener onNotRegistered) {
        this.onNotRegistered = onNotRegistered;
    }

    /** Shows the visit-not-possible button; hidden when not set. */
    public void setOnVisitNotPossible(View.OnClickListener onVisitNotPossible) {
        // Only takes effect if called before the view is created, since initialize reads it for
        // visibility and list sizing.
        this.onVisitNotPossible = onVisitNotPossible;
    }

    /** Same as above, with a custom button label. */
    public void setOnVisitNotPossible(int visitNotPossibleLabel, View.OnClickListener onVisitNotPossible) {
        this.visitNotPossibleLabel = visitNotPossibleLabel;
        this.onVisitNotPossible = onVisitNotPossible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog window gets its content,
        // which happens after this view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.respondent_selector_dialog, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        // The window title stays hidden by FEATURE_NO_TITLE; the visible heading is txtTitle, set
        // in initialize.
        dialog.setTitle(title != null ? title : "");

        initialize(view);
    }

    private void initialize(View view) {
        final TextView txtTitle = view.findViewById(R.id.txtDialogTitle);
        final View btClose = view.findViewById(R.id.btDialogClose);
        final TextView txtRespondentListLabel = view.findViewById(R.id.txtRespondentListLabel);
        final Button btRespondentNotRegistered = view.findViewById(R.id.btRespondentNotRegistered);
        final Button btNotResident = view.findViewById(R.id.btRespondentNotResident);
        final Button btVisitNotPossible = view.findViewById(R.id.btRespondentVisitNotPossible);

        // toggled by R.bool.feature_respondent_not_registered_enabled
        notRegisteredEnabled = getResources().getBoolean(R.bool.feature_respondent_not_registered_enabled);
        // The flag also adds one action row to visibleActionCount, so it changes the list height.
        btRespondentNotRegistered.setVisibility(notRegisteredEnabled ? View.VISIBLE : View.GONE);
        btVisitNotPossible.setVisibility(onVisitNotPossible != null ? View.VISIBLE : View.GONE);
        btVisitNotPossible.setText(visitNotPossibleLabel);

        this.lvRespondents = view.findViewById(R.id.lvRespondents);
        this.lvRespondents.addItemDecoration(ListDividers.hairline(getContext()));
        this.emptyState = EmptyState.in(view, lvRespondents).compact();

        // With no title the heading falls back to the select-respondent string, while the hidden
        // window title gets an empty string.
        txtTitle.setText(title != null ? title : getString(R.string.new_visit_select_respondent_lbl));
        txtRespondentListLabel.setText(getString(R.string.new_visit_respondent_list_lbl, minimumAge));

        btClose.setOnClickListener(v -> closeDialog());

        this.lvRespondents.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id) {
                // Positions map into the MemberAdapter installed by loadRespondents.
                MemberAdapter adapter = (MemberAdapter) lvRespondents.getAdapter();
                Member member = adapter.getItem(position);
                RespondentSelectorDialog.this.onMemberClicked(member);
            }

            @Override
            public void onItemLongClick(View view, int position, long id) {

            }
        });

        btRespondentNotRegistered.setOnClickListener(v -> {
            // Dismissed before the handler runs, so the handler can open its own screen or dialog.
            dismiss();

            if (onNotRegistered != null) {
                onNotRegistered.onClick(v);
            }
        });

        btNotResident.setOnClickListener(v -> {
            // This dialog closes first; the picker that replaces it forwards its result to the
            // listener captured in findInOtherHouseholds.
            dismiss();

            //go to new dialog: where to pick a respondent that is not a member of the household
            this.findInOtherHouseholds();
        });

        btVisitNotPossible.setOnClickListener(v -> {
            dismiss();

            if (onVisitNotPossible != null) {
                onVisitNotPossible.onClick(v);
            }
        });

        // size the list to the screen, leaving room for the chrome and the visible action rows
        fitListToScreen(view);

        //load respondents that can answer
        this.loadRespondents();
    }

    /**
     * Fix the height of the scrolling list: only the list scrolls, so the chrome and the visible
     * action rows are subtracted from the window first.
     */
    private void fitListToScreen(View view) {
        View listLayout = view.findViewById(R.id.respondentListLayout);
        int screenHeightDp = getResources().getConfiguration().screenHeightDp;
        // For example, an 800 dp screen with the flag on and a visit handler gives 3 actions:
        // round(800*0.9)=720, minus 72*3+116=332, leaves 388, which is capped at 380 dp. On a 640
        // dp screen the list gets 244 dp.
        int listHeightDp = RespondentDialogFit.listHeightDp(screenHeightDp, visibleActionCount());

        android.view.ViewGroup.LayoutParams params = listLayout.getLayoutParams();
        // Converts dp to pixels, so 244 dp at density 2.0 gives 488 px.
        params.height = Math.round(listHeightDp * getResources().getDisplayMetrics().density);
        listLayout.setLayoutParams(params);
    }

    private void loadRespondents() {
        // With no household, a null code is passed to the eligibility query.
        List<Member> respondents = RespondentEligibility.eligible(boxMembers, household == null ? null : household.code, minimumAge);

        MemberAdapter adapter = MemberAdapter.forRespondent(getActivity(), respondents);
        lvRespondents.setAdapter(adapter);

        // show the empty card when the list has no respondents
        emptyState.onEmpty(this::showNoRespondents);
        emptyState.watch(adapter);
    }

    /** The not-resident button is always shown; the other two depend on the feature flag and the listener. */
    private int visibleActionCount() {
        // Always at least 1; with the flag off and no visit handler only the not-resident row
        // counts.
        return (notRegisteredEnabled ? 1 : 0) + 1 + (onVisitNotPossible == null ? 0 : 1);
    }

    /** No eligible respondent in the household — the card shows a hint and no action of its own. */
    private void showNoRespondents() {
        // The hint depends on whether the visit-not-possible button is shown and on which label it
        // carries.
        int hint = emptyHint(onVisitNotPossible != null, visitNotPossibleLabel);

        emptyState.set(R.drawable.ic_home_members,
                        getString(R.string.empty_respondent_title),
                        getString(hint, minimumAge))
                .noAction();
    }

    /**
     * The card hint must never tell the collector to use a button that does not exist.
     *
     * <p>{@code R.string.household_visit_nobody_answers_bt_lbl} is compared directly to pick the
     * hint that matches that button.
     */
    static int emptyHint(boolean onVisitNotPossible, int visitNotPossibleLabel) {
        // Without the visit button, the plain hint is used.
        if (!onVisitNotPossible) {
            return R.string.empty_respondent_hint;
        }
        // With the nobody-answers label the hint names that button; any other label gets the
        // two-actions hint.
        if (visitNotPossibleLabel == R.string.household_visit_nobody_answers_bt_lbl) {
            return R.string.empty_respondent_hint_nobody_answers;
        }
        return R.string.empty_respondent_hint_two_actions;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        // Returns early when the dialog or its window is missing, leaving the background and width
        // untouched.
        if (window == null) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        window.setBackgroundDrawableResource(R.drawable.ui_dialog_window);
        DialogWindows.fitWidth(window, metrics, 0.94f, 560);
    }

    private void onMemberClicked(Member member) {
        // Dismissed before the listener runs, like every other exit from this dialog.
        this.dismiss();
        if (listener != null) {
            listener.onSelectedMember(member);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only reached for a framework cancel such as back or an outside touch; dismiss() does not
        // call onCancel, which is why closeDialog notifies the listener itself.
        super.onCancel(dialog);

        if (listener != null) {
            listener.onCanceled();
        }
    }

    private void closeDialog() {
        dismiss();

        if (listener != null) {
            listener.onCanceled();
        }
    }

    public void show() {
        show(fragmentManager, "respondent-selector");
    }

    private void findInOtherHouseholds() {
        // The listener is copied into a local, so the picker reports to the caller directly after
        // this dialog is gone.
        final Listener caller = listener;

        // The picker gets the same fragment manager, household and minimum age, so its list
        // follows the same age limit.
        MemberPickerDialog picker = MemberPickerDialog.forRespondent(getContext(), fragmentManager,
                getString(R.string.new_visit_respondent_not_resident_lbl),
                household, minimumAge,
                new MemberPickerDialog.Listener() {
                    @Override
                    public void onSelectedMember(Member member) {
                        if (caller != null) {
                            caller.onSelectedMember(member);
                        }
                    }

                    @Override
                    public void onCanceled() {
                        if (caller != null) {
                            caller.onCanceled();
                        }
                    }
                });

        picker.show();
    }

    /** Reports the chosen respondent, or the author backed out. */
    public interface Listener {
        /**
         * Called for a row tap here or for a pick in the not-resident picker; onCanceled covers
         * the close button, cancelling, and cancelling the picker.
         */
        void onSelectedMember(Member member);
        void onCanceled();
    }
}
