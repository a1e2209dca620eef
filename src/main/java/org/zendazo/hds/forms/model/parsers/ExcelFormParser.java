package org.zendazo.hds.forms.model.parsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.ColumnRepeatGroup;
import org.zendazo.hds.forms.model.FormValidationError;
import org.zendazo.hds.forms.model.FormValidationResult;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.enums.ColumnName;
import org.zendazo.hds.forms.model.enums.ColumnType;
import org.zendazo.hds.forms.model.parsers.form.model.FormOptions;

/**
 * Reads an XLSX form definition (the columns, options and settings sheets that
 * {@link ExcelFormValidator} checks) into an {@link HForm}.
 *
 * <p>Texts are taken in the device's language: a {@code label::xx} cell, for xx the language of
 * the default locale when the form is read, wins over the {@code label} cell when it is filled.
 * Likewise for {@code group_label}, {@code validation_message} and {@code form_name}.
 */
public class ExcelFormParser {

    /** The element of a repeat's items unless the settings name one for it. */
    private static final String DEFAULT_REPEAT_NODE = "item";

    /**
     * Read to the end by the first getForm call, so a second call finds nothing left.
     */
    private final InputStream inputStream;

    public ExcelFormParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Checks the definition with {@link ExcelFormValidator} and reads it.
     *
     * @throws IllegalArgumentException when the definition has errors; the message lists them
     * @throws IOException when the stream can't be read
     */
    public HForm getForm() throws IOException {
        // Read once into memory, since the validator and the reading below each need the whole file.
        byte[] bytes = IOUtils.toByteArray(inputStream);
        FormValidationResult validation = new ExcelFormValidator(bytes).validate();
        if (validation.hasErrors()) {
            throw new IllegalArgumentException(describe(validation));
        }
        // Taken once per read, so every label of one form comes from the same language; with "pt",
        // label::pt is looked up (headers are lowercased, so "Label::PT" matches too).
        String language = Locale.getDefault().getLanguage();
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Table settings = new Table(workbook.getSheet(ColumnName.SHEET_SETTINGS.getCode()), language);
            // Row 0 holds the headers. A missing second row reads as blank for every setting.
            Row settingsRow = settings.sheet.getRow(1);
            HForm form = new HForm(settings.text(settingsRow, ColumnName.FORM_ID),
                    settings.translated(settingsRow, ColumnName.FORM_NAME));
            // The repeat_xml_node setting applies only to the repeat whose name equals
            // repeat_name.
            String repeatName = settings.text(settingsRow, ColumnName.REPEAT_NAME);
            String repeatNode = settings.text(settingsRow, ColumnName.REPEAT_XML_NODE);

            FormOptions options = readOptions(new Table(workbook.getSheet(ColumnName.SHEET_OPTIONS.getCode()), language));

            Table columns = new Table(workbook.getSheet(ColumnName.SHEET_COLUMNS.getCode()), language);
            // The innermost open repeat; each new one keeps the enclosing one as its parent, so
            // end_repeat steps back out one level.
            ColumnRepeatGroup repeat = null;
            ColumnGroup page = null;
            // getLastRowNum is inclusive. Rows never written come back null and read as blank, so
            // the check below skips them.
            for (int i = 1; i <= columns.sheet.getLastRowNum(); i++) {
                Row row = columns.sheet.getRow(i);
                String name = columns.text(row, ColumnName.NAME);
                ColumnType type = ColumnType.getFrom(columns.text(row, ColumnName.TYPE));
                // A row with neither a name nor a known type is spacing. A named row of unknown
                // type still becomes a question, with a null type.
                if (name.isEmpty() && type == null) continue;

                if (type == ColumnType.START_REPEAT) {
                    // With repeat_name "members" and repeat_xml_node "member", that repeat's items
                    // are "member"; every other repeat's items are "item".
                    String node = name.equals(repeatName) && !repeatNode.isEmpty() ? repeatNode : DEFAULT_REPEAT_NODE;
                    repeat = new ColumnRepeatGroup(name, columns.translated(row, ColumnName.LABEL), node,
                            blankToNull(columns.text(row, ColumnName.REPEAT_COUNT)), repeat);
                    // Nested repeats are added to the top-level list as well; the writer writes
                    // only those without a parent there.
                    form.getColumns().add(repeat);
                    // The next question outside a repeat starts a new page, even when its group
                    // equals the page before the repeat.
                    page = null;
                } else if (type == ColumnType.END_REPEAT) {
                    repeat = repeat.getParentRepeat();
                    page = null;
                } else if (repeat != null) {
                    // Inside a repeat the group column is ignored; questions go to the innermost
                    // repeat.
                    repeat.getColumns().add(column(columns, row, name, type, options));
                } else {
                    String group = columns.text(row, ColumnName.GROUP);
                    // Consecutive rows with the same non-blank group share a page, while a blank
                    // group always opens a new one: groups a, a, blank, b, a give pages a(2),
                    // none(1), b(1), a(1).
                    if (page == null || group.isEmpty() || !group.equals(page.getName())) {
                        // The page's label comes from its first row; a blank group and a blank
                        // label become null.
                        page = new ColumnGroup(blankToNull(group), blankToNull(columns.translated(row, ColumnName.GROUP_LABEL)));
                        form.getColumns().add(page);
                    }
                    page.getColumns().add(column(columns, row, name, type, options));
                }
            }
            return form;
        }
    }

    private static FormOptions readOptions(Table table) {
        FormOptions options = new FormOptions();
        for (int i = 1; i <= table.sheet.getLastRowNum(); i++) {
            Row row = table.sheet.getRow(i);
            String list = table.text(row, ColumnName.NAME);
            // The validator lets through only rows that are all blank or have all three.
            if (list.isEmpty()) continue;
            // A value repeated within one list replaces the earlier option but keeps the earlier
            // one's position.
            options.add(list, table.text(row, ColumnName.VALUE), new FormOptions.OptionValue(
                    table.translated(row, ColumnName.LABEL),
                    blankToNull(table.text(row, ColumnName.DISPLAY_CONDITION)),
                    blankToNull(table.text(row, ColumnName.READONLY))));
        }
        return options;
    }

    /**
     * Every optional text becomes null when blank; the label stays "" instead.
     */
    private static Column column(Table table, Row row, String name, ColumnType type, FormOptions options) {
        Column column = new Column();
        column.setName(name);
        column.setType(type);
        column.setLabel(table.translated(row, ColumnName.LABEL));
        String list = table.text(row, ColumnName.OPTIONS);
        if (!list.isEmpty()) {
            // Each question gets its own copy; an options name absent from the options sheet gives
            // an empty map.
            column.setTypeOptions(options.copyOf(list));
        }
        column.setValidation(blankToNull(table.text(row, ColumnName.VALIDATION)));
        column.setValidationMessage(blankToNull(table.translated(row, ColumnName.VALIDATION_MESSAGE)));
        column.setCalculation(blankToNull(table.text(row, ColumnName.CALCULATION)));
        column.setDisplayCondition(blankToNull(table.text(row, ColumnName.DISPLAY_CONDITION)));
        column.setReadOnlyCondition(blankToNull(table.text(row, ColumnName.READONLY)));
        column.setHiddenCondition(blankToNull(table.text(row, ColumnName.HIDDEN)));
        column.setRequiredCondition(blankToNull(table.text(row, ColumnName.REQUIRED)));
        column.setDisplayStyle(blankToNull(table.text(row, ColumnName.DISPLAY_STYLE)));
        return column;
    }

    /**
     * Rows are reported 1-based as the spreadsheet shows them: getRow() 4 prints "row 5". Errors
     * without a sheet get no location.
     */
    private static String describe(FormValidationResult validation) {
        StringBuilder text = new StringBuilder("invalid form definition:");
        for (FormValidationError error : validation.getErrors()) {
            text.append("\n").append(error.getErrorCode());
            if (error.getSheetName() != null) {
                text.append(" ").append(error.getSheetName()).append(" row ").append(error.getRow() + 1);
            }
            text.append(": ").append(error.getLocalizedMessage(Locale.getDefault()));
        }
        return text.toString();
    }

    private static String blankToNull(String text) {
        return text.isEmpty() ? null : text;
    }

    /** A sheet with its headers, read as ExcelFormValidator reads them. */
    private static final class Table {

        final Sheet sheet;
        final String language;
        /** Lowercased header, with and without its "::lang" part, to column; the leftmost wins. */
        final Map<String, Integer> headers = new HashMap<>();

        Table(Sheet sheet, String language) {
            this.sheet = sheet;
            this.language = language;
            Row headerRow = sheet.getRow(0);
            // A sheet without a header row has no headers, so every lookup on it reads "".
            if (headerRow == null) return;
            for (Cell cell : headerRow) {
                // The root locale keeps lowercasing independent of the device language.
                String header = text(cell).toLowerCase(Locale.ROOT);
                if (header.isEmpty()) continue;
                headers.putIfAbsent(header, cell.getColumnIndex());
                int translation = header.indexOf("::");
                if (translation >= 0) headers.putIfAbsent(header.substring(0, translation), cell.getColumnIndex());
            }
        }

        String text(Row row, ColumnName header) {
            return text(row, header.getCode());
        }

        /** The cell in the device's language when that is filled, else the plain one. */
        String translated(Row row, ColumnName header) {
            String text = text(row, header.getCode() + "::" + language);
            return text.isEmpty() ? text(row, header.getCode()) : text;
        }

        private String text(Row row, String header) {
            Integer index = headers.get(header);
            // A missing row and an absent header both read as blank.
            return row == null || index == null ? "" : text(row.getCell(index));
        }

        /** Trimmed text; whole numbers without ".0"; "" for formulas, errors and blanks. */
        private static String text(Cell cell) {
            if (cell == null) return "";
            CellType type = cell.getCellTypeEnum();
            if (type == CellType.STRING) return cell.getStringCellValue().trim();
            if (type == CellType.BOOLEAN) return String.valueOf(cell.getBooleanCellValue());
            if (type == CellType.NUMERIC) {
                double number = cell.getNumericCellValue();
                // 3.0 gives "3", 2.5 gives "2.5". A date-formatted cell is numeric too, so it
                // reads as its serial day number.
                return number == (long) number ? String.valueOf((long) number) : String.valueOf(number);
            }
            return "";
        }
    }
}
