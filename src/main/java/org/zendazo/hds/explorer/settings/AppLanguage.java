package org.zendazo.hds.explorer.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The languages the user can choose between, and the one behind the choice.
 *
 * <p>The offered list comes from a comma-separated list of {@code tag:Name} pairs; when that
 * list is empty the built-in languages are offered instead.</p>
 *
 * <p>The choice itself is stored through AppCompat's application locales.</p>
 */
public final class AppLanguage {

    /**
     * Tags of the languages the app ships with.
     *
     * <ul>
     *   <li>{@code en} &mdash; English.</li>
     *   <li>{@code am} &mdash; Amharic.</li>
     * </ul>
     */
    public static final String[] TAGS = {"en", "am"};

    /** The name of each built-in language, written in the language itself. */
    public static final String[] NAMES = {"English", "\u12A0\u121B\u122D\u129B"};

    /**
     * A language as offered to the user: a {@link #tag} paired with the {@link #name} to show
     * for it.
     */
    public static final class Option {
        public final String tag;
        public final String name;
        Option(String tag, String name) { this.tag = tag; this.name = name; }
    }

    private AppLanguage() { }

    /** The built-in list, used when the parsed list is empty. */
    static List<Option> builtIn() {
        List<Option> out = new ArrayList<>();
        // TAGS and NAMES are paired by index, so they must stay the same length; a missing name
        // makes this loop throw.
        for (int i = 0; i < TAGS.length; i++) out.add(new Option(TAGS[i], NAMES[i]));
        return out;
    }

    /**
     * Parses a {@code tag:Name,tag:Name} list, e.g. {@code am:አማርኛ}.
     *
     * <ul>
     *   <li>accepts tags written in any case, with stray spaces;</li>
     *   <li>drops any entry without both a tag and a name, and any repeated tag.</li>
     * </ul>
     */
    public static List<Option> parse(String parameter) {
        List<Option> out = new ArrayList<>();
        if (parameter == null) return out;
        // Empty pieces from stray commas have no colon and are skipped below. For example, " AM :
        // Amharic ,am:Other" gives one option, tag "am" named "Amharic".
        for (String entry : parameter.split(",")) {
            // Only the first colon splits, so a name may itself contain colons.
            int colon = entry.indexOf(':');
            if (colon < 0) continue;

            String tag = entry.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT);
            String name = entry.substring(colon + 1).trim();
            // The first entry for a tag wins, and later repeats are ignored.
            if (tag.isEmpty() || name.isEmpty() || indexIn(out, tag) >= 0) continue;

            out.add(new Option(tag, name));
        }
        return out;
    }

    /**
     * What is actually offered: the parsed list, or the built-in one when the parsed list is
     * empty, so the picker is never empty.
     */
    public static List<Option> offered(String parameter) {
        List<Option> offered = parse(parameter);
        return offered.isEmpty() ? builtIn() : offered;
    }

    /**
     * What to call a language, given the list currently on offer.
     *
     * <ul>
     *   <li>a language in the list: the name the list gives it;</li>
     *   <li>a built-in language: its built-in name;</li>
     *   <li>anything else: the tag itself.</li>
     * </ul>
     */
    public static String nameOf(List<Option> offered, String tag) {
        // Tags are compared exactly, so the caller's tag must already be trimmed and lower-cased
        // to match a parsed tag.
        int found = indexIn(offered, tag);
        if (found >= 0) return offered.get(found).name;
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(tag)) return NAMES[i];
        }
        return tag;
    }

    /**
     * The language to switch to once the offered list has changed, or {@code null} to leave
     * the current choice alone.
     *
     * <p>Nothing changes when no language was chosen or the chosen one is still offered.
     * Otherwise the project's preferred language is used if it is offered, else English.</p>
     *
     * @param chosenTag
     *   the language the user picked, or {@code null} / blank when they have not picked one
     * @param offered
     *   the list now on offer
     * @param projectPreferred
     *   what the project wants, or {@code null}
     */
    public static String afterListChange(String chosenTag, List<Option> offered, String projectPreferred) {
        // chosenTag is compared as given, without trimming or lower-casing.
        if (chosenTag == null || chosenTag.isEmpty() || indexIn(offered, chosenTag) >= 0) return null;
        // projectPreferred is normalized the same way parse normalizes tags, so " AM " matches an
        // offered "am".
        if (projectPreferred != null && indexIn(offered, projectPreferred.trim().toLowerCase(java.util.Locale.ROOT)) >= 0) {
            return projectPreferred.trim().toLowerCase(java.util.Locale.ROOT);
        }
        // This fallback is returned without checking it against the offered list.
        return "en";
    }

    /** The language the user picked, or {@code null} if they have not picked one. */
    public static String chosen() {
        androidx.core.os.LocaleListCompat locales = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales();
        // Only the first application locale counts, and only its language part, so "am-ET" reads
        // as "am".
        return (!locales.isEmpty() && locales.get(0) != null) ? locales.get(0).getLanguage() : null;
    }

    private static int indexIn(List<Option> offered, String tag) {
        for (int i = 0; i < offered.size(); i++) {
            if (offered.get(i).tag.equals(tag)) return i;
        }
        return -1;
    }

    /** Applies {@code tag} as the app's language and reloads server texts for it. */
    public static void choose(String tag) {
        // Anything not two or three letters falls back to the first built-in tag. For example,
        // "pt-BR" becomes "en".
        String language = languageOf(tag);
        java.util.Locale.setDefault(new java.util.Locale(language));
        // The texts are loaded before the application locales are set, because setting those can
        // recreate activities that read the texts.
        ServerTextsLoader.load(language);
        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(
                androidx.core.os.LocaleListCompat.forLanguageTags(language));
    }

    /**
     * Points the JVM's default locale at the chosen language, when one was chosen and the
     * default differs from it. Only the language is set.
     */
    public static void syncDefault() {
        androidx.core.os.LocaleListCompat locales = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales();
        // With no choice made, the device's default locale is left as it is.
        if (locales.isEmpty() || locales.get(0) == null) return;

        String language = languageOf(locales.get(0).getLanguage());
        if (!language.equals(java.util.Locale.getDefault().getLanguage())) {
            java.util.Locale.setDefault(new java.util.Locale(language));
        }
    }

    /**
     * {@code raw} trimmed and lower-cased when it looks like a two- or three-letter language
     * code, otherwise the first built-in tag.
     */
    static String languageOf(String raw) {
        String language = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
        return language.matches("[a-z]{2,3}") ? language : TAGS[0];
    }

    /** The built-in tag equal to {@code chosen}, or the first built-in tag when there is none. */
    static String carried(String chosen) {
        // The match is exact, so "EN" is not matched and gives the first built-in tag.
        for (String built : TAGS) if (built.equals(chosen)) return built;
        return TAGS[0];
    }

    /**
     * The language currently chosen; when nothing was picked, the device's default language if
     * it is built in, otherwise the first built-in one.
     */
    public static String current() {
        String chosen = chosen();
        // A chosen language is kept even when it is not built in; only the unchosen path is
        // limited to built-in tags.
        if (chosen != null) return languageOf(chosen);
        return carried(java.util.Locale.getDefault().getLanguage());
    }

    /**
     * The built-in name for {@code tag}; a tag that is not built in gets the first built-in
     * name.
     */
    public static String nameOf(String tag) {
        // indexOf never returns an out-of-range index, since an unknown tag gives 0.
        return NAMES[indexOf(tag)];
    }

    /** Where {@code tag} sits among the built-in languages, or 0 when it is not one of them. */
    public static int indexOf(String tag) {
        for (int i = 0; i < TAGS.length; i++) if (TAGS[i].equals(tag)) return i;
        return 0;
    }
}
