package org.zendazo.hds.explorer.main;

import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * Where a field worker signs in; it opens without a sign-in.
 */
public class LoginActivity extends TextsAppCompatActivity {
}
