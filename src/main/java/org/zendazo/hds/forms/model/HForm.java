package org.zendazo.hds.forms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A form definition as parsed from its XLSX file: its id and name and its pages of questions.
 *
 * <p>Equality is identity, so callers may key maps by the form they opened.
 */
public class HForm {

    /**
     * Final, unlike the name: it is the root of every saved instance, and SilentFormSave starts
     * the instance file name with it.
     */
    private final String formId;
    private String formName;
    private String customTitle;
    private boolean readonly;
    private final List<ColumnGroup> columns = new ArrayList<>();

    public HForm(String formId, String formName) {
        this.formId = formId;
        this.formName = formName;
    }

    /** The id, which is also the root element of every saved instance. */
    public String getFormId() {
        return formId;
    }

    /** The name shown in the form's bar. */
    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    /** A title the app gives the form in place of its own name; null when none. */
    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    /** Whether the form is only shown, never answered or saved. */
    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * The live list of pages in sheet order; repeats are {@link ColumnRepeatGroup}s, nested ones
     * listed after the repeat that holds them.
     */
    public List<ColumnGroup> getColumns() {
        return columns;
    }

    /** The question of that name, in any page or repeat; null when the form has none. */
    public Column getColumn(String name) {
        // Pages are searched in list order, so if a name appears in two pages, the first one wins.
        for (ColumnGroup group : columns) {
            for (Column column : group.getColumns()) {
                if (column.getName().equals(name)) return column;
            }
        }
        return null;
    }

    /** Whether an element of the saved XML with this name holds the items of a repeat. */
    public boolean isRepeatColumnName(String xmlNodeName) {
        for (ColumnGroup group : columns) {
            // Compared with the repeat's group name, not with its item node name.
            if (group instanceof ColumnRepeatGroup
                    && ((ColumnRepeatGroup) group).getGroupName().equals(xmlNodeName)) {
                return true;
            }
        }
        return false;
    }
}
