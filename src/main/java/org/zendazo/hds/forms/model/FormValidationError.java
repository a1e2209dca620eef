/*
 * Holds one validation finding: severity, error code, an optional sheet/row/column position, and a
 * resource-bundle key plus arguments. The key and arguments become text only when
 * getLocalizedMessage is called with a locale. With the short constructor, sheetName stays null
 * and row and column stay 0.
 */
package org.zendazo.hds.forms.model;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class FormValidationError {

    private String sheetName;
    private int row;
    private int column;
    private FormValidationResult.Severity severity;
    private String messageKey; // key in bundle
    private String errorCode;
    private Object[] messageArgs; // optional args

    public FormValidationError(FormValidationResult.Severity severity, String messageKey, String errorCode, Object... messageArgs) {
        this.severity = severity;
        this.messageKey = messageKey;
        this.errorCode = errorCode;
        this.messageArgs = messageArgs;
    }

    public FormValidationError(FormValidationResult.Severity severity, String sheetName, int row, int column,
                               String messageKey, String errorCode, Object... messageArgs) {
        // Delegates first so the shared fields are set before the position is added.
        this(severity, messageKey, errorCode, messageArgs);
        this.sheetName = sheetName;
        this.row = row;
        this.column = column;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public FormValidationResult.Severity getSeverity() {
        return severity;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Loads the "i18n/messages" bundle for the given locale on every call, then fills the
     * placeholders from messageArgs. For example, a pattern such as "Row {0} empty" with args 5
     * gives "Row 5 empty".
     */
    public String getLocalizedMessage(Locale locale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("i18n/messages", locale);
            String pattern = bundle.getString(messageKey);
            return MessageFormat.format(pattern, messageArgs);
        } catch (Exception e){
            return "Error: "+messageKey+" (missing translation)";
        }

    }
}
