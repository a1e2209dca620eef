/*
 * Builds XLSX workbooks in memory with Apache POI from grids of strings, so tests can shape a form
 * definition row by row, and gives the fixed household visit form that the parser, validator and
 * updater tests share. Each grid's first row is the sheet's header row; data cells are matched to
 * headers by position, so a shorter row leaves its trailing columns unset.
 */
package org.zendazo.hds.forms.model.parsers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds XLSX form definitions for the tests, so that no binary is kept in the repository.
 */
public final class SampleForms {

    /**
     * Settings, columns and options header rows; data rows fill cells by index, so their order
     * must follow these arrays.
     */
    public static final String[] SETTINGS_HEADERS = {"form_id", "form_name", "form_version", "repeat_name", "repeat_xml_node"};
    public static final String[] COLUMNS_HEADERS = {"type", "name", "label", "label::pt", "group", "options", "display_condition", "required", "repeat_count"};
    public static final String[] OPTIONS_HEADERS = {"name", "value", "label"};

    private SampleForms() {
    }

    /** A household visit: metadata, two pages, a GPS point and a repeat of members. */
    public static byte[] sample() throws IOException {
        // The gps row sets only type, name and label, so it has no group; rooms is required
        // through the eighth cell, the repeat count "2" sits in the ninth, and the end_repeat row
        // names the group it closes.
        return xlsx(new String[][]{SETTINGS_HEADERS, {"household_visit", "Household visit", "1", "members", "member"}},
                new String[][]{COLUMNS_HEADERS,
                        {"instance_id", "id", "Id", "", "meta"},
                        {"start_timestamp", "start", "Start", "", "meta"},
                        {"end_timestamp", "end", "End", "", "meta"},
                        {"device_id", "device_id", "Device", "", "meta"},
                        {"collected_by", "collected_by", "Collector", "", "meta"},
                        {"string", "headName", "Head name", "Nome do chefe", "house"},
                        {"integer", "rooms", "Rooms", "", "house", "", "", "true"},
                        {"select", "water", "Water source", "", "", "water_list", "${rooms} > 0"},
                        {"gps", "gps", "Location"},
                        {"start_repeat", "members", "Members", "", "", "", "", "", "2"},
                        {"string", "memberName", "Name"},
                        {"multi_select", "languages", "Languages", "", "", "lang_list"},
                        {"end_repeat", "members"}},
                new String[][]{OPTIONS_HEADERS,
                        {"water_list", "1", "Tap"}, {"water_list", "2", "Well"},
                        {"lang_list", "en", "English"}, {"lang_list", "pt", "Portuguese"}});
    }

    /** A workbook of the three sheets, each given as rows of cells; a null sheet is left out. */
    public static byte[] xlsx(String[][] settings, String[][] columns, String[][] options) throws IOException {
        // The bytes are taken before both resources close at the end of the try.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Sheets are made in settings, columns, options order.
            sheet(workbook, "settings", settings);
            sheet(workbook, "columns", columns);
            sheet(workbook, "options", options);
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static void sheet(XSSFWorkbook workbook, String name, String[][] rows) {
        // A null grid creates no sheet, which lets tests check a workbook missing one.
        if (rows == null) return;
        Sheet sheet = workbook.createSheet(name);
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                // Every cell is written as a string, so values such as "1" are text cells rather
                // than numbers.
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
    }
}
