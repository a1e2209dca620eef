package org.zendazo.hds.explorer.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The latest build the server offers for this tablet's flavor, parsed from
 * {@code /api/app-update}.
 */
public final class AppUpdateInfo {

    /** Outcome of comparing the offered build with what is installed. */
    public enum Decision {
        /** Nothing newer than the installed build. */
        NONE,
        /** A newer build: the tablet may update, but syncing is not blocked. */
        OPTIONAL,
        /** Installed build is below the server minimum: must update before syncing. */
        REQUIRED
    }

    /** The offered (latest) build of this flavor. */
    public final int versionCode;
    /** Build label shown to the user. */
    public final String versionName;
    /** Lowest build the server still supports; below it means required. */
    public final int minVersionCode;
    /** URL to download this build's APK. */
    public final String url;
    /** Sha256 of the APK, used to verify the download. */
    public final String sha256;

    /**
     * Describe the latest build offered by the server.
     * @param versionCode Build number of the newest build offered.
     * @param versionName Human label of the newest build.
     * @param minVersionCode Minimum build this tablet must reach to sync.
     * @param url URL the new build's APK is downloaded from.
     * @param sha256 Checksum used to verify the downloaded APK.
     * */
    AppUpdateInfo(int versionCode,
                  String versionName,
                  int minVersionCode,
                  String url,
                  String sha256) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minVersionCode = minVersionCode;
        this.url = url;
        this.sha256 = sha256;
    }

    /**
     * Parse the entry for this flavor from the response body.
     * <p>Tolerant: returns null for a null body or flavor, malformed JSON,
     * a flavor absent from the body, or a missing version code, url or sha256.
     * @param json Raw response body.
     * @param flavor The app flavor to read the body for.
     * @return info
     */
    public static AppUpdateInfo parse(String json, String flavor) {
        if (json == null || flavor == null) return null;
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return null;
            JsonElement node = root.getAsJsonObject().get(flavor);
            if (node == null || !node.isJsonObject()) return null;
            JsonObject flavorObject = node.getAsJsonObject();

            // A non-numeric primitive such as "abc" or true makes getAsInt throw, which the catch
            // below turns into a null result.
            Integer versionCode = intOrNull(flavorObject, "versionCode");
            String url = stringOrNull(flavorObject, "url");
            String sha256 = stringOrNull(flavorObject, "sha256");
            // Version code, url and sha256 are required. An empty url or checksum counts as
            // missing.
            if (versionCode == null || url == null || url.isEmpty()
                    || sha256 == null || sha256.isEmpty()) {
                return null;
            }

            Integer minVersionCode = intOrNull(flavorObject, "minVersionCode");
            String versionName = stringOrNull(flavorObject, "versionName");
            // versionName falls back to the code as text, so 5 gives "5". A missing minimum
            // becomes 0, so no non-negative installed code is ever REQUIRED.
            return new AppUpdateInfo(
                        versionCode,
                        versionName != null ? versionName : String.valueOf(versionCode),
                    minVersionCode != null ? minVersionCode : 0,
                        url,
                    sha256.trim());
        } catch (RuntimeException ignored) {
            return null; // Malformed or unexpected shape: fail soft like being offline.
        }
    }

    /**
     * Compare with this tablet's installed version code:
     * <ul>
     *   <li>installed &lt; minVersionCode &rarr; {@link Decision#REQUIRED}.</li>
     *   <li>installed &lt; offered &rarr; {@link Decision#OPTIONAL}.</li>
     *   <li>otherwise &rarr; {@link Decision#NONE} (up to date).</li>
     * </ul>
     * @param appVersionCode The installed app version code.
     */
    public Decision decide(int appVersionCode) {
        // The minimum is checked first, so REQUIRED wins even if it exceeds the offered code.
        // Example with min 3 and offered 7: installed 2 gives REQUIRED, 5 gives OPTIONAL, 7 or 9
        // gives NONE.
        if (appVersionCode < minVersionCode) return Decision.REQUIRED;
        if (appVersionCode < versionCode) return Decision.OPTIONAL;
        return Decision.NONE;
    }

    /** Convenience for a possibly-null {@link #parse} result. */
    public static Decision decide(AppUpdateInfo info, int appVersionCode) {
        return info == null ? Decision.NONE : info.decide(appVersionCode);
    }

    private static Integer intOrNull(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return (e != null && !e.isJsonNull() && e.isJsonPrimitive())
                ? e.getAsInt() : null;
    }

    private static String stringOrNull(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // getAsString returns a number's text, so a numeric url or sha256 still passes as a
        // string.
        return (e != null && !e.isJsonNull() && e.isJsonPrimitive())
                ? e.getAsString() : null;
    }
}
