/*
 * Turns a question code into an inline tag placed before a question label. prepend builds a
 * spannable text in which the trimmed, upper-cased code is covered by a TagSpan, followed by a
 * space and the label. During layout, TagSpan reports the tag's width; when drawn, it paints a
 * rounded background and then the code. Both steps use the same scaled monospace copy of the label
 * paint, so the measured width matches what is drawn.
 */
package org.zendazo.hds.forms.widget.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.forms.R;

/**
 * Renders question codes as a small compact monospace tag
 * before a question label.
 */
public final class QuestionCodeTag {

    private QuestionCodeTag() {}

    /** Prepends a tag for the given code to the label, or returns the label unchanged if code is blank. */
    public static CharSequence prepend(Context context, String code, CharSequence label) {
        // A blank code adds nothing, and the label is returned as given, even if it is null.
        if (StringUtil.isBlank(code)) return label;

        // Locale.ROOT keeps the upper-casing the same whatever the device locale is.
        String text = code.trim().toUpperCase(Locale.ROOT);

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The span covers only the code characters, and the exclusive flags keep the space and
        // label appended next from joining the tag.
        builder.setSpan(new TagSpan(context), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(' ');
        if (label != null) builder.append(label);
        return builder;
    }

    /**
     * Paints the code as a compact tag: rounded background with muted text,
     * vertically centered on the surrounding label text.
     */
    private static final class TagSpan extends ReplacementSpan {
        /**
         * Tag text is drawn at 76% of the label size, so a 20px label gives 15.2px tag text.
         */
        private static final float TEXT_SCALE = 0.76f;

        private final float radius;
        private final float padH;
        private final float padV;
        private final float gap;
        private final int background;
        private final int foreground;

        /**
         * Sizes are given in dp and converted to pixels. At density 2, this gives 12px horizontal
         * padding, 4px vertical padding, a 10px radius and a 4px gap.
         */
        TagSpan(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            this.background = ContextCompat.getColor(context, R.color.ui_line_soft);
            this.foreground = ContextCompat.getColor(context, R.color.ui_text_muted);
            this.padH = 6f * density;
            this.padV = 2f * density;
            this.radius = 5f * density;
            this.gap = 2f * density;
        }

        /**
         * The tag works on a copy, so the label's paint is left unchanged, and bold or underline
         * styling from the label is dropped.
         */
        private Paint tagPaint(Paint paint) {
            Paint tagPaint = new Paint(paint);
            tagPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            tagPaint.setTextSize(paint.getTextSize() * TEXT_SCALE);
            tagPaint.setFakeBoldText(false);
            tagPaint.setUnderlineText(false);
            return tagPaint;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The line metrics come from the label font, so the tag does not change the line
            // height.
            if (fm != null) paint.getFontMetricsInt(fm);
            Paint tagPaint = tagPaint(paint);
            // The reported width is the text width plus both side paddings plus the gap. For
            // example, 30px of text at density 2 gives 30+24+4=58px. The gap is left unpainted as
            // space before the label.
            return Math.round(tagPaint.measureText(text, start, end) + padH * 2f + gap);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            Paint tagPaint = tagPaint(paint);
            float textWidth = tagPaint.measureText(text, start, end);
            float width = textWidth + padH * 2f;

            Paint.FontMetrics labelFm = paint.getFontMetrics();
            Paint.FontMetrics tagFm = tagPaint.getFontMetrics();
            // Ascent is negative, so this point sits above the baseline y, midway through the
            // label's glyph height.
            float centerY = y + (labelFm.ascent + labelFm.descent) / 2f;
            float tagHeight = tagFm.descent - tagFm.ascent + padV * 2f;
            RectF rect = new RectF(x, centerY - tagHeight / 2f, x + width, centerY + tagHeight / 2f);

            int saved = tagPaint.getColor();
            tagPaint.setColor(background);
            canvas.drawRoundRect(rect, radius, radius, tagPaint);
            tagPaint.setColor(foreground);
            // This baseline puts the middle of the tag text on centerY, level with the middle of
            // the background.
            float textY = centerY - (tagFm.ascent + tagFm.descent) / 2f;
            canvas.drawText(text, start, end, x + padH, textY, tagPaint);
            tagPaint.setColor(saved);
        }
    }
}
