/*
 * Checks AppUpdateInfo.parse, which picks one flavor's offer out of a JSON object keyed by flavor,
 * and decide, which compares the installed version code with that offer. It also checks Sha256
 * against a downloaded file. The offers tested parse only with a numeric versionCode, a non-empty
 * url and a sha256; a null offer decides NONE.
 */
package org.zendazo.hds.explorer.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The app update check: what the server offers, whether it must be taken, and the download's hash. */
public class AppUpdateInfoTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The lowercase hex that Sha256.hexOf is expected to return for the three ASCII bytes the
     * download test writes.
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    public void decidesFromTheOfferForThisFlavor() {
        // Only the field entry is read; the lab entry beside it plays no part.
        AppUpdateInfo info = AppUpdateInfo.parse("{\"field\":{\"versionCode\":7,\"minVersionCode\":3,"
                + "\"url\":\"http://h/app.apk\",\"sha256\":\" ABC \"},\"lab\":{}}", "field");

        // The offer has no version name, and versionName reads as the version code 7.
        assertEquals("7", info.versionName);
        // The hash is trimmed, but its letter case is kept.
        assertEquals("ABC", info.sha256);
        // 2 is below the minimum of 3, so the update is required. 5 is below 7 but not below 3, so
        // it is optional. At 7 there is none.
        assertEquals(AppUpdateInfo.Decision.REQUIRED, info.decide(2));
        assertEquals(AppUpdateInfo.Decision.OPTIONAL, info.decide(5));
        assertEquals(AppUpdateInfo.Decision.NONE, info.decide(7));
        assertEquals(AppUpdateInfo.Decision.NONE, AppUpdateInfo.decide(null, 1));
    }

    @Test
    public void aBrokenOrIncompleteOfferIsNoOffer() {
        String[] bodies = {"not json", "[]", "{\"lab\":{}}", "{\"field\":3}",
                "{\"field\":{\"versionCode\":\"abc\",\"url\":\"u\",\"sha256\":\"s\"}}",
                "{\"field\":{\"versionCode\":7,\"url\":\"\",\"sha256\":\"s\"}}",
                "{\"field\":{\"versionCode\":7,\"url\":\"u\"}}"};
        // Each body fails for its own reason: not JSON, not an object, no field entry, an entry
        // that is not an object, a non-numeric versionCode, an empty url, and a missing sha256.
        for (String body : bodies) assertNull(body, AppUpdateInfo.parse(body, "field"));
        // With no flavor there is no offer.
        assertNull(AppUpdateInfo.parse("{}", null));
    }

    @Test
    public void theDownloadMatchesOnlyItsOwnHash() throws IOException {
        File apk = tmp.newFile("app.apk");
        Files.write(apk.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        assertEquals(ABC_SHA256, Sha256.hexOf(apk));
        // Matching ignores surrounding whitespace and the letter case of the expected hash.
        assertTrue(Sha256.matches(apk, " " + ABC_SHA256.toUpperCase() + "\n"));
        assertFalse(Sha256.matches(apk, ABC_SHA256.replace('a', 'b')));
        // A directory and a missing file both fail to match rather than throwing.
        assertFalse(Sha256.matches(tmp.getRoot(), ABC_SHA256));
        assertFalse(Sha256.matches(new File(tmp.getRoot(), "missing.apk"), ABC_SHA256));
    }
}
