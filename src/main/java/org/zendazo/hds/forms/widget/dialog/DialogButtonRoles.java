package org.zendazo.hds.forms.widget.dialog;

import java.util.EnumMap;
import java.util.Map;

/**
 * Declarative style for a dialog's buttons.
 *
 * Buttons default to a natural role by what they do: acknowledging buttons
 * (OK / YES) → {@link Role#PRIMARY}; backing-out buttons (NO / CANCEL) → {@link Role#TEXT}. A
 * dialog can override any button explicitly via {@link #set(Button, Role)}, and the OK / YES
 * default can be switched to {@link Role#DESTRUCTIVE} with {@link #setDestructive(boolean)} for
 * irreversible actions.
 */
public class DialogButtonRoles {

    public enum Role { PRIMARY, TEXT, DESTRUCTIVE }

    /** The four button positions a style can address. */
    public enum Button { OK, YES, NO, CANCEL }

    /**
     * EnumMap keeps one entry per button, so a repeated set() replaces the earlier role.
     */
    private final Map<Button, Role> explicit = new EnumMap<>(Button.class);
    private boolean destructive;

    public void set(Button button, Role role) {
        explicit.put(button, role);
    }

    /** Marks the OK / YES button as an irreversible action ({@link Role#DESTRUCTIVE}). */
    public void setDestructive(boolean destructive) {
        this.destructive = destructive;
    }

    public boolean isDestructive() {
        return destructive;
    }

    /** Resolves a button's final role: explicit override → natural default by position. */
    public Role roleOf(Button button) {
        Role explicitRole = explicit.get(button);
        // An explicit role always wins, so set() overrides setDestructive() for OK / YES; passing
        // a null role stores nothing usable and falls back to the default.
        if (explicitRole != null) return explicitRole;

        if (button == Button.OK || button == Button.YES) {
            // The destructive flag only affects OK / YES defaults, never NO / CANCEL.
            return destructive ? Role.DESTRUCTIVE : Role.PRIMARY;
        }
        return Role.TEXT; // NO / CANCEL back out → secondary
    }
}
