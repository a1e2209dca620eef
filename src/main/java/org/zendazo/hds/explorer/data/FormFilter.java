/*
 * Five constants with no state; ordinal and values() follow declaration order.
 */
package org.zendazo.hds.explorer.data;

public enum FormFilter {
    REGION,
    HOUSEHOLD,
    HOUSEHOLD_HEAD,
    MEMBER,
    FOLLOW_UP
}
