package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.zendazo.hds.explorer.R;

/**
 * A small ring that fills clockwise from the top with how much of a whole is done, the percentage
 * written in its middle: for example 3 of 4 forms collected fills three quarters and reads "75%".
 */
public class CirclePercentageBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progress = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    /**
     * Defaults to 100, so setValue alone reads directly as a percentage.
     */
    private int maxValue = 100;
    private int value;

    public CirclePercentageBar(Context context) {
        this(context, null);
    }

    public CirclePercentageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(3 * density);
        // the unfilled ring is the text colour, faint
        track.setColor(ContextCompat.getColor(context, R.color.ui_text));
        // 40 of 255 is about 16% opaque; set after setColor, which resets alpha from the colour.
        track.setAlpha(40);
        progress.setStyle(Paint.Style.STROKE);
        progress.setStrokeWidth(3 * density);
        progress.setStrokeCap(Paint.Cap.ROUND);
        progress.setColor(ContextCompat.getColor(context, R.color.status_settled));
        text.setTextAlign(Paint.Align.CENTER);
        // Uses scaledDensity so the label follows the user's font size setting.
        text.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
        text.setColor(ContextCompat.getColor(context, R.color.ui_text));
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    /** The share done, from 0 to 100; nothing to do (a max of 0) counts as none done. */
    int percentage() {
        if (maxValue <= 0) return 0;
        // Divides in float and rounds: 1 of 3 gives 33, 2 of 3 gives 67; values below 0 or above
        // max clamp to 0 or 100.
        return Math.max(0, Math.min(100, Math.round(value * 100f / maxValue)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by a full stroke width, more than the half a centred stroke needs, so the ring
        // never touches the edge.
        float inset = track.getStrokeWidth();
        // A square of the shorter side from the top-left, so in a wider view the ring sits at the
        // left.
        float size = Math.min(getWidth(), getHeight());
        ring.set(inset, inset, size - inset, size - inset);
        canvas.drawOval(ring, track);
        // An angle of -90 starts at twelve o'clock; at 75% the sweep is 360 * 75 / 100 = 270
        // degrees.
        canvas.drawArc(ring, -90, 360f * percentage() / 100, false, progress);
        // Ascent is negative, so subtracting half of descent plus ascent drops the baseline until
        // the text is vertically centred.
        canvas.drawText(percentage() + "%", size / 2, size / 2 - (text.descent() + text.ascent()) / 2, text);
    }
}
