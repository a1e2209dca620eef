/*
 * Lays out a ViewGroup's visible children as rows of action buttons that wrap onto further lines.
 * onMeasure measures each non-GONE child and passes its margin-inclusive width and its start or
 * end side to ActionRowPlan. It then keeps the plan, the planned views and the height of each line
 * as fields. onLayout reads that stored state to stack the lines top to bottom and place each
 * child, so it depends on a measure pass having run first.
 */
package org.zendazo.hds.forms.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.zendazo.hds.forms.utilities.ActionRowPlan;

/**
 * A row of form action buttons that wraps onto further lines instead of truncating.
 * {@link ActionRowPlan} decides which line and horizontal offset each visible child gets.
 */
public class FormActionRow extends ViewGroup {

    /**
     * Horizontal spacing handed to the planner, 12dp; at density 3.0 that is Math.round(36.0) =
     * 36px.
     */
    private final int gap;

    /**
     * Vertical spacing of 8dp, added once between each pair of adjacent lines and not after the
     * last line.
     */
    private final int lineGap;

    /**
     * Null until the first measure pass; onLayout does nothing while it is null.
     */
    private ActionRowPlan plan;

    /**
     * Tallest margin-inclusive child height on each line, indexed by the plan's line number.
     */
    private int[] lineHeights = new int[0];

    /** The visible children planned in the last measure pass, in child order. */
    private View[] planned = new View[0];

    public FormActionRow(Context context) {
        this(context, null);
    }

    public FormActionRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels once, so both gaps stay fixed for the life of the view.
        float density = getResources().getDisplayMetrics().density;
        gap = Math.round(12 * density);
        lineGap = Math.round(8 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Under UNSPECIFIED there is no parent width, so the suggested minimum width becomes the
        // width the plan wraps against.
        int width = mode == MeasureSpec.UNSPECIFIED ? getSuggestedMinimumWidth()
                : MeasureSpec.getSize(widthMeasureSpec);
        int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());

        //GONE children take no part in the plan
        int visible = 0;
        // Counts first so the arrays below hold exactly the visible children, and index i in them
        // matches plan index i.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) visible++;
        }
        View[] views = new View[visible];
        int[] widths = new int[visible];
        ActionRowPlan.Side[] sides = new ActionRowPlan.Side[visible];

        int written = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) continue;

            // The cast holds because checkLayoutParams makes ViewGroup convert any other params
            // type through generateLayoutParams.
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            int horizontal = lp.leftMargin + lp.rightMargin;

            //A child is never measured wider than the available row width minus its margins
            int childWidth = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(Math.min(lp.width, Math.max(0, available - horizontal)), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, available - horizontal), MeasureSpec.AT_MOST);
            // A child's height is left unconstrained unless fixed, so each line's height comes
            // from the natural heights of its children.
            int childHeight = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            view.measure(childWidth, childHeight);

            views[written] = view;
            // Margins are included so the planner reserves room for them; a 200px button with 8px
            // margins on each side counts as 216.
            widths[written] = view.getMeasuredWidth() + horizontal;
            sides[written] = sideOf(lp);
            written++;
        }

        plan = ActionRowPlan.compute(widths, sides, available, gap);
        planned = views;

        lineHeights = new int[plan.getLineCount()];

        for (int i = 0; i < views.length; i++) {
            int line = plan.getLine(i);
            // A negative line marks a child the plan left unplaced, and it adds nothing to any
            // line height.
            if (line < 0) continue;

            LayoutParams lp = (LayoutParams) views[i].getLayoutParams();
            int height = views[i].getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            lineHeights[line] = Math.max(lineHeights[line], height);
        }

        int contentHeight = getPaddingTop() + getPaddingBottom();
        for (int height : lineHeights) contentHeight += height;
        contentHeight += lineGap * Math.max(0, lineHeights.length - 1);

        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(Math.max(contentHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /** A child without a gravity, or not gravitating right, goes to the start side. */
    private ActionRowPlan.Side sideOf(LayoutParams lp) {
        if (lp.gravity < 0) return ActionRowPlan.Side.START;

        // Resolving against the layout direction turns START and END into LEFT and RIGHT, so END
        // gravity yields RIGHT only in left-to-right layouts.
        int absolute = Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection());
        int horizontal = absolute & Gravity.HORIZONTAL_GRAVITY_MASK;
        // CENTER_HORIZONTAL and LEFT both fall to START.
        return horizontal == Gravity.RIGHT ? ActionRowPlan.Side.END : ActionRowPlan.Side.START;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (plan == null) return;

        // Each line top adds the previous line's height plus lineGap, matching the height summed
        // in onMeasure.
        int[] tops = new int[lineHeights.length];
        int cursor = getPaddingTop();
        for (int i = 0; i < lineHeights.length; i++) {
            tops[i] = cursor;
            cursor += lineHeights[i] + lineGap;
        }

        for (int i = 0; i < planned.length; i++) {
            View view = planned[i];
            int line = plan.getLine(i);

            if (line < 0) {
                // An unplaced child gets an empty frame at the origin instead of keeping an
                // earlier position.
                view.layout(0, 0, 0, 0);
                continue;
            }

            LayoutParams lp = (LayoutParams) view.getLayoutParams();

            // getLeft is an offset inside the padded content area that covers the margin-inclusive
            // width, so adding leftMargin reaches the view's own edge.
            int x = getPaddingLeft() + plan.getLeft(i) + lp.leftMargin;
            //Centred vertically within its line
            int y = tops[line] + (lineHeights[line] - view.getMeasuredHeight()) / 2;

            // In a 48px line, a 40px child sits (48-40)/2 = 4px below the line top.
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        // Margins are kept when the source already has them; plain params get zero margins and a
        // gravity of -1.
        return params instanceof MarginLayoutParams
                ? new LayoutParams((MarginLayoutParams) params)
                : new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    /** Margins plus the {@code android:layout_gravity} the planner reads the side from. */
    public static class LayoutParams extends MarginLayoutParams {

        /**
         * -1 means unset, and sideOf treats it as START.
         */
        public int gravity = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Only layout_gravity is read here, because the margins come from the
            // MarginLayoutParams constructor.
            TypedArray a = c.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_gravity});
            gravity = a.getInt(0, -1);
            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
