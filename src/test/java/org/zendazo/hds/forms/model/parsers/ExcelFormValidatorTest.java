/*
 * Runs ExcelFormValidator on generated workbooks and flattens each reported error to "SEVERITY
 * CODE sheet:row", so one list comparison checks both what failed and where. The sample form must
 * give no errors, and each broken workbook must give exactly the listed errors in the listed
 * order.
 */
package org.zendazo.hds.forms.model.parsers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zendazo.hds.forms.model.FormValidationError;
import org.zendazo.hds.forms.model.FormValidationResult;

public class ExcelFormValidatorTest {

    private static List<String> codes(byte[] xlsx) {
        List<String> codes = new ArrayList<>();
        FormValidationResult result = new ExcelFormValidator(xlsx).validate();
        for (FormValidationError error : result.getErrors()) {
            // The row is the zero-based sheet row with the header at 0, so the first data row is
            // 1.
            codes.add(error.getSeverity() + " " + error.getErrorCode() + " " + error.getSheetName() + ":" + error.getRow());
        }
        return codes;
    }

    @Test
    public void brokenDefinitionsAreReportedWhereTheyBreak() throws Exception {
        assertEquals(Arrays.asList(), codes(SampleForms.sample()));

        // Holds a form id and a column name that start with a digit, a select without an options
        // list, an options row with no value, a condition on an unknown column and a repeat that
        // is never ended.
        byte[] broken = SampleForms.xlsx(new String[][]{SampleForms.SETTINGS_HEADERS, {"1household", "Household"}},
                new String[][]{SampleForms.COLUMNS_HEADERS,
                        {"select", "water", "Water"},
                        {"integer", "2rooms", "Rooms", "", "", "", "${absent} > 1"},
                        {"start_repeat", "members", "Members"}},
                new String[][]{SampleForms.OPTIONS_HEADERS, {"water_list", "", "Tap"}});
        // ERR_013 appears for both names that start with a digit, once in settings and once in
        // columns; row 2 carries two more errors, and the unclosed repeat is reported on its own
        // row 3.
        assertEquals(Arrays.asList("ERROR ERR_013 settings:1", "ERROR ERR_022 options:1",
                "ERROR ERR_014 columns:1", "ERROR ERR_013 columns:2", "ERROR ERR_041 columns:2",
                "ERROR ERR_040 columns:2", "ERROR ERR_053 columns:3"), codes(broken));

        // An empty form id gives only ERR_031, even though the columns and options sheets hold
        // nothing but headers.
        assertEquals(Arrays.asList("ERROR ERR_031 settings:1"), codes(SampleForms.xlsx(
                new String[][]{SampleForms.SETTINGS_HEADERS, {"", "Household"}},
                new String[][]{SampleForms.COLUMNS_HEADERS}, new String[][]{SampleForms.OPTIONS_HEADERS})));

        // A missing options sheet is FATAL and is tied to no sheet or row, so they come back as
        // null and 0.
        assertEquals(Arrays.asList("FATAL ERR_001 null:0"), codes(SampleForms.xlsx(
                new String[][]{SampleForms.SETTINGS_HEADERS}, new String[][]{SampleForms.COLUMNS_HEADERS}, null)));
    }
}
