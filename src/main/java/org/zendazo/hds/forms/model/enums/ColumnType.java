package org.zendazo.hds.forms.model.enums;

/**
 * The type of a question, as written in the {@code type} cell of a definition's columns sheet.
 *
 * <p>The metadata types are answered by the form itself rather than by the worker:
 * {@link #INSTANCE_ID}, {@link #DEVICE_ID}, {@link #COLLECTED_BY}, {@link #START_TIMESTAMP} and
 * {@link #END_TIMESTAMP} are filled when the instance is written. A {@link #GPS} answer is saved
 * as four elements, {@code <name>Lat}, {@code <name>Lon}, {@code <name>Alt} and
 * {@code <name>Acc}. {@link #START_REPEAT} and {@link #END_REPEAT} only bracket the questions of
 * a repeat and hold no answer.
 */
public enum ColumnType {
    /**
     * Codes must stay unique, since getFrom returns the first constant in declaration order whose
     * code matches.
     */
    STRING("string"),
    INTEGER("integer"),
    DECIMAL("decimal"),
    DATE("date"),
    DATETIME("datetime"),
    TIME("time"),
    TIMESTAMP("timestamp"),
    START_TIMESTAMP("start_timestamp"),
    END_TIMESTAMP("end_timestamp"),
    SELECT("select"),
    MULTI_SELECT("multi_select"),
    BARCODE("barcode"),
    GPS("gps"),
    INSTANCE_ID("instance_id"),
    DEVICE_ID("device_id"),
    COLLECTED_BY("collected_by"),
    START_REPEAT("start_repeat"),
    END_REPEAT("end_repeat");

    private final String code;

    ColumnType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type written as {@code code}, matched exactly; null for a blank or unknown code. */
    public static ColumnType getFrom(String code) {
        // A null code gives null too, because equals is called on the constant's code and never on
        // the argument.
        for (ColumnType type : values()) {
            // Case matters: a cell reading "String" finds nothing, and the parser then keeps the
            // row as a question of null type when its name is filled.
            if (type.code.equals(code)) return type;
        }
        return null;
    }
}
