package org.zendazo.hds.explorer.main;

import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The launcher, the first screen of the app; it opens without a sign-in, and the sign-in gate sends a signed-out worker back to it.
 */
public class SplashScreenActivity extends TextsAppCompatActivity {
}
