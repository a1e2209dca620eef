package org.zendazo.hds.explorer.main;

import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The app's settings; they open without a sign-in.
 */
public class SettingsActivity extends TextsAppCompatActivity {
}
