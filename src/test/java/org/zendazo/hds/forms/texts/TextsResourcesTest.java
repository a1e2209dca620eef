/*
 * Runs under Robolectric to check that TextsResources wraps Resources so strings and plurals come
 * from ServerTexts when texts for the screen language are loaded, and from the base resources
 * otherwise. TextKeys helpers that overlay array entries and read "@" references are checked too.
 * ServerTexts keeps its loader and texts in static state, so both are cleared before and after
 * each test to keep tests apart.
 */
package org.zendazo.hds.forms.texts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zendazo.hds.forms.R;

/** Server-delivered texts replacing the app's own, for the screen language only. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextsResourcesTest {

    /**
     * The test application's own resources, which server texts overlay.
     */
    private final Resources base = RuntimeEnvironment.getApplication().getResources();

    @Before
    @After
    public void clearTexts() {
        ServerTexts.setLoader(null);
        ServerTexts.clear();
    }

    @Test
    public void aScreenInTheLoadedLanguageShowsTheServerTexts() {
        Map<String, String> texts = new HashMap<>();
        // The server text keeps format specifiers, which getString fills from its arguments.
        texts.put("app_name", "Explorador %1$d");
        // A plural's server text is keyed by its name, "#" and the quantity form.
        texts.put("mtrl_badge_content_description#other", "%d novas");
        texts.put(" ", "dropped");
        // The loader gets the language forScreen asks for and stores these texts under it.
        ServerTexts.setLoader(language -> ServerTexts.set(language, texts));

        // The screen language here is "en", so the loader runs for it and the base is wrapped.
        Resources screen = TextsResources.forScreen(base);

        assertTrue(screen instanceof TextsResources);
        // An already wrapped object is returned as it is, so wrappers are not stacked.
        assertSame(screen, TextsResources.forScreen(screen));
        assertEquals("en", ServerTexts.language());
        assertEquals("Explorador 3", screen.getString(R.string.app_name, 3));
        // English says "one" for 1: no server text for it, so the "other" one serves
        assertEquals("1 novas", screen.getQuantityString(R.plurals.mtrl_badge_content_description, 1, 1));
        // An entry without server text falls back to the base resources.
        assertEquals(base.getString(R.string.abc_action_mode_done), screen.getString(R.string.abc_action_mode_done));
    }

    @Test
    public void textsOfAnotherLanguageLeaveTheBaseResources() {
        // Texts exist only for "pt" while the screen language is "en".
        ServerTexts.set("pt", java.util.Collections.singletonMap("app_name", "Explorador"));

        // With nothing loaded for the screen language, forScreen returns the base unwrapped.
        assertSame(base, TextsResources.forScreen(base));
        // a wrapper made regardless still only answers by entry name
        TextsResources wrapped = TextsResources.wrap(base);
        assertEquals("Explorador", wrapped.getString(R.string.app_name));
        // Id 0 names no resource entry, so no server text is found.
        assertNull(wrapped.serverText(0));
    }

    @Test
    public void arrayTextsOverlayOnlyTheDeliveredChildren() {
        Map<String, String> texts = new HashMap<>();
        // Overlays only the entry at index 1 of the "sexes" array.
        texts.put(TextKeys.arrayKey("sexes", 1), "Mulher");
        CharSequence[] design = {"Man", "Woman"};

        // Returns a copy with delivered entries replaced and others from the design, leaving the
        // design array unchanged.
        assertArrayEquals(new CharSequence[]{"Man", "Mulher"}, TextKeys.arrayTexts(texts::get, "sexes", design));
        assertArrayEquals(new CharSequence[]{"Man", "Woman"}, design);
        // With no entry delivered for the array the result is null, not a copy.
        assertNull(TextKeys.arrayTexts(texts::get, "colours", design));
        // "@" followed by digits is read as a resource id; any other form gives 0.
        assertEquals(2131755009, TextKeys.resourceRef("@2131755009"));
        assertEquals(0, TextKeys.resourceRef("@+id/x"));
    }
}
