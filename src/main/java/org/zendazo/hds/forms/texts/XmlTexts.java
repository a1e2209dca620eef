package org.zendazo.hds.forms.texts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Texts that never reach a TextView: menu item titles and preference titles and summaries,
 * read from their resource xml.
 */
public final class XmlTexts {

    public static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private XmlTexts() {
    }

    /** Title and summary resource ids of a keyed preference element. */
    public static final class PreferenceTexts {
        public final int title;
        public final int summary;

        PreferenceTexts(int title, int summary) {
            this.title = title;
            this.summary = summary;
        }
    }

    /** The <item> elements of a menu resource: menu item id to title resource id. */
    public static Map<Integer, Integer> menuTitles(XmlPullParser xml) throws Exception {
        Map<Integer, Integer> result = new LinkedHashMap<>();

        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (!"item".equals(xml.getName())) continue;

            // resourceRef turns an "@id" style attribute value into an id; 0 means the attribute
            // is missing or holds no reference.
            int id = TextKeys.resourceRef(xml.getAttributeValue(ANDROID_NS, "id"));
            int title = TextKeys.resourceRef(xml.getAttributeValue(ANDROID_NS, "title"));

            // Items without an id or without a referenced title are skipped, because there is
            // nothing to look up or nothing to replace.
            if (id != 0 && title != 0) result.put(id, title);
        }

        return result;
    }

    /** Elements with a key plus a title and/or summary reference, by key. */
    public static Map<String, PreferenceTexts> preferenceTexts(XmlPullParser xml) throws Exception {
        Map<String, PreferenceTexts> result = new LinkedHashMap<>();

        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) continue;

            String key = xml.getAttributeValue(ANDROID_NS, "key");
            // Any element with a non-empty key counts, whatever its tag, so preference groups and
            // categories are included.
            if (key == null || key.isEmpty()) continue;

            int title = TextKeys.resourceRef(xml.getAttributeValue(ANDROID_NS, "title"));
            int summary = TextKeys.resourceRef(xml.getAttributeValue(ANDROID_NS, "summary"));

            // An element is kept when it has either reference; the missing one stays 0.
            if (title != 0 || summary != 0) result.put(key, new PreferenceTexts(title, summary));
        }

        return result;
    }

    /**
     * Applies server titles to an inflated menu. Does nothing unless the context's resources
     * are TextsResources.
     */
    public static void applyToMenu(Context context, Menu menu, int menuResId) {
        Resources resources = context.getResources();
        // Without TextsResources, serverText would not be reachable, and the inflated titles
        // already come from the base resources.
        if (!(resources instanceof TextsResources) || menu == null) return;

        TextsResources texts = (TextsResources) resources;
        XmlResourceParser xml = resources.getXml(menuResId);
        try {
            for (Map.Entry<Integer, Integer> entry : menuTitles(xml).entrySet()) {
                MenuItem item = menu.findItem(entry.getKey());
                // serverText returns null when no server text exists, so that item keeps its
                // inflated title.
                String title = texts.serverText(entry.getValue());
                if (item != null && title != null) item.setTitle(title);
            }
        } catch (Exception e) {
            // A parse failure is only logged; the menu then keeps its base titles.
            Log.e("texts", "menu titles not read: " + e.getMessage());
        } finally {
            // The parser is closed on every path, including after a parse error.
            xml.close();
        }
    }

    /**
     * The preference texts of a preferences resource. Empty unless the context's resources
     * are TextsResources.
     */
    public static Map<String, PreferenceTexts> preferenceTexts(Context context, int preferencesResId) {
        Resources resources = context.getResources();
        // A fresh map is returned each time instead of null, so callers can iterate it and add to
        // it.
        if (!(resources instanceof TextsResources)) return new LinkedHashMap<>();

        XmlResourceParser xml = resources.getXml(preferencesResId);
        try {
            return preferenceTexts(xml);
        } catch (Exception e) {
            Log.e("texts", "preference titles not read: " + e.getMessage());
            return new LinkedHashMap<>();
        } finally {
            xml.close();
        }
    }

    /**
     * The server text for a text id inside a TextsResources context, or null when no text
     * applies.
     */
    public static CharSequence serverText(Context context, int id) {
        Resources resources = context.getResources();
        // Null means the caller should keep the text it already has.
        if (id == 0 || !(resources instanceof TextsResources)) return null;
        return ((TextsResources) resources).serverText(id);
    }
}
