/*
 * Writes an instance with no answers, then has XmlDataUpdater replace one named answer in place
 * and checks that the id, the empty repeat and the onScreenSeconds attribute survive. updateValues
 * returns false instead of throwing for a file of another root element and for a missing file.
 */
package org.zendazo.hds.forms.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.parsers.ExcelFormParser;
import org.zendazo.hds.forms.model.parsers.SampleForms;
import org.zendazo.hds.forms.model.parsers.XmlDataReader;

public class XmlDataUpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void namedAnswersAreRewrittenAndTheRestKept() throws Exception {
        HForm form = new ExcelFormParser(new ByteArrayInputStream(SampleForms.sample())).getForm();
        // An empty map still gets an id from the writer, which the later check reads back from it.
        CollectedDataMap values = new CollectedDataMap();
        String file = new XmlDataWriter(form, folder.getRoot().getPath()).write(values, null, "fw1", "dev1", 5).getFilename();

        assertTrue(new XmlDataUpdater(form, file).updateValues(Collections.singletonMap("collected_by", "fw2")));

        Map<String, Object> read = XmlDataReader.getXmlMappedData(file, form);
        assertEquals("fw2", read.get("collected_by"));
        assertEquals(values.get("id").getValue(), read.get("id"));
        // A repeat with no items reads back as an empty string.
        assertEquals("", read.get("members"));
        assertTrue(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8").contains("onScreenSeconds=\"5\""));

        File other = folder.newFile("other.xml");
        // The root element is not the form's household_visit, so the update is refused.
        Files.write(other.toPath(), "<visit><collected_by/></visit>".getBytes("UTF-8"));
        assertFalse(new XmlDataUpdater(form, other.getPath()).updateValues(Collections.singletonMap("collected_by", "x")));
        assertFalse(new XmlDataUpdater(form, folder.getRoot() + "/missing.xml").updateValues(Collections.singletonMap("a", "b")));
    }
}
