package org.zendazo.hds.explorer.widget;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The button-role system for dialogs. This class is pure Java with no Android
 * dependency, so the styling rule, the implicit cancel and the close-report
 * are unit-testable in isolation.
 *
 * <ul>
 *   <li>{@link Role#PRIMARY} for {@code OK} and {@code YES} by default, unless the
 *       dialog is marked {@link #setDestructive(boolean) destructive}.</li>
 *   <li>{@link Role#DESTRUCTIVE} for {@code OK}/{@code YES} when destructive.</li>
 *   <li>{@link Role#TEXT} for every other button.</li>
 * </ul>
 *
 * An explicit role set through {@link #set(Button, Role)} overrides these defaults.
 */
public class DialogButtonRoles {

    /** The buttons a builder can show. */
    public enum Button {
        /** The affirmative button on a single-button dialog. */
        OK,
        /** The affirmative button on a Yes/No prompt. */
        YES,
        /** An explicit negative button on a Yes/No prompt. */
        NO,
        /** The dismissal button. */
        CANCEL
    }

    /** The style a button is rendered with. */
    public enum Role {
        /** The default confirming action. */
        PRIMARY,
        /** A non-destructive secondary action or dismissal. */
        TEXT,
        /** A destructive confirmation. */
        DESTRUCTIVE
    }

    /**
     * What a dismissed dialog means, so a caller can tell a cancel from an
     * explicit no from anything else.
     */
    public enum CloseReport {
        /** A programmatic dismiss, or any other button: take no action. */
        NOTHING,
        /** Scrim tap or back press: the implicit cancel. */
        CANCEL,
        /** {@code NO} shown and chosen. */
        NO
    }

    /** Explicit roles set by the builder; any button not listed defaults by rule. */
    private final Map<Button, Role> explicit = new EnumMap<>(Button.class);

    /** Whether this dialog is destructive, which elevates OK/YES to DESTRUCTIVE. */
    private boolean destructive;

    /** Sets the explicit role of one button, overriding the default. */
    public void set(Button button, Role role) {
        explicit.put(button, role);
    }

    /** Marks the dialog destructive, elevating OK/YES to DESTRUCTIVE by default. */
    public void setDestructive(boolean destructive) {
        this.destructive = destructive;
    }

    /** Whether the dialog is destructive. */
    public boolean isDestructive() {
        return destructive;
    }

    /**
     * The buttons to show: the requested set, adjusted when {@code addCancel} is
     * true and {@code CANCEL} is not already requested. In that case a requested
     * {@code NO} is replaced by {@code CANCEL}; otherwise, if {@code OK} is
     * requested, {@code CANCEL} is added next to it. Any other request is
     * returned unchanged.
     */
    public static Set<Button> shownButtons(Set<Button> requested, boolean addCancel) {
        // EnumSet.copyOf throws on an empty collection that is not already an EnumSet, so the
        // empty case builds the set directly.
        Set<Button> shown = requested.isEmpty()
                ? EnumSet.noneOf(Button.class)
                : EnumSet.copyOf(requested);
        // An explicit CANCEL request skips both adjustments, so NO is never dropped when the
        // caller asked for CANCEL itself.
        if (addCancel && !shown.contains(Button.CANCEL)) {
            if (shown.contains(Button.NO)) {
                // NO is swapped out rather than kept alongside CANCEL, so a Yes/No prompt with
                // addCancel shows YES and CANCEL only.
                shown.remove(Button.NO);
                shown.add(Button.CANCEL);
            } else if (shown.contains(Button.OK)) {
                // A request of only YES, or only CANCEL-less NO-less buttons other than OK, falls
                // through unchanged; CANCEL is never added to an empty set.
                shown.add(Button.CANCEL);
            }
        }
        return shown;
    }

    /**
     * What a dismissed dialog means, given how it was closed. A scrim or
     * back-press dismissal outranks everything; otherwise {@code NO} is reported
     * only when {@code NO} is both shown and chosen, and anything else is
     * {@code NOTHING}.
     */
    public static CloseReport closeReport(boolean cancelledByDismiss, boolean noShown,
                                          boolean noChosen) {
        // Checked first so a back press or scrim tap reports CANCEL even if NO was also marked
        // chosen.
        if (cancelledByDismiss) {
            return CloseReport.CANCEL;
        }
        // Requiring noShown keeps a NO that was replaced by CANCEL from being reported as an
        // explicit no.
        if (noShown && noChosen) {
            return CloseReport.NO;
        }
        return CloseReport.NOTHING;
    }

    /**
     * The role a button renders with: the explicit override if set, else OK/YES
     * follow destructiveness and every other button is TEXT.
     */
    public Role roleOf(Button button) {
        // Any role stored through set, including TEXT on OK, wins over the destructive flag.
        Role explicit = this.explicit.get(button);
        if (explicit != null) {
            return explicit;
        }
        // Only OK and YES are elevated; NO and CANCEL stay TEXT on a destructive dialog unless set
        // explicitly.
        if (button == Button.OK || button == Button.YES) {
            return destructive ? Role.DESTRUCTIVE : Role.PRIMARY;
        }
        return Role.TEXT;
    }
}
