package org.zendazo.hds.forms.model.enums;

/**
 * The sheet names and the header names of an XLSX form definition. Headers are matched in lower
 * case, and a header {@code x::lang} is the translation of {@code x} into {@code lang}.
 */
public enum ColumnName {
    /**
     * The three sheet names. The other codes are headers, looked up against header cells
     * lowercased with the root locale, so every code here must stay lower case.
     */
    SHEET_COLUMNS("columns"),
    SHEET_OPTIONS("options"),
    SHEET_SETTINGS("settings"),

    /**
     * Headers of the columns sheet; name, value, label, display_condition and readonly also head
     * the options sheet.
     */
    NAME("name"),
    TYPE("type"),
    LABEL("label"),
    GROUP("group"),
    GROUP_LABEL("group_label"),
    REPEAT_COUNT("repeat_count"),
    OPTIONS("options"),
    VALUE("value"),
    VALIDATION("validation"),
    VALIDATION_MESSAGE("validation_message"),
    CALCULATION("calculation"),
    DISPLAY_CONDITION("display_condition"),
    DISPLAY_STYLE("display_style"),
    READONLY("readonly"),
    HIDDEN("hidden"),
    REQUIRED("required"),

    /**
     * Headers of the settings sheet, whose values are read from its second row only.
     */
    FORM_ID("form_id"),
    FORM_NAME("form_name"),
    FORM_VERSION("form_version"),
    REPEAT_NAME("repeat_name"),
    REPEAT_XML_NODE("repeat_xml_node");

    private final String code;

    ColumnName(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
