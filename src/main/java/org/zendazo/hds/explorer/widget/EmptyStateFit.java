package org.zendazo.hds.explorer.widget;

/**
 * The height arithmetic behind EmptyState's space fit.
 *
 * On each layout pass the measured height of the block is compared with the available height.
 * When the block does not fit, the level steps down one (REGULAR, COMPACT, NO_ICON) and the
 * height that level needed is remembered. When the available height again reaches the height
 * the previous level needed, the level steps back up one, but never below the floor.
 */
public final class EmptyStateFit {

    /** Regular: large circle and the layout's own spacing. */
    public static final int REGULAR = 0;

    /** Compact: smaller circle, tighter padding and gaps. */
    public static final int COMPACT = 1;

    /** Hidden circle: the most compact level. */
    public static final int NO_ICON = 2;

    /** The height each level needed the last time it did not fit; zero until then. */
    private final int[] neededHeight = new int[3];

    /** The lowest level the fit may step back up to. */
    private int floor = REGULAR;
    private int level = REGULAR;

    /** The level the block should be drawn at right now. */
    public int level() {
        return level;
    }

    /** Sets the lowest level the fit may return to, raising the current level to it if needed. */
    public void setFloor(int level) {
        // A floor above the current level lifts the level at once; a lower floor leaves the level
        // as it is.
        floor = level;
        if (this.level < level) this.level = level;
    }

    /**
     * Measures the block against the space it has and adjusts the level by at most one step.
     *
     * @param block    the measured height of the block at the current level
     * @param viewport the available height; when it is not positive the level is left unchanged
     * @return the level to draw at
     */
    public int onLayout(int block, int viewport) {
        // A zero or negative height means the scroller is not laid out yet, and measuring against
        // it would wrongly step down.
        if (viewport <= 0) return level;

        // The height is recorded for the level that failed, so stepping back up waits for at least
        // that much space and does not oscillate.
        if (block > viewport && level < NO_ICON) {
            // Step down one level, and record what this level needs.
            neededHeight[level] = block;
            level++;
        } else if (level > floor && neededHeight[level - 1] > 0
                && viewport >= neededHeight[level - 1]) {
            // Step back up one level once the viewport has the height that level needed.
            level--;
        }
        return level;
    }
}
