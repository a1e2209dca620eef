package org.zendazo.hds.forms.model;

/**
 * The questions between a {@code start_repeat} row and its {@code end_repeat}, asked once per
 * item. Its name is the repeat's name; in the saved XML the items sit in an element of that name,
 * each item in an element named {@link #getNodeName()}.
 *
 * <p>A repeat inside another repeat is listed with the form's other groups and points at the
 * enclosing one through {@link #getParentRepeat()}.
 */
public class ColumnRepeatGroup extends ColumnGroup {

    /**
     * The element of one item, distinct from the element named by the repeat that holds them all.
     */
    private final String nodeName;
    /**
     * Kept as text and read by the rules of getRepeatCount when used.
     */
    private final String repeatCount;
    private final ColumnRepeatGroup parentRepeat;

    public ColumnRepeatGroup(String name, String label, String nodeName, String repeatCount,
                             ColumnRepeatGroup parentRepeat) {
        super(name, label);
        this.nodeName = nodeName;
        this.repeatCount = repeatCount;
        this.parentRepeat = parentRepeat;
    }

    /** The element holding the items, which is the repeat's name. */
    public String getGroupName() {
        // Same as getName, so renaming the repeat renames its element in the saved XML.
        return getName();
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * How many items: a whole number, {@code $external} (as many as the preloaded rows), or an
     * expression giving a number; blank when the worker decides.
     */
    public String getRepeatCount() {
        return repeatCount;
    }

    /** The repeat this one is nested in; null at the top of the form. */
    public ColumnRepeatGroup getParentRepeat() {
        return parentRepeat;
    }
}
