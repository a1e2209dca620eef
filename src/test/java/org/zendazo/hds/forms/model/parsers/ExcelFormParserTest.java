/*
 * Parses the generated sample workbook into an HForm, answers its pages from name=value strings,
 * writes them as an XML instance with XmlDataWriter and reads that back with XmlDataReader to
 * check metadata, answers, GPS parts and repeat items. A second save onto the same file must keep
 * the instance id and the first collector. Other tests check page grouping, repeat settings,
 * Portuguese labels under a changed default locale, display conditions and options, and that a
 * select without options is refused with a message naming its row.
 */
package org.zendazo.hds.forms.model.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.ColumnGroupModel;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.ColumnRepeatGroup;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.RepeatObject;
import org.zendazo.hds.forms.model.XmlFormResult;
import org.zendazo.hds.forms.utilities.CollectedAnswers;
import org.zendazo.hds.forms.utilities.XmlDataWriter;

public class ExcelFormParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken when JUnit builds the test instance, which it does for each test, so it holds the
     * locale in force before a test changes it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    static HForm parse(byte[] xlsx) throws Exception {
        return new ExcelFormParser(new ByteArrayInputStream(xlsx)).getForm();
    }

    /** The pages of the open form, two items for each repeat, answered from name=value pairs. */
    static List<ColumnGroupModel> fill(HForm form, String... answers) {
        List<ColumnGroupModel> pages = new ArrayList<>();
        for (ColumnGroup group : form.getColumns()) {
            // A repeat group gets two item pages with indices 0 and 1; any other group gets one
            // page with a null index.
            int items = group instanceof ColumnRepeatGroup ? 2 : 1;
            for (int i = 0; i < items; i++) {
                pages.add(new ColumnGroupModel(group, null, group instanceof ColumnRepeatGroup ? i : null));
            }
        }
        for (String answer : answers) {
            // The limit of 2 keeps any '=' inside the value.
            String[] nameValue = answer.split("=", 2);
            // "memberName#1" addresses item 1; a name without '#' addresses item 0.
            String[] name = nameValue[0].split("#");
            int item = name.length > 1 ? Integer.parseInt(name[1]) : 0;
            for (ColumnGroupModel page : pages) {
                for (ColumnModel model : page.getColumnModels()) {
                    // Pages outside a repeat match by name alone; repeat pages only when their
                    // index equals the item. A name that matches nothing is ignored.
                    if (model.getName().equals(name[0]) && (page.getRepeatIndex() == null || page.getRepeatIndex() == item)) {
                        model.setValue(nameValue[1]);
                    }
                }
            }
        }
        return pages;
    }

    @Test
    public void sampleIsParsedFilledWrittenAndReadBack() throws Exception {
        HForm form = parse(SampleForms.sample());
        // The double space in the GPS answer leaves an empty altitude between longitude 32.6 and
        // accuracy 4.5, which the reads below expect as "", "4.5".
        CollectedDataMap values = CollectedAnswers.of(fill(form, "headName=Ana O'Neil", "rooms=3", "water=2",
                "gps=-25.9 32.6  4.5", "memberName#0=Ana", "languages#0=en,pt", "memberName#1=Rui"), false);

        // A null file name makes a new instance; "fw1", "dev1" and 42 come back as collected_by,
        // device_id and the root's onScreenSeconds attribute.
        XmlFormResult result = new XmlDataWriter(form, folder.getRoot().getPath())
                .write(values, null, "fw1", "dev1", 42);
        Map<String, Object> read = XmlDataReader.getXmlMappedData(result.getFilename(), form);

        // Metadata keys come first, then answers in form order; the GPS answer becomes four keys
        // and the whole repeat one key.
        assertEquals(Arrays.asList("id", "start", "end", "device_id", "collected_by", "headName", "rooms", "water",
                "gpsLat", "gpsLon", "gpsAlt", "gpsAcc", "members"), new ArrayList<>(read.keySet()));
        assertEquals(result.getFormUuid(), read.get("id"));
        // The writer also stores the generated id into the values map, so the second save below
        // reuses it.
        assertEquals(result.getFormUuid(), values.get("id").getValue());
        // The file name is the form id, "_" and the instance id, with an ".xml" ending, in the
        // given folder.
        assertEquals(new File(folder.getRoot(), "household_visit_" + result.getFormUuid() + ".xml").getAbsolutePath(),
                result.getFilename());
        assertFalse(read.get("end").toString().isEmpty());
        assertEquals("dev1", read.get("device_id"));
        assertEquals("fw1", read.get("collected_by"));
        assertEquals("Ana O'Neil", read.get("headName"));
        assertEquals("2", read.get("water"));
        assertEquals("-25.9", read.get("gpsLat"));
        assertEquals("", read.get("gpsAlt"));
        assertEquals("4.5", read.get("gpsAcc"));
        RepeatObject members = (RepeatObject) read.get("members");
        assertEquals(2, members.count());
        assertEquals("en,pt", members.get(0, "languages"));
        assertEquals("Rui", members.get(1, "memberName"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(result.getFilename()).toPath()), "UTF-8")
                .contains("<household_visit onScreenSeconds=\"42\"><id>"));

        // Saving the edit again keeps the instance's id and file.
        values.get("rooms").setValue("4");
        // Writing onto the existing file keeps its id, and collected_by stays "fw1" though "fw2"
        // is passed.
        XmlFormResult again = new XmlDataWriter(form, folder.getRoot().getPath())
                .write(values, result.getFilename(), "fw2", "dev2", 50);
        assertEquals(result.getFormUuid(), again.getFormUuid());
        read = XmlDataReader.getXmlMappedData(again.getFilename(), form);
        assertEquals("4", read.get("rooms"));
        assertEquals("fw1", read.get("collected_by"));
    }

    @Test
    public void pagesRepeatsOptionsAndTranslations() throws Exception {
        // With Portuguese as default, labels come from label::pt where that cell is filled and
        // from label otherwise, as "rooms" shows.
        Locale.setDefault(new Locale("pt"));
        HForm form = parse(SampleForms.sample());

        assertEquals("household_visit", form.getFormId());
        assertEquals("Household visit", form.getFormName());
        List<String> pages = new ArrayList<>();
        for (ColumnGroup group : form.getColumns()) pages.add(group.getName() + ":" + group.getColumns().size());
        // meta and house keep their five and two columns; water and gps have no group, so each
        // becomes its own unnamed page; the members repeat holds two columns, its start and end
        // rows not counted.
        assertEquals(Arrays.asList("meta:5", "house:2", "null:1", "null:1", "members:2"), pages);
        ColumnRepeatGroup members = (ColumnRepeatGroup) form.getColumns().get(4);
        assertEquals("member", members.getNodeName());
        // The repeat count stays the text of its cell.
        assertEquals("2", members.getRepeatCount());
        assertTrue(form.isRepeatColumnName("members"));
        assertFalse(form.isRepeatColumnName("memberName"));

        assertEquals("Nome do chefe", form.getColumn("headName").getLabel());
        assertEquals("Rooms", form.getColumn("rooms").getLabel());
        assertEquals("${rooms} > 0", form.getColumn("water").getDisplayCondition());
        // Options are keyed by value in sheet order.
        assertEquals(Arrays.asList("1", "2"), new ArrayList<>(form.getColumn("water").getTypeOptions().keySet()));
        assertEquals("Portuguese", form.getColumn("languages").getTypeOptions().get("pt").label);
        assertEquals(null, form.getColumn("absent"));
    }

    @Test
    public void brokenDefinitionIsRefusedBeforeUse() throws Exception {
        try {
            // The select names no options list and the options sheet has only its header row.
            parse(SampleForms.xlsx(new String[][]{SampleForms.SETTINGS_HEADERS, {"visit", "Visit"}},
                    new String[][]{SampleForms.COLUMNS_HEADERS, {"select", "water", "Water"}},
                    new String[][]{SampleForms.OPTIONS_HEADERS}));
            fail("a select without options was read");
        } catch (IllegalArgumentException expected) {
            // The message counts sheet rows from 1 with the header as row 1, so the first data row
            // is row 2, where the validator reports row 1.
            assertTrue(expected.getMessage(), expected.getMessage().contains("ERR_014 columns row 2"));
        }
    }
}
