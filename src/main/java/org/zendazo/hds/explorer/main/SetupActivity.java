package org.zendazo.hds.explorer.main;

import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * Sets the tablet up against the server; it opens without a sign-in.
 */
public class SetupActivity extends TextsAppCompatActivity {
}
