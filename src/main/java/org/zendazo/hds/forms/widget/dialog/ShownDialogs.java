/*
 * Static hook that forwards each shown dialog to the single registered Listener, and does nothing
 * when no listener is set or the dialog is null.
 */
package org.zendazo.hds.forms.widget.dialog;

import android.app.Dialog;

public final class ShownDialogs {
    private static Listener listener;

    public interface Listener {
        void shown(Dialog dialog);
    }


    private ShownDialogs() {
    }

    public static void setListener(Listener listener) {
        ShownDialogs.listener = listener;
    }

    public static void shown(Dialog dialog) {
        Listener listener = ShownDialogs.listener;
        if (listener != null && dialog != null) {
            listener.shown(dialog);
        }
    }
}
