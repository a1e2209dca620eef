package org.zendazo.hds.explorer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.hdsforms.relocation.RelocationTicks;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.DialogWindows;

/**
 * Modal multi-select picker for relocation moves: one {@link android.widget.CheckBox} row per
 * member, ticked members move.
 *
 * <p>The caller owns the {@link RelocationTicks}: the rows tick it live and {@code Continue}
 * verifies it through {@link RelocationTicks#check()}; problems are shown inline and the dialog
 * stays open until they are fixed.
 */
public class MemberTickDialog extends DialogFragment {

    /** Reports the ticked members, or the author backed out. */
    public interface Listener {
        void onTicked(RelocationTicks ticks);
        void onCanceled();
    }

    /** Maps a problem to human, localized text — the form owns its resources. */
    public interface Problems {
        String messageOf(RelocationTicks.Problem problem);
    }

    private FragmentManager fragmentManager;
    private Listener listener;
    private Problems problems;
    private String title;
    private CharSequence listLabel;
    private List<Member> members;
    private RelocationTicks ticks;

    /**
     * Fields are set directly rather than through arguments, so a fragment the system re-creates
     * has them all null; onViewCreated closes it in that case.
     */
    public static MemberTickDialog newInstance(FragmentManager fragmentManager, String title,
                                               CharSequence listLabel, List<Member> members,
                                               RelocationTicks ticks, Problems problems,
                                               Listener listener) {
        MemberTickDialog dialog = new MemberTickDialog();
        dialog.fragmentManager = fragmentManager;
        dialog.title = title;
        dialog.listLabel = listLabel;
        dialog.members = members;
        dialog.ticks = ticks;
        dialog.problems = problems;
        dialog.listener = listener;
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog gets its content, which is why
        // it happens here and not in onStart.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.member_tick_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without members or ticks there is nothing to show. The dialog closes with no listener
        // call, and state loss is allowed because this can run after state was saved.
        if (members == null || ticks == null) {
            dismissAllowingStateLoss();
            return;
        }

        TextView txtTitle = view.findViewById(R.id.txtDialogTitle);
        View btClose = view.findViewById(R.id.btDialogClose);
        TextView txtListLabel = view.findViewById(R.id.txtTickListLabel);
        LinearLayout tickRows = view.findViewById(R.id.tickRows);
        TextView txtProblem = view.findViewById(R.id.txtTickProblem);

        txtTitle.setText(title != null ? title : "");
        txtListLabel.setText(listLabel);

        btClose.setVisibility(View.VISIBLE);
        btClose.setOnClickListener(v -> closeDialog());

        // one checkbox row per member — label carries name and code on separate lines
        LayoutInflater rowInflater = LayoutInflater.from(getContext());
        for (Member member : members) {
            CheckBox row = (CheckBox) rowInflater.inflate(R.layout.member_tick_row, tickRows, false);
            row.setText(member.name + "\n" + member.code);
            // Rows start from the caller's ticks, so reopening with the same RelocationTicks shows
            // the earlier choice.
            row.setChecked(ticks.moves(member.code));
            // The listener is attached after setChecked. Attached first, the initial check would
            // call tick again and hide the problem text.
            row.setOnCheckedChangeListener((button, checked) -> {
                ticks.tick(member.code, checked);
                // editing the list invalidates any shown problem: it re-checks on Continue
                txtProblem.setVisibility(View.GONE);
            });
            tickRows.addView(row);
        }

        view.findViewById(R.id.btTickContinue).setOnClickListener(v -> {
            RelocationTicks.Problem problem = ticks.check();
            if (problem != RelocationTicks.Problem.NONE) {
                // With no Problems mapper the raw enum name is shown.
                txtProblem.setText(problems != null ? problems.messageOf(problem) : problem.name());
                txtProblem.setVisibility(View.VISIBLE);
                return; // stay open: the author fixes the ticks right here
            }
            // Dismiss comes before onTicked, so the listener may open another dialog straight
            // away.
            dismiss();
            if (listener != null) {
                listener.onTicked(ticks);
            }
        });

        // The Continue row counts as the one action row below the list.
        fitListToScreen(view);
    }

    /** Fix {@code listLayout}'s height to the screen's share: the rows scroll within it. */
    private void fitListToScreen(View view) {
        View listLayout = view.findViewById(R.id.tickListLayout);
        int listDp = RespondentDialogFit.listHeightDp(
                getResources().getConfiguration().screenHeightDp, 1);
        ViewGroup.LayoutParams stretchParams = listLayout.getLayoutParams();
        stretchParams.height = Math.round(listDp * getResources().getDisplayMetrics().density);
        listLayout.setLayoutParams(stretchParams);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        window.setBackgroundDrawableResource(R.drawable.ui_dialog_window);
        DialogWindows.fitWidth(window, metrics, 0.94f, 560);
    }

    /**
     * Back and outside-touch cancels arrive here. The close button calls dismiss(), which does not
     * cancel, so each path reports onCanceled once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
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
        show(fragmentManager, "member-tick");
    }
}
