package org.zendazo.hds.explorer.fragment.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.main.ScreenCapture;
import org.zendazo.hds.explorer.main.hdsforms.FormUtilListener;
import org.zendazo.hds.explorer.main.hdsforms.RegionFormUtil;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.server.settings.generator.CodeGeneratorService;
import org.zendazo.hds.explorer.widget.AreaCardView;
import org.zendazo.hds.explorer.widget.Snack;

/**
 * The bottom sheet for choosing an area, one row per level of {@link AreaLevels}. What to do with
 * the chosen area belongs to the caller, behind {@link Host}.
 */
public final class AreaChooserSheet {

    /** What the callers provide: the count for a chosen area and the reaction to a choice. */
    public interface Host {

        /** The number shown on the show button for the given area. */
        int count(Region area);

        /**
         * Called after the dialog is dismissed; the area is the deepest chosen one and may be null
         * if nothing was chosen.
         */
        void onAreaChosen(Region area);

        /** Whether the sheet offers a "whole site" button. Off by default. */
        default boolean offersWholeSite() {
            return false;
        }

        default void onWholeSiteChosen() {
        }
    }

    /**
     * One sheet instance is reused across shows: each show rebuilds the dialog and views, and the
     * count generation carries over.
     */
    private final Fragment fragment;
    private final Context context;
    private final AreaLevels levels;
    private final AreaScope scope;

    /** Generation of the last background count; an answer from an older count is dropped. */
    private int countGeneration;

    private final Noun noun;
    private final Host host;

    /** The chosen regions, from the top level down. */
    private List<Region> chain = new ArrayList<>();
    private BottomSheetDialog dialog;

    private LinearLayout rows;
    private Button btAddArea;
    private Button btShow;

    /** Whether location codes are numbered under areas; the add-area button is hidden then. */
    private final boolean locationsNumberedUnderAreas = new CodeGeneratorService().numbersLocationsUnderAreas();

    private String chooserTitle;
    private String chooserHint;
    private String chooserAction;
    private boolean home;
    private boolean mandatory;

    /**
     * The context is read here, so the fragment must already be attached when the sheet is built.
     */
    public AreaChooserSheet(Fragment fragment, AreaLevels levels, AreaScope scope, Noun noun, Host host) {
        this.fragment = fragment;
        this.context = fragment.requireContext();
        this.levels = levels;
        this.scope = scope;
        this.noun = noun;
        this.host = host;
    }

    /** CHOOSER mode — pick an area without filtering anything. Add-area is hidden and the show
     *  button carries the given action text instead of a count. */
    public AreaChooserSheet choosing(String title, String hint, String action) {
        this.chooserTitle = title;
        this.chooserHint = hint;
        this.chooserAction = action;
        return this;
    }

    /** HOME mode — pick the home screen's working area. A mandatory pick cannot be cancelled or
     *  cleared. */
    public AreaChooserSheet forHome(boolean mandatory) {
        this.home = true;
        this.mandatory = mandatory;
        return this;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private boolean isChooser() {
        return chooserAction != null;
    }

    public void show(Region initialRegion) {
        // A given region is opened with its ancestors filled in above it.
        this.chain = initialRegion == null
                ? levels.startChain()
                : levels.resolve(pathOf(initialRegion));

        View content = LayoutInflater.from(context).inflate(R.layout.su_area_sheet, null, false);
        rows = content.findViewById(R.id.areaSheetLevels);
        btAddArea = content.findViewById(R.id.btAreaSheetAddArea);
        btShow = content.findViewById(R.id.btAreaSheetShow);

        Button btClear = content.findViewById(R.id.btAreaSheetClear);
        Button btWholeSite = content.findViewById(R.id.btAreaSheetWholeSite);

        if (isChooser()) {
            ((TextView) content.findViewById(R.id.txtAreaSheetTitle)).setText(chooserTitle);
            ((TextView) content.findViewById(R.id.txtAreaSheetSubtitle)).setText(chooserHint);
            btAddArea.setVisibility(View.GONE);
        }

        // Home mode is applied after chooser mode, so its title and hint win when both were set.
        if (home) {
            ((TextView) content.findViewById(R.id.txtAreaSheetTitle))
                    .setText(mandatory ? R.string.su_working_area_first_title
                                       : R.string.su_working_area_title);
            ((TextView) content.findViewById(R.id.txtAreaSheetSubtitle)).setText(mandatory
                    ? context.getString(R.string.su_working_area_first_hint, levels.get(levels.size() - 1).name)
                    : context.getString(R.string.su_working_area_hint));
            btAddArea.setVisibility(View.GONE);
            if (mandatory) btClear.setVisibility(View.GONE);
        }

        dialog = new BottomSheetDialog(context);
        dialog.setContentView(content);

        // Opened fully expanded, with no collapsed state, across the whole screen width.
        BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        behavior.setSkipCollapsed(true);
        // The state is set again once shown, since the dialog may lay out before the sheet is
        // expanded.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels);
        if (mandatory) {
            dialog.setCancelable(false);
            behavior.setDraggable(false);
        }
        // The sheet's own background is cleared so the content's surface shows.
        dialog.setOnShowListener(d -> {
            View sheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackgroundResource(android.R.color.transparent);
            }
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        btClear.setOnClickListener(v -> {
            chain = levels.startChain();
            refresh();
        });
        // The dialog is dismissed before the host is told, so the host can open other screens or
        // sheets.
        btShow.setOnClickListener(v -> {
            dialog.dismiss();
            host.onAreaChosen(deepest());
        });
        btAddArea.setOnClickListener(v -> addArea());
        // The whole-site button is offered only in the plain filtering mode, never when choosing
        // or picking home.
        if (!isChooser() && !home && host.offersWholeSite()) {
            btWholeSite.setVisibility(View.VISIBLE);
            btWholeSite.setOnClickListener(v -> {
                dialog.dismiss();
                host.onWholeSiteChosen();
            });
        }

        refresh();
        dialog.show();
        ScreenCapture.protect(dialog);
    }

    /** Ancestor-first, including the region itself. A parent that cannot be found ends the walk. */
    private List<Region> pathOf(Region initialRegion) {
        List<Region> path = new ArrayList<>();
        Region cursor = initialRegion;
        while (cursor != null) {
            // Each parent is put in front, so the list runs from the top level down to the region
            // itself.
            path.add(0, cursor);
            // Only regions already loaded in the levels are searched; a parent outside them ends
            // the path early.
            cursor = findByCode(cursor.parent);
        }
        return path;
    }

    private Region findByCode(String code) {
        if (code == null) return null;
        for (AreaLevels.Level level : levels.all()) {
            for (Region r : level.regions) if (code.equals(r.code)) return r;
        }
        return null;
    }

    private Region deepest() {
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }

    private void refresh() {
        rows.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(context);

        for (int i = 0; i < levels.size(); i++) {
            final int index = i;
            View row = inf.inflate(R.layout.su_area_sheet_row, rows, false);
            TextView label = row.findViewById(R.id.areaRowLabel);
            TextView value = row.findViewById(R.id.areaRowValue);

            Region chosen = i < chain.size() ? chain.get(i) : null;
            // Levels up to one below the deepest chosen one are open; the rest stay shut.
            boolean enabled = i <= chain.size();

            label.setText(levels.get(i).name);
            value.setText(chosen != null ? AreaCardView.nameOf(chosen) : context.getString(R.string.su_search_sheet_not_chosen));
            value.setTextColor(ContextCompat.getColor(context,
                    chosen != null ? R.color.ui_text : R.color.ui_text_muted));
            row.setEnabled(enabled);
            row.setAlpha(enabled ? 1f : 0.5f);
            row.setContentDescription(levels.get(i).name + ", " + value.getText());
            // Shut rows are disabled, so this listener does not fire for them.
            row.setOnClickListener(v -> openChoices(index, row));

            rows.addView(row);
        }

        // Enabling is re-evaluated on every change of chain; the locations-numbered rule then
        // hides the button regardless.
        btAddArea.setEnabled(HouseholdSearch.canAddArea(levels, deepest(), scope, locationsNumberedUnderAreas));
        if (locationsNumberedUnderAreas) {
            btAddArea.setVisibility(View.GONE);
        }
        updateCount();
    }

    private void openChoices(int afterIndex, View anchor) {
        List<Region> options = levels.choices(chain, afterIndex);
        if (options.isEmpty()) {
            Snack.show(fragment.getActivity(), context.getString(R.string.household_filter_no_areas_lbl,
                    levels.get(afterIndex).name), Snack.Kind.NEUTRAL);
            return;
        }
        List<String> names = new ArrayList<>();
        for (Region r : options) names.add(AreaCardView.nameOf(r));

        ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAnchorView(anchor);
        popup.setAdapter(new ArrayAdapter<>(context, R.layout.household_filter_area_option, names));
        popup.setWidth(anchor.getWidth());
        popup.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.ui_list_card));
        popup.setModal(true);
        // Long lists get a capped height.
        if (options.size() > 8) {
            popup.setHeight(context.getResources().getDimensionPixelSize(R.dimen.household_filter_area_popup_max_height));
        }
        popup.setOnItemClickListener((parent, view, which, id) -> {
            popup.dismiss();
            // Choosing at one level goes through levels.choose, which builds the new chain from
            // the old one.
            chain = levels.choose(chain, afterIndex, options.get(which));
            refresh();
        });
        popup.show();
    }

    private void updateCount() {
        Region area = deepest();
        // The generation goes up before any early return, so a pending count from before a switch
        // to chooser mode or a non-household area is dropped.
        final int generation = ++countGeneration;
        // In chooser mode the button only carries the action text; nothing is counted.
        if (isChooser()) {
            btShow.setText(chooserAction);
            return;
        }
        // An area that does not hold households cannot be shown; the button asks to go deeper.
        if (!levels.holdsHouseholds(area)) {
            btShow.setEnabled(false);
            // With no levels the button keeps the plain show label; otherwise it asks to choose
            // down to the deepest level.
            btShow.setText(levels.size() == 0
                    ? context.getString(showLabel(noun))
                    : context.getString(R.string.su_area_sheet_choose_down_to, levels.get(levels.size() - 1).name));
            return;
        }
        btShow.setEnabled(true);

        String name = AreaCardView.nameOf(area);
        // The count arrives from the background; the button is usable meanwhile.
        btShow.setText(home
                ? context.getString(R.string.su_working_area_use_no_count, name)
                : context.getString(showLabel(noun)));

        // The show button stays enabled with a label without a number until the count arrives.
        Background.run(
                () -> host.count(area),
                total -> {
                    // Only the latest request may set the text; an older one finishing late would
                    // show the wrong area's count.
                    if (generation != countGeneration) return;
                    // A count arriving after the sheet closed must not touch the old views.
                    if (dialog == null || !dialog.isShowing()) return;
                    btShow.setText(home
                            ? context.getResources().getQuantityString(R.plurals.su_working_area_use,
                                    total, name, total)
                            : context.getResources().getQuantityString(showCount(noun), total, total));
                });
    }

    private static int showLabel(Noun noun) {
        switch (noun) {
            case MEMBERS: return R.string.su_search_sheet_show_members_no_area;
            case LOCATIONS: return R.string.su_search_sheet_show_locations_no_area;
            default: return R.string.su_search_sheet_show_households_no_area;
        }
    }

    private static int showCount(Noun noun) {
        switch (noun) {
            case MEMBERS: return R.plurals.su_search_sheet_show_members;
            case LOCATIONS: return R.plurals.su_search_sheet_show_locations;
            default: return R.plurals.su_search_sheet_show_households;
        }
    }

    private void addArea() {
        Region scopeArea = deepest();
        // The check is repeated here because the button may be clicked while the chain changes.
        if (!HouseholdSearch.canAddArea(levels, scopeArea, scope, locationsNumberedUnderAreas)) return;
        new RegionFormUtil(fragment, context, scopeArea.code,
                new FormUtilListener<Region>() {
            @Override
            public void onNewEntityCreated(Region region, Map<String, Object> values) {
                // The new area is added to its level and chosen in the chain.
                levels.add(region);
                // A new region whose level is not among the levels is added but not chosen.
                int at = levels.indexOf(region.level);
                if (at >= 0) {
                    chain = levels.choose(chain, at, region);
                }
                // The form may finish after the sheet has closed; views are rebuilt only while it
                // shows.
                if (dialog != null && dialog.isShowing()) {
                    refresh();
                }
            }

            @Override
            public void onEntityEdited(Region region, Map<String, Object> values) {
            }

            @Override
            public void onFormCancelled() {
            }
        }).collect();
    }

    /** What the show button names and counts. */
    public enum Noun { HOUSEHOLDS, MEMBERS, LOCATIONS }
}
