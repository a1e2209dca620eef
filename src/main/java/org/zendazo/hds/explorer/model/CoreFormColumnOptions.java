package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * One option of a select question of a core form, as configured on the server.
 */
@Entity
public class CoreFormColumnOptions {

    /**
     * Nothing keeps options unique, so putting a new object with equal values adds another row.
     */
    @Id
    public long id;

    public String formName;

    public String columnCode;

    public String columnName;

    public String optionValue;

    public String optionLabel;

    public String optionLabelCode;
}
