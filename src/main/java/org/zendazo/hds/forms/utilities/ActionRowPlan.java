package org.zendazo.hds.forms.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure geometry for one action row: packs its items onto lines by their widths, wrapping only
 * when they do not fit on one line.
 *
 * <p>Steps carry a {@link Side}: {@link Side#END} steps pack flush to the right edge,
 * {@link Side#START} steps fill from the left edge and wrap. When both groups fit on one line
 * they share it. Otherwise the START steps wrap onto their own lines and the END group is placed
 * on the line after them. No Android.
 */
public final class ActionRowPlan {

    /**
     * Where a step docks on the row. END packs from the right edge, START from the left.
     */
    public enum Side {
        START,
        END
    }

    /**
     * Indexed by step: the line each step sits on, and its left edge in pixels from the row's
     * start.
     */
    private final int[] lines;
    private final int[] lefts;
    private final int lineCount;

    private ActionRowPlan(int[] lines, int[] lefts, int lineCount) {
        this.lines = lines;
        this.lefts = lefts;
        this.lineCount = lineCount;
    }

    /**
     * Packs steps of the given widths (in pixels) onto lines within maxWidth, joined by gap.
     *
     * <p>When both sides fit on one line, START steps pack from the left edge and END steps from
     * the right edge. Otherwise the START steps are laid out first, wrapping normally, and the END
     * group goes on the following line; an END group too wide even for a line of its own gets
     * one line per step, flush right.
     *
     * @param widths width of each step, in pixels
     * @param sides  side of each step -- must be the same length as widths
     * @param maxWidth row width, in pixels
     * @param gap pixels between neighbouring steps
     * @return the per-step line/left assignment
     */
    public static ActionRowPlan compute(int[] widths, Side[] sides, int maxWidth, int gap) {
        int count = widths.length;
        int[] lines = new int[count];
        int[] lefts = new int[count];

        // Working widths are clamped to [0, maxWidth], so a negative width packs as 0 and an
        // oversize one fills a whole line.
        int[] width = new int[count];
        List<Integer> fill = new ArrayList<>();
        List<Integer> cluster = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // widths are clamped to the row width.
            width[i] = Math.max(0, Math.min(widths[i], maxWidth));
            // -1 until the step is placed.
            lines[i] = -1;
            if (sides[i] == Side.END) {
                cluster.add(i);
            } else {
                fill.add(i);
            }
        }

        int fillTotal = groupWidth(fill, width, gap);
        int clusterTotal = groupWidth(cluster, width, gap);
        // The gap between the two groups counts only when both are non-empty.
        int between = fill.isEmpty() || cluster.isEmpty() ? 0 : gap;
        // Example: START widths 100 and 80, END width 60, gap 10, maxWidth 300: 190 + 60 + 10 =
        // 260 fits, so START sits at 0 and 110, END at 240.
        if (fillTotal + clusterTotal + between <= maxWidth) {
            // Both groups fit on one line: the fill from the leading edge, the END side flush to
            // the trailing edge.
            place(fill, width, gap, 0, 0, lefts, lines);
            placeFromEnd(cluster, width, gap, maxWidth, 0, lefts, lines);
            // An empty row reports zero lines, not one.
            int rowCount = fill.isEmpty() && cluster.isEmpty() ? 0 : 1;
            return new ActionRowPlan(lines, lefts, rowCount);
        }

        // The fill wraps onto lines by itself.
        int line = 0;
        int lineUsed = 0;
        boolean lineOpen = false;
        for (int i : fill) {
            // The first step on a line never wraps, so a step as wide as the row still gets a line
            // of its own.
            if (lineOpen && lineUsed + gap + width[i] > maxWidth) {
                line++;
                lineOpen = false;
                lineUsed = 0;
            }
            if (lineOpen) {
                lineUsed += gap;
            }
            lefts[i] = lineUsed;
            lines[i] = line;
            lineUsed += width[i];
            lineOpen = true;
        }

        // The END group goes on the line after the fill.
        int clusterLine = lineOpen ? line + 1 : line;
        if (clusterTotal <= maxWidth) {
            placeFromEnd(cluster, width, gap, maxWidth, clusterLine, lefts, lines);
            // An empty END group adds no line, so the count stays at the number of START lines.
            line = cluster.isEmpty() ? clusterLine : clusterLine + 1;
        } else {
            // Too wide even alone: one step per line, flush to the right edge.
            for (int i : cluster) {
                // A step clamped to maxWidth gets left 0 here.
                lefts[i] = maxWidth - width[i];
                lines[i] = clusterLine;
                clusterLine++;
            }
            line = clusterLine;
        }
        return new ActionRowPlan(lines, lefts, line);
    }

    /** Widths of a group packed end to end. */
    private static int groupWidth(List<Integer> group, int[] widths, int gap) {
        int total = 0;
        for (int i : group) {
            total += widths[i];
        }
        // n steps have n - 1 gaps between them; an empty group is 0 wide.
        return total + Math.max(0, group.size() - 1) * gap;
    }

    /** Packs a group from x on `line`. */
    private static void place(List<Integer> group, int[] widths, int gap, int x,
                              int line, int[] lefts, int[] lines) {
        for (int i : group) {
            lefts[i] = x;
            lines[i] = line;
            x += widths[i] + gap;
        }
    }

    /** Packs a group ending at maxWidth, on `line`, in its original order. */
    private static void placeFromEnd(List<Integer> group, int[] widths, int gap, int maxWidth,
                                     int line, int[] lefts, int[] lines) {
        // The left edge comes out negative if the group is wider than maxWidth; compute only calls
        // this when the group fits.
        int x = maxWidth - groupWidth(group, widths, gap);
        place(group, widths, gap, x, line, lefts, lines);
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getLine(int step) {
        return lines[step];
    }

    public int getLeft(int step) {
        return lefts[step];
    }
}
