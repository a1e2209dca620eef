package org.zendazo.hds.explorer.settings;

import android.content.Context;

import org.zendazo.hds.explorer.R;

/**
 * Makes sure the saved server address passes {@link ServerUrlRule} before going on.
 *
 * <p>A valid saved address is left untouched. Otherwise a new one is asked for, repeatedly,
 * until an acceptable one is given or the prompt is dismissed; dismissing it changes
 * nothing.</p>
 */
public final class ServerUrlPrompt {

    private ServerUrlPrompt() { }

    /**
     * Runs {@code onReady} once there is a server address the app is allowed to call.
     *
     * @param context
     *   used to show the prompt
     * @param onReady
     *   what to do then; not called if the user gave up
     */
    public static void ensure(final Context context, final Runnable onReady) {
        final String saved = TabletSetup.getServerUrl();
        // The check uses the build's cleartext setting taken from context.
        if (ServerUrlRule.check(context, saved) == ServerUrlRule.Verdict.OK) {
            onReady.run();
            return;
        }
        // The rejected address is passed along so the prompt can show it.
        ask(context, saved, onReady);
    }

    /** A prompt showing {@code saved}, repeated until the typed address can be used. */
    private static void ask(final Context context, final String saved, final Runnable onReady) {
        org.zendazo.hds.explorer.widget.DialogFactory
                .createTextInput(context,
                        context.getString(R.string.server_url_saved_not_https_title_lbl),
                        context.getString(R.string.server_url_saved_not_https_msg_lbl, saved == null ? "" : saved),
                        new org.zendazo.hds.explorer.widget.DialogFactory.OnInputTextListener() {
                    @Override
                    public void onTextTyped(String typed) {
                        String value = typed == null ? "" : typed.trim();
                        // The value is normalized before checking, so what passes the check is
                        // exactly what gets saved.
                        value = org.zendazo.hds.explorer.server.ServerAuthenticator.trimTrailingSlash(value);

                        final ServerUrlRule.Verdict verdict = ServerUrlRule.check(context, value);
                        if (verdict == ServerUrlRule.Verdict.OK) {
                            // Only an acceptable address is ever saved.
                            TabletSetup.setServerUrl(value);
                            onReady.run();
                            return;
                        }

                        /* Not acceptable: say why and ask again. */
                        org.zendazo.hds.explorer.widget.DialogFactory
                                .createMessageInfo(context,
                                        context.getString(R.string.server_url_saved_not_https_title_lbl),
                                        context.getString(ServerUrlRule.message(verdict, ServerUrlRule.isCleartextAllowed(context))),
                                        buttons -> ask(context, saved, onReady))
                                .show();
                    }

                    /* Dismissed: nothing is replaced, so the address is exactly what it was. */
                    @Override public void onCancel() { }
                    // Only text input is used, so typed numbers are ignored.
                    @Override public void onNumberTyped(Integer number) { }
                }).show();
    }
}
