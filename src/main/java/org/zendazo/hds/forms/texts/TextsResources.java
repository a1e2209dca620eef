/*
 * Resolves text ids through server texts keyed by resource entry name, and passes every other
 * lookup to the wrapped base Resources. forScreen and of decide whether a base gets wrapped at
 * all. wrap keeps one cached wrapper per base and, when it hands out an existing one, first
 * carries over any change in the base configuration. Text getters turn an id into its entry name
 * through a shared static cache and ask ServerTexts for that name; quantity lookups first combine
 * the name with a plural category through TextKeys. A null answer sends the call to the matching
 * base method, and server strings are formatted with the first locale of the base configuration.
 */
package org.zendazo.hds.forms.texts;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.icu.text.PluralRules;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.os.ConfigurationCompat;

import j$.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Resources that serve server texts: a text id resolves to the server's text for its entry
 * name when there is one, and falls back to the base resources otherwise.
 *
 * Everything else — colors, dimens, drawables, xml — goes to the base resources. The wrapper
 * follows the base configuration when it is handed out again.
 */
public class TextsResources extends Resources {

    /** One wrapper per base resources. */
    private static final Map<Resources, WeakReference<TextsResources>> WRAPPERS = new WeakHashMap<>();

    /** Entry names by resource id; empty when the id has none. */
    private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();

    /**
     * Target of every fallback and of every overridden non-text getter.
     */
    private final Resources base;
    /**
     * Snapshot of the base configuration at the last sync. It is a separate copy, so a change made
     * to the base's own object in place still shows up as a difference in followBase.
     */
    private final Configuration followed;

    private TextsResources(Resources base) {
        // The superclass is built from the base's assets, metrics and configuration, so inherited
        // methods that are not overridden here see the same state.
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.base = base;
        this.followed = new Configuration(base.getConfiguration());
    }

    /**
     * Resources for a screen: the wrapper when the screen language has server texts,
     * the base resources otherwise.
     */
    public static Resources forScreen(Resources base) {
        // Null passes through, and an instance that is already a wrapper is returned as it is, so
        // wrappers never nest.
        if (base == null || base instanceof TextsResources) return base;

        String language = languageOf(base.getConfiguration());
        ServerTexts.ensureFor(language);

        // When server texts do not apply to the screen language, the plain base is returned and
        // every lookup skips the wrapper.
        return ServerTexts.appliesTo(language) ? wrap(base) : base;
    }

    /**
     * The wrapper only when the server actually has texts, the base resources otherwise.
     */
    public static Resources of(Resources base) {
        // Unlike forScreen, no language is checked here: the wrapper is handed out whenever
        // ServerTexts is not empty.
        if (base == null || base instanceof TextsResources || ServerTexts.isEmpty()) return base;
        return wrap(base);
    }

    public static TextsResources wrap(Resources base) {
        // The lock guards the WeakHashMap, which is not thread-safe, and keeps two threads from
        // building two wrappers for the same base.
        synchronized (WRAPPERS) {
            // The value must be weak because the wrapper holds base strongly, and a strong value
            // would keep its own key from ever being dropped. A null from ref.get() means the
            // wrapper was collected, and a fresh one is made.
            WeakReference<TextsResources> ref = WRAPPERS.get(base);
            TextsResources found = ref == null ? null : ref.get();

            if (found == null) {
                found = new TextsResources(base);
                WRAPPERS.put(base, new WeakReference<>(found));
            } else {
                // A reused wrapper may have been built under an older configuration, so it is
                // synced before it is returned.
                found.followBase();
            }

            return found;
        }
    }

    /**
     * Compares against the snapshot rather than the inherited configuration. On a change, the
     * snapshot is updated first and the superclass state is then refreshed with the base's current
     * configuration and metrics; when nothing changed, only the equals call runs.
     */
    private void followBase() {
        Configuration current = base.getConfiguration();
        if (!current.equals(followed)) {
            followed.setTo(current);
            super.updateConfiguration(current, base.getDisplayMetrics());
        }
    }

    /** The wrapped resources. */
    public Resources getBase() {
        return base;
    }

    public static String languageOf(Configuration configuration) {
        // Only the first locale of the list counts, so a list of French then English yields "fr".
        Locale first = ConfigurationCompat.getLocales(configuration).get(0);
        return first == null ? "" : first.getLanguage();
    }

    /**
     * The same first locale, falling back to the JVM default when the list is empty; it feeds the
     * plural rules and String.format.
     */
    private Locale locale() {
        Locale first = ConfigurationCompat.getLocales(base.getConfiguration()).get(0);
        return first != null ? first : Locale.getDefault();
    }

    private String nameOf(int id) {
        // Id 0 never names a resource, so it maps to null without any lookup.
        if (id == 0) return null;

        // NAMES is static and shared by all wrappers; the concurrent map allows lookups from any
        // thread without the WRAPPERS lock.
        String name = NAMES.get(id);
        if (name == null) {
            try {
                name = base.getResourceEntryName(id);
            } catch (Resources.NotFoundException e) {
                // ConcurrentHashMap rejects null values, so an unknown id is cached as an empty
                // name. The failing lookup is therefore not repeated, and the empty name is turned
                // back into null below.
                name = "";
            }
            NAMES.put(id, name);
        }

        return name.isEmpty() ? null : name;
    }

    public String serverText(int id) {
        // A null from nameOf is passed straight on, so ServerTexts.text decides what a nameless id
        // yields.
        return ServerTexts.text(nameOf(id));
    }

    /** The locale's plural category, with TextKeys.simpleQuantity as the fallback. */
    private String quantityOf(int quantity) {
        // android.icu.text.PluralRules exists only from API 24; older devices use
        // TextKeys.simpleQuantity. In an English locale, select gives "one" for 1 and "other" for
        // 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return PluralRules.forLocale(locale()).select(quantity);
            } catch (RuntimeException e) {
                return TextKeys.simpleQuantity(quantity);
            }
        }
        return TextKeys.simpleQuantity(quantity);
    }

    private String serverQuantityText(int id, int quantity) {
        // TextKeys.pluralText combines the entry name with the category and queries
        // ServerTexts.text; a null result makes the caller fall back to base.
        return TextKeys.pluralText(ServerTexts::text, nameOf(id), quantityOf(quantity));
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        // Server texts are plain Strings, so any styling spans come only from the base fallback,
        // which also throws NotFoundException for unknown ids.
        String server = serverText(id);
        return server != null ? server : base.getText(id);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        String server = serverText(id);
        // def is honoured only on the base path; a server text always wins.
        return server != null ? server : base.getText(id, def);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        String server = serverText(id);
        return server != null ? server : base.getString(id);
    }

    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        String server = serverText(id);
        // Server strings are formatted with locale(), so "%1$d files" with 3 gives "3 files". A
        // server string whose placeholders do not match the arguments makes String.format throw.
        return server != null ? String.format(locale(), server, formatArgs) : base.getString(id, formatArgs);
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        String server = serverQuantityText(id, quantity);
        return server != null ? server : base.getQuantityText(id, quantity);
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        String server = serverQuantityText(id, quantity);
        return server != null ? server : base.getQuantityString(id, quantity);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        String server = serverQuantityText(id, quantity);
        // The quantity picks the plural form separately from formatArgs, so a text that shows the
        // count needs it passed in both places.
        return server != null ? String.format(locale(), server, formatArgs) : base.getQuantityString(id, quantity, formatArgs);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        // The base array is read first even when server texts replace it, so an unknown id throws
        // NotFoundException before any server lookup, and arrayTexts gets the base array as its
        // fallback.
        CharSequence[] fallback = base.getTextArray(id);
        CharSequence[] server = TextKeys.arrayTexts(ServerTexts::text, nameOf(id), fallback);
        return server != null ? server : fallback;
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        String[] fallback = base.getStringArray(id);
        CharSequence[] server = TextKeys.arrayTexts(ServerTexts::text, nameOf(id), fallback);
        if (server == null) return fallback;

        // Elements come back as CharSequence; each is converted to a String, and null elements
        // stay null.
        String[] result = new String[server.length];
        for (int i = 0; i < server.length; i++) {
            result[i] = server[i] == null ? null : server[i].toString();
        }
        return result;
    }

    // --- everything else goes to the base resources ---

    @Override
    public Configuration getConfiguration() {
        // Configuration and metrics come from base rather than the superclass, so callers see
        // changes to base even before followBase has run.
        return base.getConfiguration();
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        return base.getDisplayMetrics();
    }

    @Override
    public int[] getIntArray(int id) throws NotFoundException {
        return base.getIntArray(id);
    }

    @Override
    public TypedArray obtainTypedArray(int id) throws NotFoundException {
        return base.obtainTypedArray(id);
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        return base.getDimension(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        return base.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        return base.getDimensionPixelSize(id);
    }

    @Override
    public float getFraction(int id, int base, int pbase) {
        // The parameter named base shadows the field, hence this.base.
        return this.base.getFraction(id, base, pbase);
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        // Drawables, colors, xml and the other non-text lookups pass straight to base, so they
        // resolve exactly as they would without the wrapper.
        return base.getDrawable(id);
    }

    @Override
    public Drawable getDrawable(int id, Resources.Theme theme) throws NotFoundException {
        return base.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) throws NotFoundException {
        return base.getDrawableForDensity(id, density);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Resources.Theme theme) {
        return base.getDrawableForDensity(id, density, theme);
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        return base.getColor(id);
    }

    @Override
    public int getColor(int id, Resources.Theme theme) throws NotFoundException {
        return base.getColor(id, theme);
    }

    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        return base.getColorStateList(id);
    }

    @Override
    public ColorStateList getColorStateList(int id, Resources.Theme theme) throws NotFoundException {
        return base.getColorStateList(id, theme);
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        return base.getBoolean(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        return base.getInteger(id);
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        return base.getLayout(id);
    }

    @Override
    public XmlResourceParser getAnimation(int id) throws NotFoundException {
        return base.getAnimation(id);
    }

    @Override
    public XmlResourceParser getXml(int id) throws NotFoundException {
        return base.getXml(id);
    }

    @Override
    public InputStream openRawResource(int id) throws NotFoundException {
        return base.openRawResource(id);
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        return base.openRawResource(id, value);
    }

    @Override
    public AssetFileDescriptor openRawResourceFd(int id) throws NotFoundException {
        return base.openRawResourceFd(id);
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        base.getValue(id, outValue, resolveRefs);
    }

    @Override
    public void getValueForDensity(int id, int density, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        base.getValueForDensity(id, density, outValue, resolveRefs);
    }

    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        base.getValue(name, outValue, resolveRefs);
    }

    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        return base.obtainAttributes(set, attrs);
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return base.getIdentifier(name, defType, defPackage);
    }

    @Override
    public String getResourceName(int resid) throws NotFoundException {
        return base.getResourceName(resid);
    }

    @Override
    public String getResourcePackageName(int resid) throws NotFoundException {
        return base.getResourcePackageName(resid);
    }

    @Override
    public String getResourceTypeName(int resid) throws NotFoundException {
        return base.getResourceTypeName(resid);
    }

    @Override
    public String getResourceEntryName(int resid) throws NotFoundException {
        // Entry names come from base, the same source that nameOf caches.
        return base.getResourceEntryName(resid);
    }

    @Override
    public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle) throws XmlPullParserException, IOException {
        base.parseBundleExtras(parser, outBundle);
    }

    @Override
    public void parseBundleExtra(String tagName, AttributeSet attrs, Bundle outBundle) throws XmlPullParserException {
        // Any Resources method not overridden here runs on the superclass state set up in the
        // constructor and refreshed by followBase.
        base.parseBundleExtra(tagName, attrs, outBundle);
    }
}
