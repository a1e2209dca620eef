package org.zendazo.hds.forms.texts;

import j$.util.DesugarCollections;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The server-delivered texts currently in force, keyed by text key, together with the
 * language they were loaded for.
 */
public final class ServerTexts {

    /** Performs the bulk load for one language. */
    public interface Loader {
        void load(String language);
    }

    /**
     * The language and the texts of one load, swapped as a single reference so no reader can
     * see texts of one load paired with the language of another.
     */
    private static final class Snapshot {
        final String language;
        final Map<String, String> texts;

        Snapshot(String language, Map<String, String> texts) {
            this.language = language;
            this.texts = texts;
        }
    }

    /** What the current resources were built against; {@code .texts} is never null. */
    private static volatile Snapshot current = new Snapshot("", Collections.<String, String>emptyMap());

    private static volatile Loader loader;

    /** Guards {@link #ensureFor} against starting another load while one is running. */
    private static boolean loading;

    /** The language of the last request and the snapshot in force once it finished (whether
     * the load succeeded or failed), so an unchanged request is not repeated. */
    private static String asked;
    private static Snapshot answered;

    private ServerTexts() {}

    /** Replaces the texts with those given (null clears). Null or blank keys and null values
     * are skipped. */
    public static void set(String language, Map<String, String> values) {
        Map<String, String> map = new HashMap<String, String>();
        if (values != null) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getKey() != null && !e.getKey().trim().isEmpty() && e.getValue() != null) {
                    map.put(e.getKey(), e.getValue());
                }
            }
        }
        // A fresh unmodifiable map is published in one volatile write; readers holding the old
        // snapshot keep a consistent pair.
        current = new Snapshot(language == null ? "" : language, DesugarCollections.unmodifiableMap(map));
    }

    /** Clears the texts and the language. */
    public static void clear() {
        set("", null);
    }

    /** The server text in force for {@code key}; null = not overridden. An EMPTY string IS an
     * override. */
    public static String text(String key) {
        return key == null ? null : current.texts.get(key);
    }

    /** Whether any delivered text is in force. */
    public static boolean isEmpty() {
        return current.texts.isEmpty();
    }

    /** The language the current texts are for ("" when empty). */
    public static String language() {
        return current.language;
    }

    /** Whether delivered texts are in force for {@code language}. */
    public static boolean appliesTo(String language) {
        // The snapshot is read once so the emptiness and language checks apply to the same load.
        Snapshot snapshot = current;
        return !snapshot.texts.isEmpty() && snapshot.language.equals(language);
    }

    public static void setLoader(Loader l) {
        loader = l;
    }

    /**
     * Loads the texts for {@code language} when a loader is installed and the current texts
     * are for another language.
     */
    public static void ensureFor(String language) {
        Loader current = loader;
        // This unsynchronized check skips the lock in the common case where the texts already
        // match the language.
        if (current == null || language == null || language.equals(ServerTexts.current.language)) {
            return;
        }
        synchronized (ServerTexts.class) {
            // Skip while a load runs, or when the same language was already requested and
            // nothing has replaced the texts since.
            if (loading || (language.equals(asked) && answered == ServerTexts.current)) return;
            loading = true;
            asked = language;
        }
        try {
            // The load runs outside the lock so readers and set are never blocked by it; loading
            // keeps a second call from starting one meanwhile.
            current.load(language);
        } finally {
            synchronized (ServerTexts.class) {
                // Recorded in finally so a failed load also stops an identical request from
                // retrying until the texts change.
                answered = ServerTexts.current;
                loading = false;
            }
        }
    }

    /** Every delivered text. */
    static Map<String, String> all() {
        return current.texts;
    }
}
