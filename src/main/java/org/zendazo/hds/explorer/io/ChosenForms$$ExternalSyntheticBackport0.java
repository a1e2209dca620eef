package org.zendazo.hds.explorer.io;

/**
 * Declares an empty public final class with no members.
 */
public final class ChosenForms$$ExternalSyntheticBackport0 {
}
