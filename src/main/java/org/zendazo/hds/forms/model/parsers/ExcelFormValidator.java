/*
 * Checks an Excel workbook that defines a form, built from a file, a byte array or an input
 * stream, and gathers every problem found into one FormValidationResult. validate opens the
 * workbook and first confirms that the columns, options and settings sheets all exist, stopping
 * there if any is missing. It then indexes column names with their types, start-repeat names and
 * option list names into instance sets. Only after that does it check the settings, options and
 * columns sheets row by row. Expressions are tested by swapping references for mock values and
 * evaluating them with JEXL; any exception escaping validate becomes one FATAL error.
 */
package org.zendazo.hds.forms.model.parsers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mz.betainteractive.utilities.DateUtil;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlSandbox;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.zendazo.hds.forms.model.FormValidationError;
import org.zendazo.hds.forms.model.FormValidationResult;
import org.zendazo.hds.forms.model.enums.ColumnDisplayStyle;
import org.zendazo.hds.forms.model.enums.ColumnName;
import org.zendazo.hds.forms.model.enums.ColumnType;

/**
 * The indexes and the result fill up during validate and are never cleared, so a second validate
 * call on the same instance adds to the earlier names and errors.
 */
public class ExcelFormValidator {

    /**
     * A label reference such as ${name:code} ends with this suffix; it is stripped before the name
     * is looked up, so both forms must name an existing column.
     */
    private static final String CODE_SUFFIX = ":code";

    /**
     * Each public constructor sets exactly one of these three sources and leaves the other two
     * null; createInputStream picks whichever one is set.
     */
    private File excelFile;
    private InputStream inputStreamFile;
    private byte[] bytesFile;
    /**
     * Every check appends to this one result, and validate returns it whether it stops early or
     * runs to the end.
     */
    private FormValidationResult result;
    /**
     * Built once per validator and reused for every expression; the sandbox is created with its
     * permissive flag set to false.
     */
    private JexlEngine jexlEngine;

    // Data structures for Pass 1 (Indexing)
    private Map<String, ColumnType> columnTypes;
    /**
     * Names from the options sheet's name column, used to confirm that select and multi-select
     * rows point at a list that exists.
     */
    private Set<String> optionListNames;
    /**
     * Names of rows whose type is exactly the start-repeat code; the settings repeat name must be
     * one of them.
     */
    private Set<String> repeatGroupNames;


    /**
     * Marks an open repeat group while the columns sheet is scanned: its name and the zero-based
     * row index of its start row, which messages show as rowIdx + 1.
     */
    private static class RepeatGroupState {
        String name;
        int rowIdx;

        RepeatGroupState(String name, int rowIdx) {
            this.name = name;
            this.rowIdx = rowIdx;
        }
    }

    /**
     * Shared setup for the public constructors, which call this() first so the indexes, result and
     * engine exist before any source is stored.
     */
    private ExcelFormValidator() {
        this.columnTypes = new HashMap<>();
        this.optionListNames = new HashSet<>();
        this.repeatGroupNames = new HashSet<>();
        this.result = new FormValidationResult();
        this.jexlEngine = new JexlBuilder().sandbox(new JexlSandbox(false)).create();
    }

    public ExcelFormValidator(File excelFile) {
        this();
        this.excelFile = excelFile;
    }

    public ExcelFormValidator(byte[] bytesFile) {
        this();
        this.bytesFile = bytesFile;
    }

    public ExcelFormValidator(InputStream inputStreamFile) {
        this();
        this.inputStreamFile = inputStreamFile;
    }

    /**
     * Precedence is stream, then file, then bytes. When none is set it returns null, the workbook
     * constructor then receives null, and any exception it raises is recorded by validate as a
     * FATAL error.
     */
    private InputStream createInputStream() throws FileNotFoundException {
        if (inputStreamFile != null) {
            return inputStreamFile;
        } else if (excelFile != null) {
            return new FileInputStream(excelFile);
        } else if (bytesFile != null) {
            return new ByteArrayInputStream(bytesFile);
        }
        return null;
    }

    /**
     * Order matters: indexing covers the whole columns and options sheets before any row is
     * checked. That lets an expression or label refer to a column defined further down, such as a
     * display condition on row 3 using a field from row 10.
     */
    public FormValidationResult validate() {
        // try-with-resources closes the stream when validate ends, including a stream the caller
        // passed in, so that stream cannot be read again afterwards.
        try (InputStream is = createInputStream()) {
            Workbook workbook = new XSSFWorkbook(is);

            // Pass 0: Basic Structure Check
            if (!validateStructure(workbook)) {
                // Later passes call getSheet and then getRow on each sheet without null checks, so
                // they are skipped when a required sheet is absent.
                return this.result; // Return immediately if fatal structural errors
            }

            // Pass 1: Indexing
            indexingPass(workbook);

            // Pass 2: Detailed Validation
            Sheet settingsSheet = workbook.getSheet(ColumnName.SHEET_SETTINGS.getCode());
            // Settings are checked first so that validateSettings' hasErrors test sees only its
            // own header errors; indexing never adds errors.
            validateSettings(settingsSheet);

            Sheet optionsSheet = workbook.getSheet(ColumnName.SHEET_OPTIONS.getCode());
            validateOptions(optionsSheet);

            Sheet columnsSheet = workbook.getSheet(ColumnName.SHEET_COLUMNS.getCode());
            validateColumns(columnsSheet);

        } catch (Exception e) {
            result.addError(new FormValidationError(
                FormValidationResult.Severity.FATAL,
                "validator.error.fatal",
                "ERR_FATAL",
                e.getMessage()
            ));
        }

        return this.result;
    }

    /**
     * Checks all three sheets before returning, so every missing sheet gets its own ERR_001 rather
     * than only the first.
     */
    private boolean validateStructure(Workbook workbook) {
        boolean valid = true;
        String[] requiredSheets = {
                ColumnName.SHEET_COLUMNS.getCode(),
                ColumnName.SHEET_OPTIONS.getCode(),
                ColumnName.SHEET_SETTINGS.getCode()
        };

        for (String sheetName : requiredSheets) {
            if (workbook.getSheet(sheetName) == null) {
                result.addError(new FormValidationError(
                        FormValidationResult.Severity.FATAL,
                        "validator.error.missing_sheet",
                        "ERR_001",
                        sheetName
                ));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Builds the lookup sets used by the detailed pass, without reporting errors. Rows with an
     * empty name are skipped. When a name repeats, the later row's type overwrites the earlier one
     * in columnTypes.
     */
    private void indexingPass(Workbook workbook) {
        // 1. Index Columns
        Sheet columnsSheet = workbook.getSheet(ColumnName.SHEET_COLUMNS.getCode());
        // A missing header row gives an empty map, so indexing of this sheet is skipped and every
        // later reference to its columns is reported as unknown.
        Map<String, Integer> headers = getHeaders(columnsSheet.getRow(0));

        if (headers.containsKey(ColumnName.NAME.getCode())) {
            int nameIdx = headers.get(ColumnName.NAME.getCode());
            // -1 marks an absent header; each read below is guarded so row.getCell is never called
            // with it.
            int typeIdx = headers.containsKey(ColumnName.TYPE.getCode()) ? headers.get(ColumnName.TYPE.getCode()) : -1;
            int groupIdx = headers.get(ColumnName.GROUP.getCode()) != null ? headers.get(ColumnName.GROUP.getCode()) : -1;
            int repeatCountIdx = headers.get(ColumnName.REPEAT_COUNT.getCode()) != null ? headers.get(ColumnName.REPEAT_COUNT.getCode()) : -1;

            for (int i = 1; i <= columnsSheet.getLastRowNum(); i++) {
                Row row = columnsSheet.getRow(i);
                if (row == null) continue;

                String name = getCellValue(row.getCell(nameIdx));
                String type = headers.containsKey(ColumnName.TYPE.getCode()) ? getCellValue(row.getCell(typeIdx)) : "";
                String group = groupIdx != -1 ? getCellValue(row.getCell(groupIdx)) : "";
                String repeatCount = repeatCountIdx != -1 ? getCellValue(row.getCell(repeatCountIdx)) : "";

                if (!isEmpty(name)) {
                    // The type can be null for an unknown or empty type code, but the key is still
                    // stored, so references to that column still resolve and get the default
                    // string mock.
                    columnTypes.put(name, ColumnType.getFrom(type));
                }

                // Exact, case-sensitive comparison with the start-repeat code; the type text is
                // trimmed by getCellValue but not lowercased.
                if (ColumnType.START_REPEAT.getCode().equals(type) && !isEmpty(name)) {
                    repeatGroupNames.add(name);
                }
            }
        }

        // 2. Index Option Lists
        Sheet optionsSheet = workbook.getSheet(ColumnName.SHEET_OPTIONS.getCode());
        Map<String, Integer> optionHeaders = getHeaders(optionsSheet.getRow(0));

        // Without a name header no list names are indexed, so every options reference in the
        // columns sheet then fails with ERR_015.
        if (optionHeaders.containsKey(ColumnName.NAME.getCode())) {
            int nameIdx = optionHeaders.get(ColumnName.NAME.getCode());
            for (int i = 1; i <= optionsSheet.getLastRowNum(); i++) {
                Row row = optionsSheet.getRow(i);
                if (row == null) continue;
                String name = getCellValue(row.getCell(nameIdx));
                if(!isEmpty(name)) optionListNames.add(name);
            }
        }
    }

    /**
     * Reads only the second sheet row, index 1, as the form settings. It checks that FormId and
     * FormName have values, then checks the format of the version, the id and the repeat XML node.
     * It also checks that any repeat name matches a start-repeat row found during indexing.
     */
    private void validateSettings(Sheet sheet) {
        Map<String, Integer> headers = getHeaders(sheet.getRow(0));

        validateRequiredHeaders(headers, ColumnName.SHEET_SETTINGS.getCode(),
            new String[]{ColumnName.FORM_ID.getCode(), ColumnName.FORM_NAME.getCode()});

        // When either required header is missing nothing else is checked, which keeps the
        // headers.get calls below from returning null. Only the header check just above can have
        // added errors by this point.
        if (result.hasErrors()) return;

        // A missing second row is reported once as a missing FormId, with the cell position set to
        // row 1, column 0.
        Row row = sheet.getRow(1); // Settings usually on 2nd row (index 1)
        if (row == null) {
            result.addError(new FormValidationError(
                FormValidationResult.Severity.ERROR,
                ColumnName.SHEET_SETTINGS.getCode(), 1, 0,
                "validator.error.settings.missing_value",
                "ERR_031",
                ColumnName.FORM_ID.getCode()
            ));
            return;
        }

        // 1. Check Required Values
        String[] requiredFields = {ColumnName.FORM_ID.getCode(), ColumnName.FORM_NAME.getCode()};
        for (String field : requiredFields) {
            // headers.get(field) cannot be null here, because the hasErrors return above covers
            // missing FormId or FormName headers.
            String val = getCellValue(row.getCell(headers.get(field)));
            if (isEmpty(val)) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    ColumnName.SHEET_SETTINGS.getCode(), 1, headers.get(field),
                    "validator.error.settings.missing_value",
                    "ERR_031",
                    field
                ));
            }
        }

        // 2. Check Name Patterns
        // FormVersion
        if (headers.containsKey(ColumnName.FORM_VERSION.getCode())) {
            String val = getCellValue(row.getCell(headers.get(ColumnName.FORM_VERSION.getCode())));
            // Strict pattern: alphanumeric, dot, hyphen, underscore. No spaces.
            if (!isEmpty(val) && !val.matches("^[a-zA-Z0-9._-]*$")) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    ColumnName.SHEET_SETTINGS.getCode(), 1, headers.get(ColumnName.FORM_VERSION.getCode()),
                    "validator.error.settings.invalid_name",
                    "ERR_013",
                    val,
                    ColumnName.FORM_VERSION.getCode()
                ));
            }
        }

        // FormId: must start with a letter, followed by letters, digits or underscores
        String formId = getCellValue(row.getCell(headers.get(ColumnName.FORM_ID.getCode())));
        // Example: household_1 passes, while 1household fails because it starts with a digit and
        // house-hold fails on the hyphen.
        if (!isEmpty(formId) && !formId.matches("^[a-zA-Z][a-zA-Z0-9_]*$")) {
            result.addError(new FormValidationError(
                FormValidationResult.Severity.ERROR,
                ColumnName.SHEET_SETTINGS.getCode(), 1, headers.get(ColumnName.FORM_ID.getCode()),
                "validator.error.settings.invalid_name",
                "ERR_013",
                formId,
                ColumnName.FORM_ID.getCode()
            ));
        }

        // 3. Check Repeat Name
        if (headers.containsKey(ColumnName.REPEAT_NAME.getCode())) {
            String val = getCellValue(row.getCell(headers.get(ColumnName.REPEAT_NAME.getCode())));
            // Compared exactly with names from start-repeat rows in the columns sheet, so a name
            // with different case is rejected.
            if (!isEmpty(val) && !repeatGroupNames.contains(val)) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    ColumnName.SHEET_SETTINGS.getCode(), 1, headers.get(ColumnName.REPEAT_NAME.getCode()),
                    "validator.error.settings.invalid_repeat_name",
                    "ERR_032",
                    val
                ));
            }
        }

        // 4. Check Repeat XML Node
        if (headers.containsKey(ColumnName.REPEAT_XML_NODE.getCode())) {
            String val = getCellValue(row.getCell(headers.get(ColumnName.REPEAT_XML_NODE.getCode())));
            // Like FormVersion, but the first character must be a letter or underscore: _data.v1
            // passes, 1data fails.
            if (!isEmpty(val) && !val.matches("^[a-zA-Z_][a-zA-Z0-9._-]*$")) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    ColumnName.SHEET_SETTINGS.getCode(), 1, headers.get(ColumnName.REPEAT_XML_NODE.getCode()),
                    "validator.error.settings.invalid_xml_node",
                    "ERR_033",
                    val
                ));
            }
        }
    }

    /**
     * Checks each options row: name, value and label must be present, readonly and
     * display-condition expressions must yield booleans, every label or label::lang column may
     * refer only to known columns, and any display style must be known.
     */
    private void validateOptions(Sheet sheet) {
        Map<String, Integer> headers = getHeaders(sheet.getRow(0));

        // 1. Check Required Headers
        String[] requiredHeaders = {ColumnName.NAME.getCode(), ColumnName.VALUE.getCode(), ColumnName.LABEL.getCode()};
        validateRequiredHeaders(headers, ColumnName.SHEET_OPTIONS.getCode(), requiredHeaders);
        // Stops when any of name, value or label is missing, because the row loop reads all three
        // indexes without null checks.
        if (!headers.keySet().containsAll(Arrays.asList(requiredHeaders))) return;

        // 2. Validate Rows
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null) continue;

            // i is the zero-based sheet index and rowNum the row number Excel shows. Errors get i
            // as the cell position and rowNum as the message argument; for example Excel row 5 is
            // i = 4 and rowNum = 5.
            int rowNum = i + 1;

            String name = getCellValue(row.getCell(headers.get(ColumnName.NAME.getCode())));
            String value = getCellValue(row.getCell(headers.get(ColumnName.VALUE.getCode())));
            String label = getCellValue(row.getCell(headers.get(ColumnName.LABEL.getCode())));

            // A row whose three key cells are all blank is treated as empty and skipped, even if
            // other cells hold text.
            if (isEmpty(name) && isEmpty(value) && isEmpty(label)) continue;

            // Required Values
            if (isEmpty(name)) result.addError(new FormValidationError(FormValidationResult.Severity.ERROR, ColumnName.SHEET_OPTIONS.getCode(), i, headers.get(ColumnName.NAME.getCode()), "validator.error.options.missing_value", "ERR_022", rowNum, ColumnName.NAME.getCode()));
            if (isEmpty(value)) result.addError(new FormValidationError(FormValidationResult.Severity.ERROR, ColumnName.SHEET_OPTIONS.getCode(), i, headers.get(ColumnName.VALUE.getCode()), "validator.error.options.missing_value", "ERR_022", rowNum, ColumnName.VALUE.getCode()));
            if (isEmpty(label)) result.addError(new FormValidationError(FormValidationResult.Severity.ERROR, ColumnName.SHEET_OPTIONS.getCode(), i, headers.get(ColumnName.LABEL.getCode()), "validator.error.options.missing_value", "ERR_022", rowNum, ColumnName.LABEL.getCode()));

            // Validate Conditions
            validateJexlField(row, headers, ColumnName.READONLY.getCode(), ColumnName.SHEET_OPTIONS.getCode(), i, ExpectedType.BOOLEAN);
            validateJexlField(row, headers, ColumnName.DISPLAY_CONDITION.getCode(), ColumnName.SHEET_OPTIONS.getCode(), i, ExpectedType.BOOLEAN);

            // Validate Labels
            Map<Integer, String> invHeaders = getInvertedHeaders(sheet.getRow(0));
            // The inverted map keeps every header cell, so all translations such as label::en and
            // label::pt are checked, whereas getHeaders keeps only the leftmost label column.
            for (Map.Entry<Integer, String> entry : invHeaders.entrySet()) {
                String hKey = entry.getValue();
                int hIdx = entry.getKey();
                // Header text is already lowercased; label::pt gives the base key label, and a
                // header without :: is its own base key.
                String baseKey = hKey.contains("::") ? hKey.substring(0, hKey.indexOf("::")) : hKey;

                if (baseKey.equals(ColumnName.LABEL.getCode())) {
                    validateTextReferences(row, hIdx, hKey, ColumnName.SHEET_OPTIONS.getCode(), i);
                }
            }

            // Display Style
            if (headers.containsKey(ColumnName.DISPLAY_STYLE.getCode())) {
                String val = getCellValue(row.getCell(headers.get(ColumnName.DISPLAY_STYLE.getCode())));
                // A display style is accepted only when ColumnDisplayStyle.getFrom returns a value
                // for it.
                if (!isEmpty(val) && ColumnDisplayStyle.getFrom(val) == null) {
                    result.addError(new FormValidationError(
                        FormValidationResult.Severity.ERROR,
                        ColumnName.SHEET_OPTIONS.getCode(), i, headers.get(ColumnName.DISPLAY_STYLE.getCode()),
                        "validator.error.columns.invalid_display_style",
                        "ERR_016",
                        rowNum,
                        val
                    ));
                }
            }

        }
    }

    /**
     * Walks the columns sheet once, tracking names already seen for duplicates and a stack of open
     * repeat groups for nesting. For each row it checks name, type, label, option list,
     * expressions, display style and the references in label-like columns. Any repeat still open
     * after the last row is reported at its start row.
     */
    private void validateColumns(Sheet sheet) {
        Map<String, Integer> headers = getHeaders(sheet.getRow(0));
        String[] requiredHeaders = {ColumnName.TYPE.getCode(), ColumnName.NAME.getCode(), ColumnName.LABEL.getCode()};
        validateRequiredHeaders(headers, ColumnName.SHEET_COLUMNS.getCode(), requiredHeaders);
        // Only type and name are needed to go on; a missing label header was already reported, and
        // labels then read as empty, so every non-end row also gets a missing-label error.
        if (!headers.containsKey(ColumnName.TYPE.getCode()) || !headers.containsKey(ColumnName.NAME.getCode())) return;

        // Holds names of every non-end row with a nonempty name seen so far, start-repeat rows
        // included.
        Set<String> usedNames = new HashSet<>();
        // Groups close in last-in, first-out order, so nested repeats must end innermost first.
        Stack<RepeatGroupState> repeatStack = new Stack<>();

        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null) continue;

            int rowNum = i + 1;

            String type = getCellValue(row.getCell(headers.get(ColumnName.TYPE.getCode())));
            String name = getCellValue(row.getCell(headers.get(ColumnName.NAME.getCode())));
            String label = headers.containsKey(ColumnName.LABEL.getCode()) ? getCellValue(row.getCell(headers.get(ColumnName.LABEL.getCode()))) : "";

            // A row is skipped only when both type and name are blank; a row holding just a label
            // is skipped too.
            if (isEmpty(type) && isEmpty(name)) continue; // Skip completely empty rows

            // 1. Check Name
            if(isEmpty(name)) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.NAME.getCode()),
                    "validator.error.columns.missing_value",
                    "ERR_022",
                    rowNum,
                    ColumnName.NAME.getCode()
                ));
            } else {
                // Check Repeat Group Logic and Duplicates
                boolean isStart = ColumnType.START_REPEAT.getCode().equals(type);
                boolean isEnd = ColumnType.END_REPEAT.getCode().equals(type);

                // Handle duplicates (End Repeat rows are exempt)
                boolean isDuplicate = usedNames.contains(name);

                // Repeat Logic
                if (isStart) {
                    // A start row is pushed even when its name is a duplicate, so its end row can
                    // still pair with it.
                    repeatStack.push(new RepeatGroupState(name, i));
                }
                // An end row is matched only when its name is nonempty. An end row with an empty
                // name gets the missing-name error, pops nothing, and so leaves its group to be
                // reported as unclosed.
                if (isEnd) {
                    if (repeatStack.isEmpty()) {
                        result.addError(new FormValidationError(
                            FormValidationResult.Severity.ERROR,
                            ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.NAME.getCode()),
                            "validator.error.columns.invalid_repeat_end",
                            "ERR_018",
                            rowNum,
                            name
                        ));
                    } else {
                        RepeatGroupState start = repeatStack.pop();
                        // Example: a start named members on Excel row 4 closed by an end named
                        // household gives ERR_052 with household, members and row 4 (start.rowIdx
                        // + 1).
                        if (!name.equals(start.name)) {
                            result.addError(new FormValidationError(
                                FormValidationResult.Severity.ERROR,
                                ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.NAME.getCode()),
                                "validator.error.columns.repeat_name_mismatch",
                                "ERR_052",
                                rowNum,
                                name,
                                start.name,
                                start.rowIdx + 1
                            ));
                        }
                    }
                }

                // End rows skip the duplicate check because they reuse their start row's name, but
                // they still go through the name pattern check. A duplicate name gets only
                // ERR_012; the pattern check is then skipped.
                if (isDuplicate && !isEnd) {
                    result.addError(new FormValidationError(
                        FormValidationResult.Severity.ERROR,
                        ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.NAME.getCode()),
                        "validator.error.columns.duplicate_name",
                        "ERR_012",
                        rowNum,
                        name
                    ));
                } else if (!name.matches("^[a-zA-Z][a-zA-Z0-9_]*$")) {
                    result.addError(new FormValidationError(
                        FormValidationResult.Severity.ERROR,
                        ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.NAME.getCode()),
                        "validator.error.columns.invalid_name",
                        "ERR_013",
                        rowNum,
                        name
                    ));
                }

                // End names are not recorded, so a later column may not reuse a start name, but
                // another end row with that name is not counted as a duplicate.
                if (!isEnd) {
                    usedNames.add(name);
                }
            }

            // 2. Check Type
            if (isEmpty(type)) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.TYPE.getCode()),
                    "validator.error.columns.missing_value",
                    "ERR_022",
                    rowNum,
                    ColumnName.TYPE.getCode()
                ));
            } else if (!isValidColumnType(type)) {
                // Valid means ColumnType.getFrom knows the code; a blank type has already been
                // reported by the branch above.
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.TYPE.getCode()),
                    "validator.error.columns.invalid_type",
                    "ERR_011",
                    rowNum,
                    type
                ));
            }

            // 3. Check Label (If not end repeat)
            if (!ColumnType.END_REPEAT.getCode().equals(type) && isEmpty(label)) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.LABEL.getCode()),
                    "validator.error.columns.missing_value",
                    "ERR_022",
                    rowNum,
                    ColumnName.LABEL.getCode()
                ));
            }

            // 4. Option List (select / multi select)
            if (ColumnType.SELECT.getCode().equals(type) || ColumnType.MULTI_SELECT.getCode().equals(type)) {
                String optionsList = "";
                // The options header is optional. When it is absent the list reads as empty and
                // the error is placed on the type column instead.
                Integer hIdx = headers.get(ColumnName.OPTIONS.getCode());
                if (hIdx != null) {
                    optionsList = getCellValue(row.getCell(hIdx));
                }

                if (isEmpty(optionsList)) {
                    result.addError(new FormValidationError(
                        FormValidationResult.Severity.ERROR,
                        ColumnName.SHEET_COLUMNS.getCode(), i, (hIdx != null ? hIdx : headers.get(ColumnName.TYPE.getCode())),
                        "validator.error.columns.missing_option_list",
                        "ERR_014",
                        rowNum,
                        type
                    ));
                } else {
                    // Looks the value up in the names indexed from the options sheet, using exact
                    // case.
                    if (!optionListNames.contains(optionsList)) {
                        result.addError(new FormValidationError(
                            FormValidationResult.Severity.ERROR,
                            ColumnName.SHEET_COLUMNS.getCode(), i, (hIdx != null ? hIdx : headers.get(ColumnName.TYPE.getCode())),
                            "validator.error.columns.option_list_not_found",
                            "ERR_015",
                            rowNum,
                            optionsList
                        ));
                    }
                }
            }

            // 5. Check Expressions (Validation, Calculation, DisplayCondition, Readonly, Hidden, Required, RepeatCount)
            // Determine return type based on Column Type
            ColumnType colT = ColumnType.getFrom(type);
            // The type decides what a calculation must return: integer and decimal accept any
            // Number, dates and times need a date string, string and barcode need a String. Any
            // other type, or an unknown one, accepts any result that evaluates without an
            // exception.
            ExpectedType calcExpectedType = ExpectedType.ANY;
            if (colT != null) {
                if (colT == ColumnType.INTEGER || colT == ColumnType.DECIMAL) calcExpectedType = ExpectedType.INTEGER;
                else if (colT == ColumnType.DATE || colT == ColumnType.DATETIME || colT == ColumnType.TIME) calcExpectedType = ExpectedType.DATE;
                else if (colT == ColumnType.STRING || colT == ColumnType.BARCODE) calcExpectedType = ExpectedType.STRING;
            }

            // Each field is checked only when its header exists and the cell is nonempty; a
            // missing optional column adds no error.
            validateJexlField(row, headers, ColumnName.VALIDATION.getCode(), ColumnName.SHEET_COLUMNS.getCode(), i, ExpectedType.BOOLEAN);
            validateJexlField(row, headers, ColumnName.CALCULATION.getCode(), ColumnName.SHEET_COLUMNS.getCode(), i, calcExpectedType);
            validateJexlField(row, headers, ColumnName.DISPLAY_CONDITION.getCode(), ColumnName.SHEET_COLUMNS.getCode(), i, ExpectedType.BOOLEAN);
            validateJexlField(row, headers, ColumnName.READONLY.getCode(), ColumnName.SHEET_COLUMNS.getCode(), i, ExpectedType.BOOLEAN);
            validateJexlField(row, headers, ColumnName.HIDDEN.getCode(), ColumnName.SHEET_COLUMNS.getCode(), i, ExpectedType.BOOLEAN);
            validateJexlField(row, headers, ColumnName.REQUIRED.getCode(), ColumnName.SHEET_COLUMNS.getCode(), i, ExpectedType.BOOLEAN);
            // Repeat Count (special expression)
            validateJexlField(row, headers, ColumnName.REPEAT_COUNT.getCode(), ColumnName.SHEET_COLUMNS.getCode(), i, ExpectedType.INTEGER);

            // 6. Display Style
            if (headers.containsKey(ColumnName.DISPLAY_STYLE.getCode())) {
                String val = getCellValue(row.getCell(headers.get(ColumnName.DISPLAY_STYLE.getCode())));
                if (!isEmpty(val) && ColumnDisplayStyle.getFrom(val) == null) {
                    result.addError(new FormValidationError(
                        FormValidationResult.Severity.ERROR,
                        ColumnName.SHEET_COLUMNS.getCode(), i, headers.get(ColumnName.DISPLAY_STYLE.getCode()),
                        "validator.error.columns.invalid_display_style",
                        "ERR_016",
                        rowNum,
                        val
                    ));
                }
            }

            // 7. Check references in Labels, Validation Messages & Group Labels
            // Iterate over inverted headers to find translation columns
            Map<Integer, String> invHeaders = getInvertedHeaders(sheet.getRow(0));
            // Same scan as in the options sheet, extended to validation message and group label
            // columns and their translations.
            for (Map.Entry<Integer, String> entry : invHeaders.entrySet()) {
                String hKey = entry.getValue();
                int hIdx = entry.getKey();
                String baseKey = hKey.contains("::") ? hKey.substring(0, hKey.indexOf("::")) : hKey;

                if (baseKey.equals(ColumnName.LABEL.getCode()) ||
                        baseKey.equals(ColumnName.VALIDATION_MESSAGE.getCode()) ||
                            baseKey.equals(ColumnName.GROUP_LABEL.getCode())) {
                    validateTextReferences(row, hIdx, hKey, ColumnName.SHEET_COLUMNS.getCode(), i);
                }
            }

        }

        // Final Check: Unclosed Repeats
        while (!repeatStack.isEmpty()) {
            // Reported at the start row's zero-based index, with rowIdx + 1 shown in the message;
            // the error column is the name column.
            RepeatGroupState state = repeatStack.pop();
            result.addError(new FormValidationError(
                FormValidationResult.Severity.ERROR,
                ColumnName.SHEET_COLUMNS.getCode(), state.rowIdx, headers.get(ColumnName.NAME.getCode()),
                "validator.error.columns.unclosed_repeat",
                "ERR_053",
                state.rowIdx + 1,
                state.name
            ));
        }
    }

    /**
     * Resolves each ${var} to a mock value of the referenced column's type. It then turns and, or,
     * = and <> into JEXL operators and evaluates the result with an empty context. Example:
     * "${age} > 18 and ${sex} = 'M'" with age an integer and sex a string becomes "1 > 18 && 'abc'
     * == 'M'", which gives false, a Boolean, so a boolean field passes. Each call adds at most one
     * syntax or type error, plus one ERR_041 for each unknown reference.
     */
    private void validateJexlField(Row row, Map<String, Integer> headers, String colName, String sheetName, int rowIdx, ExpectedType expectedType) {
        Integer idx = headers.get(colName);
        if (idx == null) return;

        String expr = getCellValue(row.getCell(idx));
        if (isEmpty(expr)) return;

        // repeat_count may also be a plain number or '$external' instead of an expression
        if ("repeat_count".equals(colName)) {
            // When the column name is the literal repeat_count, a digit-only value such as 3, or
            // $external in any case, is accepted without being evaluated.
            if (expr.matches("^\\d+$") || "$external".equalsIgnoreCase(expr)) {
                return;
            }
        }

        // 1. Check variables ${varName}: they must exist in columnTypes
        // and are replaced by a mock value of their type

        // Pattern for ${varName}
        Pattern variablePattern = Pattern.compile("\\$\\{([^}]+)\\}");
        // The matcher scans the original text, so reassigning expr below does not disturb the
        // search. String.replace swaps every occurrence of a reference at once, so a repeated
        // match finds nothing left to replace.
        Matcher matcher = variablePattern.matcher(expr);

        while (matcher.find()) {
            String varName = matcher.group(1);
            // An unknown reference is reported and left as ${name} in the text, so the evaluation
            // below runs with it still in place.
            if (!columnTypes.containsKey(varName)) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    sheetName, rowIdx, idx,
                    "validator.error.expression.invalid_ref",
                    "ERR_041",
                    rowIdx + 1,
                    colName,
                    varName
                ));
                continue;
            }

            // Get type and mock value
            ColumnType paramType = columnTypes.get(varName);
            String mockValue = getMockValueForType(paramType);
            // Example: for ${dob} where dob is a date column, the text becomes a quoted date
            // string, so comparisons with other quoted strings can still evaluate.
            expr = expr.replace("${" + varName + "}", mockValue);
        }

        // 2. Check Syntax & Type
        // "call:..." functions are replaced by each mock value in turn; the expression is
        // accepted as soon as one evaluation returns the expected type
        String[] callMockValues = {"true", "1", "'2023-01-01'", "'mock'"};
        // The text of each call: prefix up to the first closing parenthesis, matched lazily, is
        // replaced by one of these values in turn. An expression without call: evaluates to the
        // same text on all four tries.
        String syntaxError = null;
        // syntaxError keeps the message from the last attempt that threw, and is never reset by a
        // later attempt that merely has the wrong type. lastValue keeps the last result that
        // evaluated but did not match.
        Object lastValue = null;

        // Alias rewriting: a lone = becomes ==, while >=, <=, == and != stay as they are because
        // of the look-around. Word-bounded and/or in any case become && and ||. Quoted text is
        // rewritten too, so 'rock and roll' turns into 'rock && roll'.
        for (String callMockValue : callMockValues) {
            try {
                // Replace logic/comparison aliases (and, or, =, <>) with JEXL-native equivalents
                String jexlString = expr.replaceAll("call:.*?\\(.*?\\)", callMockValue)
                                        .replaceAll("(?i)\\band\\b", "&&")
                                        .replaceAll("(?i)\\bor\\b", "||")
                                        .replaceAll("(?<![<>=!])=(?![=])", "==")
                                        .replaceAll("<>", "!=");

                // A fresh empty MapContext means every reference must already have been replaced
                // by a literal. The first try whose result matches the expected type ends the
                // check with no error.
                Object actual = jexlEngine.createExpression(jexlString).evaluate(new MapContext());
                if (isTypeMatch(actual, expectedType)) {
                    return;
                }
                lastValue = actual;
            } catch (Exception e) {
                syntaxError = e.getMessage();
            }
        }

        // If any attempt threw and none matched, a syntax error is reported even when other
        // attempts evaluated. A type mismatch is reported only when every attempt evaluated
        // without throwing.
        if (syntaxError != null) {
            result.addError(new FormValidationError(
                FormValidationResult.Severity.ERROR,
                sheetName, rowIdx, idx,
                "validator.error.expression.syntax",
                "ERR_040",
                rowIdx+1,
                colName,
                syntaxError
            ));
        } else {
            result.addError(new FormValidationError(
                FormValidationResult.Severity.ERROR,
                sheetName, rowIdx, idx,
                "validator.error.expression.type_mismatch",
                "ERR_042",
                rowIdx + 1,
                colName,
                expectedType.name(),
                lastValue == null ? "null" : lastValue.getClass().getSimpleName()
            ));
        }
    }

    /**
     * Reports each ${...} in one text cell whose name, after removing an optional :code suffix, is
     * not a known column; the message shows the content with its suffix. Text outside references
     * is not checked.
     */
    private void validateTextReferences(Row row, int colIdx, String colName, String sheetName, int rowIdx) {
        String val = getCellValue(row.getCell(colIdx));

        // Check for valid variable references in labels
        // Supports ${var} and ${var:code}.
        // Does NOT support nested or complex expressions for labels
        // BUT label must not contain other fancy ${...} like ${a ${b}}

        // Matcher for ${...}
        // content may contain any chars except {, } and $
        Pattern labelRefPattern = Pattern.compile("\\$\\{([^{}$]*)\\}");
        // Content may not contain {, } or $. So in "${a ${b}}" only ${b} matches and is checked;
        // the outer part is neither matched nor reported.
        Matcher matcher = labelRefPattern.matcher(val);

        while (matcher.find()) {
            String content = matcher.group(1);
            String varName = content;

            // Example: ${sex:code} looks up sex, while ${sex} is looked up as written.
            if (content.endsWith(CODE_SUFFIX)) {
                varName = content.substring(0, content.length() - CODE_SUFFIX.length());
            }

            // Check if variable exists
            if (!columnTypes.containsKey(varName)) {
                 result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    sheetName, rowIdx, colIdx,
                    "validator.error.label.invalid_ref",
                    "ERR_051",
                    rowIdx + 1,
                    colName,
                    content
                 ));
            }
        }
    }


    /**
     * Maps each nonblank header cell's column index to its full lowercased text, keeping
     * translation suffixes such as ::pt. A missing header row gives an empty map.
     */
    private Map<Integer, String> getInvertedHeaders(Row headerRow) {
        Map<Integer, String> map = new HashMap<>();
        if (headerRow == null) return map;
        for (Cell cell : headerRow) {
            String val = getCellValue(cell);
            if (!isEmpty(val)) {
                map.put(cell.getColumnIndex(), val.toLowerCase());
            }
        }
        return map;
    }

    // Checks that the HTML tags are properly nested and closed
    private void validateHtml(String html, String sheetName, int rowIdx, int colIdx, String fieldName) {
        // Checks that tags in one field nest and close properly using a stack of open tag names,
        // reporting at most one ERR_019 per field. Example: "<b>Hi <i>x</b>" pushes b and i, then
        // </b> pops i, which differs, so the error is added and the scan stops.
        if (isEmpty(html)) return;

        // Remove variable placeholders to avoid false positives in HTML parsing
        String cleanHtml = html.replaceAll("\\$\\{[^}]+\\}", "var");

        // Placeholders are first replaced by the word var, so a > inside ${...} is not read as the
        // end of a tag.
        Stack<String> stack = new Stack<>();
        // Regex to find tags: <tag ...> or </tag>
        Pattern tagPattern = Pattern.compile("</?([a-zA-Z0-9]+)[^>]*>");
        Matcher matcher = tagPattern.matcher(cleanHtml);

        // Void elements that don't need closing tags
        List<String> voidTags = Arrays.asList("br", "hr", "img", "input", "link", "meta");
        Set<String> voidTagSet = new HashSet<>(voidTags);

        while (matcher.find()) {
            // A tag ending in /> or one of the listed void tags such as br or img is never pushed,
            // so it needs no closing tag.
            String tag = matcher.group(0);
            String tagName = matcher.group(1).toLowerCase();

            if (tag.startsWith("</")) {
                // Closing tag check
                if (stack.isEmpty() || !stack.pop().equals(tagName)) {
                    result.addError(new FormValidationError(
                        FormValidationResult.Severity.ERROR,
                        sheetName, rowIdx, colIdx,
                        "validator.error.columns.invalid_html",
                        "ERR_019",
                        rowIdx + 1,
                        fieldName
                    ));
                    return;
                }
            } else if (!tag.endsWith("/>") && !voidTagSet.contains(tagName)) {
                // Opening tag
                stack.push(tagName);
            }
        }

        // Tags left open at the end, such as a single <p>, give the same error once.
        if (!stack.isEmpty()) {
            result.addError(new FormValidationError(
                FormValidationResult.Severity.ERROR,
                sheetName, rowIdx, colIdx,
                "validator.error.columns.invalid_html",
                "ERR_019",
                rowIdx + 1,
                fieldName
            ));
        }
    }

    /**
     * ANY disables the type check, leaving only the requirement that evaluation succeeds.
     */
    private enum ExpectedType {
        BOOLEAN, INTEGER, DATE, STRING, ANY
    }

    /**
     * INTEGER accepts any Number, decimals included. DATE accepts only a String that
     * DateUtil.isDate accepts, so a date mock that stays a quoted string can pass. A null result
     * fails every type except ANY.
     */
    private boolean isTypeMatch(Object val, ExpectedType type) {
        if (type == ExpectedType.ANY) return true;
        if (val == null) return false;

        switch(type) {
            case BOOLEAN: return val instanceof Boolean;
            case INTEGER: return val instanceof Number;
            case STRING: return val instanceof String;
            case DATE: return val instanceof String && DateUtil.isDate(""+val); // Assuming dates are passed as strings in mock
            default: return true;
        }
    }

    /**
     * Integer and decimal columns give 1, timestamp, date and datetime columns give a quoted date
     * string, and every other type gives 'abc', including time, an unknown type and a null type
     * from indexing.
     */
    private String getMockValueForType(ColumnType type) {
        if (type == ColumnType.INTEGER || type == ColumnType.DECIMAL) return "1";
        if (type == ColumnType.START_TIMESTAMP || type == ColumnType.END_TIMESTAMP || type == ColumnType.DATE || type == ColumnType.DATETIME) return "'2023-01-01'";
        return "'abc'";
    }

    /**
     * Accepts any code that ColumnType.getFrom maps to a non-null value.
     */
    private boolean isValidColumnType(String type) {
        return ColumnType.getFrom(type) != null;
    }

    /**
     * Adds one ERR_010 per missing header at cell 0,0, with a message key built from the sheet
     * name; the caller decides whether to continue.
     */
    private void validateRequiredHeaders(Map<String, Integer> headers, String sheetName, String[] headerCode) {
        for (String h : headerCode) {
            if (!headers.containsKey(h)) {
                result.addError(new FormValidationError(
                    FormValidationResult.Severity.ERROR,
                    sheetName, 0, 0,
                    "validator.error."+sheetName+".missing_header",
                    "ERR_010",
                    h
                ));
            }
        }
    }

    /**
     * Maps lowercased header text to its column index, dropping any ::lang suffix. Example: name,
     * Label::en, label::pt in columns 0 to 2 gives name→0 and label→1, because the leftmost label
     * wins. A missing header row gives an empty map.
     */
    private Map<String, Integer> getHeaders(Row headerRow) {
        Map<String, Integer> headers = new HashMap<>();
        if (headerRow == null) return headers;
        for (Cell cell : headerRow) {
            String val = getCellValue(cell);
            if (!isEmpty(val)) {
                String k = val.toLowerCase();
                // Handle translations label::lang -> label
                if (k.contains("::")) k = k.substring(0, k.indexOf("::"));

                // First occurrence wins (leftmost)
                if (!headers.containsKey(k)) {
                    headers.put(k, cell.getColumnIndex());
                }
            }
        }
        return headers;
    }

    /**
     * Returns trimmed text for string cells, the number for numeric cells and true or false for
     * boolean cells. Any other type code, such as formula or blank cells, gives an empty string,
     * and so does any exception while reading. A null cell also gives "", so callers never receive
     * null.
     */
    private String getCellValue(Cell cell) {
        if (cell == null) return "";
        try {
            switch (cell.getCellType()) {
                case 1: return cell.getStringCellValue().trim(); // string cell
                case 0: // numeric cell
                    double d = cell.getNumericCellValue();
                    // Whole numbers drop the fraction, so 3.0 becomes "3" and matches digit-only
                    // checks, while 2.5 stays "2.5".
                    if (d == (long) d) return String.valueOf((long) d);
                    else return String.valueOf(d);
                case 4: return String.valueOf(cell.getBooleanCellValue()); // boolean cell
                default: return "";
            }
        } catch (Exception e) { return ""; }
    }

    /**
     * Treats null and whitespace-only text as empty, so a cell holding only spaces counts as
     * missing.
     */
    private boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
