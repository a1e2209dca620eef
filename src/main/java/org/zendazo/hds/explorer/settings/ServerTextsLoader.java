package org.zendazo.hds.explorer.settings;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.forms.texts.ServerTexts;

/**
 * Loads the server-provided texts for a language into {@link ServerTexts}.
 *
 * <p>The stored value is a {@code {"key": "translation"}} object per language.</p>
 */
public final class ServerTextsLoader {

    private ServerTextsLoader() { }

    /** Loads the current language's server texts. */
    public static void load() {
        load(AppLanguage.current());
    }

    /** Loads {@code language}'s server texts; clears them when the database is not available. */
    public static void load(String language) {
        try {
            // The texts are cleared rather than left alone, so texts from a previous language
            // never stay on screen.
            if (!ObjectBoxDatabase.isOpen()) {
                ServerTexts.clear();
                return;
            }

            final io.objectbox.Box<ApplicationParam> params = ObjectBoxDatabase.get().boxFor(ApplicationParam.class);
            ServerTexts.set(language, textsOf(language,
                    name -> Queries.getApplicationParamValue(params, name)));

        } catch (RuntimeException unavailable) {
            // Any failure also leaves no texts instead of keeping the previous ones.
            ServerTexts.clear();
            Log.e("texts", "server texts not loaded: " + unavailable.getMessage());
        }
    }

    interface Params { String value(String name); }

    /** The application parameter name carrying {@code language}'s server-provided labels. */
    static String paramName(String language) {
        // For example, "am" is read from "hds.explorer.texts.am".
        return "hds.explorer.texts." + language;
    }

    /**
     * The server texts stored for {@code language}, or nothing.
     *
     * <p>English is never read from the server.</p>
     */
    static Map<String, String> textsOf(String language, Params params) {
        // Null, empty and "en" return an empty map without reading any parameter.
        if (language == null || language.isEmpty() || "en".equals(language)) return new HashMap<>();
        return parse(params.value(paramName(language)));
    }

    /** {@code {"key": "translation"}} to a map; non-string values and blank entries are dropped, malformed JSON gives an empty map. */
    static Map<String, String> parse(String json) {
        final Map<String, String> texts = new HashMap<>();
        if (json == null || json.trim().isEmpty()) return texts;
        try {
            final com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(json);
            if (!element.isJsonObject()) return texts;

            for (Map.Entry<String, com.google.gson.JsonElement> entry : element.getAsJsonObject().entrySet()) {
                final com.google.gson.JsonElement value = entry.getValue();
                // Numbers, booleans, arrays, nested objects and JSON null are skipped.
                if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) continue;

                final String text = value.getAsString();
                // Blankness is checked on the trimmed key, but the key is stored untrimmed.
                if (!text.trim().isEmpty() && !entry.getKey().trim().isEmpty()) {
                    texts.put(entry.getKey(), text);
                }
            }
        } catch (RuntimeException malformed) {
            // A failure part-way discards anything already collected, so the result is never
            // partial.
            texts.clear();
        }
        return texts;
    }
}
