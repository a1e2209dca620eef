/*
 * A full-screen dialog shows a header with text lines, up to three action buttons, and a list of
 * either locations or households, then reports the user's choice to a Listener. newInstance stores
 * the fragment manager, content and listener in fields, and show() uses that stored manager.
 * onViewCreated binds everything from Content and adjusts padding for the system bars. A tap on a
 * button, the back control or a list item dismisses the dialog before calling the listener.
 */
package org.zendazo.hds.explorer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.HouseholdVisitStatus;
import org.zendazo.hds.explorer.fragment.region.details.adapter.AreaChildAdapter;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;

public class LocationListDialog extends DialogFragment {
    /**
     * Every callback defaults to doing nothing, so callers override only the events they handle.
     */
    public interface Listener {
        default void onLocation(Location location) {}
        default void onHousehold(Household household) {}
        default void onPrimary() {}
        default void onSecondary() {}
        default void onTertiary() {}
        default void onBack() {}
    }

    /**
     * A null string hides its text view or button, and a non-null locations list takes priority
     * over households.
     */
    public static final class Content {
        public String title;
        public String subtitle;
        public String details;
        public String hint;
        public String primary;
        public String secondary;
        public String tertiary;
        public List<Location> locations;
        public Map<String, Integer> householdCounts;
        public List<Household> households;
        public Map<String, Integer> residentCounts;
        public Map<String, HouseholdVisitStatus> visitStatuses;
    }

    private FragmentManager fragmentManager;
    private Content content;
    private Listener listener;

    /**
     * The values go into plain fields, not fragment arguments, so show() must be called on this
     * same instance.
     */
    public static LocationListDialog newInstance(FragmentManager fragmentManager, Content content, Listener listener) {
        LocationListDialog dialog = new LocationListDialog();
        dialog.fragmentManager = fragmentManager;
        dialog.content = content;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus the app theme lets the inflated layout fill the window like a screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Drops the dialog's title bar; this happens before the layout is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.location_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (content == null) {
            // An instance without content, such as one not built through newInstance, closes
            // itself; the state-loss variant does not throw if state is already saved.
            dismissAllowingStateLoss();
            return;
        }

        View header = view.findViewById(R.id.locationListHeader);
        // The original top padding is read once so that each insets pass adds the status bar to it
        // instead of stacking. For example, 8 plus a 24 pixel bar gives 32 on every pass, not 56
        // on the second.
        int headerPaddingTop = header.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, w) -> {
            Insets statusBar = w.getInsets(WindowInsetsCompat.Type.systemBars());
            //enlarge the header to compensate the statusbar
            header.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material) + statusBar.top);
            header.setPadding(header.getPaddingLeft(), headerPaddingTop + statusBar.top, header.getPaddingRight(),header.getPaddingBottom());

            //add more padding to the bottom to compensate the bottombar
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), statusBar.bottom);
            return w;
        });
        // Asks for insets to be dispatched again so the listener runs even if insets were already
        // applied.
        ViewCompat.requestApplyInsets(view);

        View back = view.findViewById(R.id.btLocationListBack);
        back.setOnClickListener((View btView) -> {
                dismiss();
                if (listener != null) {
                    listener.onBack();
                }
            });

    text(view, R.id.txtLocationListTitle, content.title);
    text(view, R.id.txtLocationListSubtitle, content.subtitle);
    text(view, R.id.txtLocationListDetails, content.details);
    text(view, R.id.txtLocationListHint, content.hint);

    // The lambdas call the listener directly because button() runs them only when the listener is
    // non-null.
    button(view, R.id.btLocationListPrimary, content.primary, () -> listener.onPrimary());
    button(view, R.id.btLocationListSecondary, content.secondary, () -> listener.onSecondary());
    button(view, R.id.btLocationListTertiary, content.tertiary, () -> listener.onTertiary());

        RecyclerListView list = view.findViewById(R.id.lvLocationList);
        AreaChildAdapter adapter;
        // A non-null locations list selects location mode even when it is empty; otherwise the
        // household fields are passed as they are.
        if (content.locations != null) {
            adapter = AreaChildAdapter.forLocations(getContext(), content.locations, content.householdCounts);
        } else {
            adapter = AreaChildAdapter.forHouseholds(getContext(), content.households, content.residentCounts, content.visitStatuses);
        }
        list.addItemDecoration(ListDividers.hairline(getContext()));
        list.setAdapter(adapter);
        // An empty adapter hides the list entirely.
        list.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);

        AreaChildAdapter listAdapter = adapter;
        list.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View clickedView, int position, long id) {
                // Taps outside the adapter's range, or with no listener, are ignored and leave the
                // dialog open.
                if (position < 0 || position >= listAdapter.getItemCount() || listener == null) {
                    return;
                }

                Location location = listAdapter.getLocation(position);
                Household household = listAdapter.getHousehold(position);
                // The dialog closes only when the row yields a location or a household, and a
                // location wins if both are present.
                if (location != null || household != null) {
                    dismiss();
                    if (location != null) {
                        listener.onLocation(location);
                    } else {
                        listener.onHousehold(household);
                    }
                }
            }

            @Override
            public void onItemLongClick(View clickedView, int position, long id) {
            }
        });
    }

    /**
     * Only null hides the view; an empty string still leaves it visible.
     */
    private static void text(View parent, int id, String value) {
        TextView view = parent.findViewById(id);
        view.setText(value == null ? "" : value);
        view.setVisibility(value == null ? View.GONE : View.VISIBLE);
    }

    private void button(View parent, int id, String text, Runnable action) {
        Button button = parent.findViewById(id);
        button.setText(text == null ? "" : text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        // The dialog closes on click even with no listener, but the action runs only when one
        // exists.
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                action.run();
            }
        });
    }

    public void show() {
        // Shows the dialog under the tag "locations", which requires the fragment manager given to
        // newInstance.
        show(fragmentManager, "locations");
    }
}
