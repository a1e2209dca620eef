package org.zendazo.hds.explorer.main;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.fragment.search.AreaChooserSheet;
import org.zendazo.hds.explorer.fragment.search.AreaLevels;
import org.zendazo.hds.explorer.fragment.search.HouseholdSearch;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.settings.RememberedArea;
import org.zendazo.hds.explorer.widget.AreaCardView;
import org.zendazo.hds.explorer.widget.Snack;

/**
 * The working area card on the home screen: shows the remembered area of the current user and
 * opens the area chooser sheet to change it.
 */
public class WorkingAreaFragment extends Fragment {

    /**
     * Tag under which the single headless instance is registered; attach looks it up so a
     * recreated activity reuses the fragment instead of adding a second one.
     */
    private static final String TAG = "workingArea";

    private TextView cardName;
    private TextView cardPath;
    private View card;

    private AreaChooserSheet sheet;

    /**
     * Returns the fragment already registered under TAG when there is one, else adds a new one
     * with commitNow so it is attached before the caller goes on to bind and refresh it.
     */
    public static WorkingAreaFragment attach(AppCompatActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment existing = manager.findFragmentByTag(TAG);
        if (existing instanceof WorkingAreaFragment) {
            return (WorkingAreaFragment) existing;
        }
        WorkingAreaFragment fragment = new WorkingAreaFragment();
        manager.beginTransaction().add(fragment, TAG).commitNow();
        return fragment;
    }

    /**
     * A null card clears the reference and stops here; showOnCard then does nothing until a card
     * is bound again.
     */
    public void bind(View card) {
        this.card = card;
        if (card == null) return;
        this.cardName = card.findViewById(R.id.txtHomeAreaName);
        this.cardPath = card.findViewById(R.id.txtHomeAreaPath);

        // Tapping the card and tapping its change button both open the sheet as a user-initiated
        // change, never as first use.
        card.setOnClickListener(v -> open(false));
        card.findViewById(R.id.btHomeAreaChange).setOnClickListener(v -> open(false));
    }

    /**
     * Does nothing without a signed-in user or while the fragment is detached, because getString
     * and the sheet need an attached fragment.
     */
    public void refresh() {
        User user = Bootstrap.getCurrentUser();
        if (user == null || !isAdded()) return;

        AreaLevels levels = AreaLevels.load(user);
        Region remembered = RememberedArea.get().load(user.code);

        // The card only shows the remembered area while it is still a valid working area.
        Region workingArea = levels.isWorkingArea(remembered) ? remembered : null;
        showOnCard(workingArea);

        // Only when there is a question to answer: a user with no areas at all cannot be asked to
        // choose one.
        if (! levels.isWorkingArea(remembered) && levels.offersWorkingArea()) {
            // Opens the chooser on its own only when the remembered area is not a valid working
            // area and the user's levels offer one to choose.
            open(true);
        }
    }

    /**
     * @param firstUse true when opened automatically because no working area is set yet.
     */
    private void open(boolean firstUse) {
        User user = Bootstrap.getCurrentUser();
        if (user == null || !isAdded()) return;

        // A second tap while the sheet is up should not stack a second copy of it.
        if (sheet != null && sheet.isShowing()) return;

        AreaLevels levels = AreaLevels.load(user);

        // With no working area on offer the sheet is not opened; the snack names the last level,
        // or gets an empty name when there are no levels at all.
        if (!levels.offersWorkingArea()) {
            Snack.show(requireActivity(), getString(R.string.household_filter_no_areas_lbl,
                    levels.size() == 0 ? "" : levels.get(levels.size() - 1).name), Snack.Kind.NEUTRAL);
            return;
        }

        RememberedArea remembered = RememberedArea.get();
        Region initial = remembered.load(user.code);
        AreaScope restriction = AreaScope.of(user);
        // Copied into a list of its own so the count callback works from the modules selected when
        // the sheet opened.
        List<String> selectedModules = new ArrayList<>(user.getSelectedModules());

        // Kept in a field so a later open can see whether this sheet is still showing.
        sheet = new AreaChooserSheet(WorkingAreaFragment.this,
                levels, restriction, AreaChooserSheet.Noun.HOUSEHOLDS,
                new AreaChooserSheet.Host() {
                    @Override
                    public int count(@Nullable Region area) {
                        return HouseholdSearch
                                .find(ObjectBoxDatabase.get().boxFor(Household.class),
                                        levels.codesWithin(area), "", selectedModules, restriction)
                                .size();
                    }

                    @Override
                    public void onAreaChosen(@Nullable Region area) {
                        // A null choice leaves the remembered area and the card as they were.
                        if (area == null) return;
                        remembered.save(user.code, area);
                        showOnCard(area);
                        // The sheet may answer after the fragment has been detached, and
                        // requireActivity would then throw, so the snack is skipped.
                        if (isAdded()) {
                            Snack.show(requireActivity(),
                                    getString(R.string.su_working_area_changed, AreaCardView.nameOf(area)),
                                    Snack.Kind.SUCCESS);
                        }
                    }
                }).forHome(firstUse);

        sheet.show(initial);
    }

    private void showOnCard(@Nullable Region area) {
        if (card == null || cardName == null || !isAdded()) return;

        // With no area the path is empty, so the trail below is empty and its view is hidden.
        List<Region> path = area == null ? new ArrayList<>() : RememberedArea.get().path(area);

        // Without a working area the card asks the user to choose one.
        String name = area == null
                ? getString(R.string.su_working_area_choose)
                : AreaCardView.nameOf(area);
        // For example, a path with three regions gives "A › B › C", joined by a single
        // right-pointing angle quote.
        String trail = TextUtils.join(" \u203a ", AreaCardView.breadcrumbNames(path));

        cardName.setText(name);
        cardPath.setText(trail);
        cardPath.setVisibility(trail.isEmpty() ? View.GONE : View.VISIBLE);

        // The whole card is announced as one sentence.
        card.setContentDescription(getString(R.string.su_working_area_chip_desc,
                path.isEmpty() ? name : AreaCardView.spokenPath(path)));
    }
}
