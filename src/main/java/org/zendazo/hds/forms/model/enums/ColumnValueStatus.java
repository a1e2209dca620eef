package org.zendazo.hds.forms.model.enums;

/**
 * Where the value a question holds came from. A question whose value was not typed or chosen by
 * the worker has no status.
 */
public enum ColumnValueStatus {
    /**
     * The sole value, so a status is either this one or absent.
     */
    FROM_USER_INPUT
}
