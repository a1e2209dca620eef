/*
 * Plain JUnit tests of FormVersionChoice, run without Robolectric, on definitions built in memory
 * by version(). They cover the choice for new entries (active, needsNewerApp) and the fallback
 * when the chosen version cannot be read (usable with a readability predicate). They also cover
 * how a saved record reopens from its recorded version string (ofRecord).
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;

/** Which version of an add-on form opens: for new entries, and for a record saved with a version. */
public class FormVersionChoiceTest {

    /**
     * Builds version id with formVersion "v"+id and a file path from the id, so version(3, ...) is
     * "v3" at "/forms/v3.xlsx"; a null publishOrder or minBuild leaves that field unset.
     */
    private static AddOnFormDefinition version(long id, String status, Long publishOrder, Integer minBuild) {
        AddOnFormDefinition definition = new AddOnFormDefinition();
        definition.id = id;
        definition.formVersion = "v" + id;
        definition.status = status;
        definition.publishOrder = publishOrder;
        definition.minTabletBuild = minBuild;
        definition.filePath = "/forms/v" + id + ".xlsx";
        return definition;
    }

    @Test
    public void theLatestPublishedVersionThisBuildOpensIsActive() {
        AddOnFormDefinition v1 = version(1, "PUBLISHED", 2L, null);
        AddOnFormDefinition v2 = version(2, "published", null, null);
        AddOnFormDefinition v3 = version(3, "DRAFT", 9L, null);
        AddOnFormDefinition v4 = version(4, "PUBLISHED", 5L, 6);
        // The list includes a null entry and a lower-case "published" status; the assertions below
        // still pick v2 once it is flagged, so neither stops the choice.
        List<AddOnFormDefinition> versions = Arrays.asList(v1, null, v2, v3, v4);

        // a set publish order beats none; a version needing build 6 waits for it
        assertSame(v1, FormVersionChoice.active(versions, 5));
        // At build 6, v4 (order 5) now opens and beats v1 (order 2); v3 has the highest order, 9,
        // but is a draft and is never chosen.
        assertSame(v4, FormVersionChoice.active(versions, 6));
        // Build 5 still has v1 to open, so no newer app is needed; with v4 alone, which needs
        // build 6, it is.
        assertFalse(FormVersionChoice.needsNewerApp(versions, 5));
        assertTrue(FormVersionChoice.needsNewerApp(Arrays.asList(v4), 5));

        // once a version is flagged active, only flagged ones compete
        v2.active = true;
        // The flagged v2 wins at build 6 even though it has no publish order and v4 has 5.
        assertSame(v2, FormVersionChoice.active(versions, 6));
    }

    @Test
    public void orderFallsToTheDateThenTheId() {
        AddOnFormDefinition v1 = version(1, "PUBLISHED", null, null);
        AddOnFormDefinition v2 = version(2, "PUBLISHED", null, null);
        v1.effectiveFrom = new Date(2000);
        v2.effectiveFrom = new Date(1000);
        // With no publish order on either, v1 (date 2000 ms) wins over v2 (date 1000 ms).
        assertSame(v1, FormVersionChoice.active(Arrays.asList(v1, v2), 4));
        v2.effectiveFrom = null;
        // Once v2's date is cleared, v2 wins over v1, whose date is still set.
        assertSame(v2, FormVersionChoice.active(Arrays.asList(v1, v2), 4));
    }

    @Test
    public void anUnreadableActiveVersionFallsBackToAReadableOne() {
        AddOnFormDefinition v1 = version(1, "RETIRED", null, null);
        AddOnFormDefinition v2 = version(2, "PUBLISHED", 1L, null);
        AddOnFormDefinition v3 = version(3, "PUBLISHED", 2L, null);
        AddOnFormDefinition v4 = version(4, "PUBLISHED", 3L, 9);
        List<AddOnFormDefinition> versions = Arrays.asList(v1, v2, v3, v4);

        // v4 needs build 9 and v1 is retired, so v3, with the highest order among the rest, is
        // returned.
        assertSame(v3, FormVersionChoice.usable(versions, d -> true, 4));
        v3.filePath = "";
        // An empty file path rules v3 out, and the choice drops to v2.
        assertSame(v2, FormVersionChoice.usable(versions, d -> true, 4));
        // If only v1 and v4 pass the readability check and v4 needs build 9, the retired v1 is
        // returned.
        assertSame(v1, FormVersionChoice.usable(versions, d -> d == v1 || d == v4, 4));
        // With v1 as the whole list, the result is null, unlike the call above.
        assertNull(FormVersionChoice.usable(Arrays.asList(v1), d -> true, 4));
    }

    @Test
    public void aSavedRecordReopensWithItsOwnVersion() {
        AddOnFormDefinition v1 = version(1, "RETIRED", null, 99);
        AddOnFormDefinition v2 = version(2, "PUBLISHED", null, null);
        List<AddOnFormDefinition> versions = Arrays.asList(v1, v2);

        // "v1" matches v1's formVersion, so it is reopened as RECORDED, although it is retired and
        // needs build 99.
        FormVersionChoice.Resolution recorded = FormVersionChoice.ofRecord(versions, "v1");
        assertEquals(FormVersionChoice.Reopen.RECORDED, recorded.outcome);
        assertSame(v1, recorded.definition);
        // A version string that matches no definition gives MISSING.
        assertEquals(FormVersionChoice.Reopen.MISSING, FormVersionChoice.ofRecord(versions, "v7").outcome);
        // An empty version string falls back to the active choice, here the published v2.
        FormVersionChoice.Resolution unversioned = FormVersionChoice.ofRecord(versions, "");
        assertEquals(FormVersionChoice.Reopen.ACTIVE, unversioned.outcome);
        assertSame(v2, unversioned.definition);
    }
}
