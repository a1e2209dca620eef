package org.zendazo.hds.explorer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.Region;

/**
 * The area card: shows the deepest resolved level of the chosen area, with a
 * <strong>Change</strong> action when an area is set and a <strong>Choose</strong> action when
 * none is. {@link #breadcrumbNames} supplies the ancestor trail for screens that want to show it
 * next to the card.
 *
 * <p>While a path is shown, an "area details" item is added to the hosting activity's app bar.
 */
public class AreaCardView extends LinearLayout {

    private Button choose;
    private Button change;
    private TextView label;
    private TextView name;
    private View.OnClickListener changeListener;
    private MenuItem detailsItem;
    private View.OnClickListener detailsListener;
    private final List<Region> shownPath = new ArrayList<>();

    public AreaCardView(Context context) {
        this(context, null);
    }

    public AreaCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AreaCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SummaryCards.applyCardLook(this);
        int hp = dp(16);
        int vp = dp(10);
        setPaddingRelative(hp, vp, hp, vp);

        LayoutInflater.from(context).inflate(R.layout.ui_area_card_content, this, true);
        label = findViewById(R.id.area_card_label);
        name = findViewById(R.id.area_card_name);
        change = findViewById(R.id.area_card_change);
        choose = findViewById(R.id.area_card_choose);

        change.setOnClickListener(v -> {
            if (changeListener != null) changeListener.onClick(v);
        });

        // Starts in the no-area state so the buttons and label are consistent before any path is
        // set.
        showNoArea();
    }

    /** Stretches the action buttons' touch targets to the full height of the card. */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs after every layout pass because the card's height can change with the shown
        // text.
        FullHeightTouchTargets.apply(this, change, choose);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!shownPath.isEmpty()) showDetailsAction(true);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (detailsItem == null) return;
        detailsItem.setOnMenuItemClickListener(null);
        Activity activity = activityOf(getContext());
        Toolbar toolbar = activity == null ? null : (Toolbar) activity.findViewById(R.id.appBar);
        if (toolbar != null) toolbar.getMenu().removeItem(detailsItem.getItemId());
        detailsItem = null;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** @param path most general level first, most precise last; null or empty shows no area */
    public void showPath(List<Region> path) {
        if (path == null || path.isEmpty()) {
            showNoArea();
            return;
        }
        // The path is copied, so later changes to the caller's list do not change what getArea
        // returns.
        shownPath.clear();
        shownPath.addAll(path);
        Region precise = path.get(path.size() - 1);
        label.setVisibility(GONE);
        name.setText(nameOf(precise));
        // The visible text shows only the deepest level, but screen readers hear the whole trail.
        name.setContentDescription(spokenPath(path));
        name.setTextColor(ContextCompat.getColor(getContext(), R.color.ui_text));
        setMarginTop(name, 0);
        change.setVisibility(VISIBLE);
        choose.setVisibility(GONE);
        showDetailsAction(true);
    }

    /** No specific area: the whole site is labelled instead. */
    public void showWholeSite() {
        // The whole-site state holds no path, so getArea returns null here, just as it does with
        // no area.
        shownPath.clear();
        label.setVisibility(GONE);
        name.setText(R.string.shared_area_whole_site);
        name.setContentDescription(null);
        name.setTextColor(ContextCompat.getColor(getContext(), R.color.ui_text));
        setMarginTop(name, 0);
        change.setVisibility(VISIBLE);
        choose.setVisibility(GONE);
        showDetailsAction(false);
    }

    public void showNoArea() {
        shownPath.clear();
        label.setVisibility(VISIBLE);
        name.setText(R.string.shared_area_none);
        name.setContentDescription(null);
        name.setTextColor(ContextCompat.getColor(getContext(), R.color.ui_text_muted));
        setMarginTop(name, 4);
        change.setVisibility(GONE);
        showDetailsAction(false);
        choose.setVisibility(VISIBLE);
    }

    /** The most precise level of the shown path, or null when no path is shown. */
    public Region getArea() {
        if (shownPath.isEmpty()) return null;
        return shownPath.get(shownPath.size() - 1);
    }

    /** Adds the details item to the activity's app bar on first need, then toggles it. */
    private void showDetailsAction(boolean visible) {
        // The app bar item is created only when it first has to be shown, so hiding before that
        // does nothing.
        if (detailsItem == null) {
            if (!visible) return;
            Activity activity = activityOf(getContext());
            Toolbar toolbar = activity == null ? null : (Toolbar) activity.findViewById(R.id.appBar);
            // Without a toolbar with that id in the hosting activity, the details action is
            // silently absent and the next call tries again.
            if (toolbar == null) return;
            detailsItem = toolbar.getMenu().add(0, R.id.actionAreaDetails, 0, R.string.shared_area_details_action);
            detailsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_appbar_more_vert_24));
            detailsItem.setOnMenuItemClickListener(item -> {
                if (detailsListener != null) detailsListener.onClick(this);
                return true;
            });
        }
        detailsItem.setVisible(visible);
    }

    private static Activity activityOf(Context context) {
        // Views can be inflated with wrapped contexts, so the chain of base contexts is walked
        // until an Activity is found.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void setOnAreaDetailsClickListener(View.OnClickListener listener) {
        detailsListener = listener;
    }

    public void setOnChangeClickListener(View.OnClickListener listener) {
        changeListener = listener;
    }

    public void setOnChooseClickListener(View.OnClickListener listener) {
        choose.setOnClickListener(listener);
    }

    /**
     * The ancestor trail (most general first, parent last) with the deepest level dropped. Empty
     * for a missing or empty path or a path that is exactly one level deep.
     */
    public static List<String> breadcrumbNames(List<Region> path) {
        List<String> names = new ArrayList<>();
        if (path == null) return names;
        // For a path of three levels this adds the first two names; for one level the loop does
        // not run.
        for (int i = 0; i < path.size() - 1; i++) names.add(nameOf(path.get(i)));
        return names;
    }

    /** A level's display name, falling back to its code, or "" when neither is set. */
    public static String nameOf(Region region) {
        if (region == null) return "";
        // A name made only of whitespace counts as missing, so the code is used instead.
        if (region.name != null && !region.name.trim().isEmpty()) return region.name;
        return region.code != null ? region.code : "";
    }

    /** The whole path's names joined by ", ", skipping empty ones; used for accessibility. */
    public static String spokenPath(List<Region> path) {
        StringBuilder spoken = new StringBuilder();
        if (path == null) return "";
        for (Region region : path) {
            String levelName = nameOf(region);
            if (levelName.isEmpty()) continue;
            if (spoken.length() > 0) spoken.append(", ");
            spoken.append(levelName);
        }
        return spoken.toString();
    }

    private static void setMarginTop(View v, int dp) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.topMargin = Math.round(dp * v.getResources().getDisplayMetrics().density);
        v.setLayoutParams(lp);
    }
}
