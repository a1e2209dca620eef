/*
 * Shows one location as coordinates with an optional accuracy line, or a muted empty state, and
 * enables the map and nearby buttons only while coordinates are shown. Every state change goes
 * through showLocation or showNoLocation, which keep hasLocation, the text colours and the button
 * states in step. On each measure the width decides whether the buttons show words or icons only;
 * the full labels are held in fields so they can be restored. After each layout both buttons are
 * passed to FullHeightTouchTargets.apply.
 */
package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.Location;

/**
 * One coordinate-display-and-action control for everywhere the app shows a location:
 * coordinates, accuracy, then actions. Adopters configure the Nearby action label and listeners.
 */
public class LocationCardView extends LinearLayout {

    /**
     * A width under this many dp, for example 600 dp, makes the buttons icon-only; exactly 620 dp
     * keeps the words.
     */
    private static final int COMPACT_BELOW_DP = 620;

    private TextView value;
    private TextView accuracy;
    private Button map;
    private Button nearby;
    /**
     * Set to true only by showLocation once both coordinates are present; showNoLocation clears
     * it.
     */
    private boolean hasLocation;

    /** The full labels, kept so compact mode can restore them. */
    private CharSequence mapLabel;
    private CharSequence nearbyLabel;
    /**
     * Boxed so that null means no mode has been applied yet, which forces the first measure with a
     * width to apply one.
     */
    private Boolean compact;

    public LocationCardView(Context context) {
        this(context, null);
    }

    public LocationCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SummaryCards.applyCardLook(this);
        setPaddingRelative(dp(16), dp(10), dp(16), dp(10));

        LayoutInflater.from(context).inflate(R.layout.ui_location_card_content, this, true);
        value = findViewById(R.id.location_card_value);
        accuracy = findViewById(R.id.location_card_accuracy);
        map = findViewById(R.id.location_card_map);
        nearby = findViewById(R.id.location_card_nearby);
        // Read from the inflated layout before any compact pass can clear the button text.
        mapLabel = map.getText();
        nearbyLabel = nearby.getText();

        // A label from the first styleable attribute replaces both the shown text and the stored
        // label, so leaving compact mode restores the custom wording.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocationCardView,
                    defStyleAttr, 0);
            try {
                CharSequence label = a.getText(0);
                if (label != null) {
                    nearby.setText(label);
                    nearbyLabel = label;
                }
            } finally {
                a.recycle();
            }
        }
        // Starts in the empty state, with both buttons disabled and the accuracy line hidden.
        showNoLocation();
    }

    /**
     * Below the compact breakpoint the action buttons drop their words and keep icons only; the
     * words move to the content descriptions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A zero size from the measure spec leaves the current mode unchanged.
        if (width > 0) {
            applyCompactMode(width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void applyCompactMode(int widthPx) {
        // For example, 900 px at density 2.0 is 450 dp, which is narrow.
        float widthDp = widthPx / getResources().getDisplayMetrics().density;
        boolean narrow = widthDp > 0 && widthDp < COMPACT_BELOW_DP;
        // Only act when the breakpoint is crossed.
        if (compact != null && compact == narrow) {
            return;
        }
        compact = narrow;

        int pad = dp(4);
        int iconGap = dp(6);
        Button[] buttons = {map, nearby};
        for (Button button : buttons) {
            CharSequence label = (button == map) ? mapLabel : nearbyLabel;
            if (narrow) {
                button.setText(null);
                button.setContentDescription(label);
                button.setCompoundDrawablePadding(0);
            } else {
                button.setText(label);
                button.setContentDescription(null);
                button.setCompoundDrawablePadding(iconGap);
            }
            // Horizontal padding is 4 dp in both modes, while the top and bottom padding are kept.
            button.setPaddingRelative(pad, button.getPaddingTop(), pad, button.getPaddingBottom());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout so that the buttons already have their final bounds.
        FullHeightTouchTargets.apply(this, map, nearby);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Localised Nearby action wording, for callers that build text at runtime. */
    public void setNearbyText(CharSequence text) {
        nearbyLabel = text;
        // While compact, only the stored label changes and the text stays empty until the view
        // widens again.
        nearby.setText(Boolean.TRUE.equals(compact) ? null : text);
    }

    /** Resource flavour of {@link #setNearbyText(CharSequence)}, for call-site convenience. */
    public void setNearbyText(int textRes) {
        setNearbyText(getContext().getString(textRes));
    }

    public void setOnMapClickListener(OnClickListener listener) {
        map.setOnClickListener(listener);
    }

    public void setOnNearbyClickListener(OnClickListener listener) {
        nearby.setOnClickListener(listener);
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    /** A Location row from the local database, using its stored coordinates. */
    public void show(@Nullable Location location) {
        if (location == null) {
            showNoLocation();
            return;
        }
        // The row exists but has no fix, so the empty state is applied and then its title is
        // replaced with the no-position wording.
        if (location.isGpsNull()) {
            showNoLocation();
            value.setText(R.string.location_no_position_lbl);
            return;
        }
        showLocation(location.gpsLatitude, location.gpsLongitude, location.gpsAccuracy);
    }

    public void showLocation(@Nullable Double latitude, @Nullable Double longitude,
                             @Nullable Double accuracyMetres) {
        if (latitude == null || longitude == null) {
            showNoLocation();
            return;
        }

        hasLocation = true;
        value.setText(coordinatesText(latitude, longitude));
        value.setTextColor(ContextCompat.getColor(getContext(), R.color.ui_text));

        String accuracyValue = accuracyText(accuracyMetres);
        accuracy.setText(accuracyValue == null
                ? null
                : getContext().getString(R.string.shared_location_accuracy, accuracyValue));
        // The accuracy line is hidden whenever accuracyText gives null.
        accuracy.setVisibility(accuracyValue == null ? GONE : VISIBLE);
        map.setEnabled(true);
        nearby.setEnabled(true);
    }

    public void showNoLocation() {
        hasLocation = false;
        value.setText(R.string.shared_location_none_title);
        value.setTextColor(ContextCompat.getColor(getContext(), R.color.ui_text_muted));
        accuracy.setText(null);
        accuracy.setVisibility(GONE);
        map.setEnabled(false);
        nearby.setEnabled(false);
    }

    public static String coordinatesText(double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator on any device; for example 51.50735,
        // -0.12776 becomes "51.5074, -0.1278".
        return String.format(Locale.US, "%.4f, %.4f", latitude, longitude);
    }

    @Nullable
    public static String accuracyText(@Nullable Double accuracyMetres) {
        // Null, NaN, zero and negative values give null; any other value is rounded to whole
        // metres, so 12.6 becomes "13" and 0.4 becomes "0".
        if (accuracyMetres == null || accuracyMetres.isNaN() || accuracyMetres <= 0) {
            return null;
        }
        return String.valueOf(Math.round(accuracyMetres));
    }
}
