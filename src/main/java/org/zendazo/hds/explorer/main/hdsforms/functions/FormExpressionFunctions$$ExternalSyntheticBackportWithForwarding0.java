/*
 * Declares an empty final class that has no fields or methods.
 */
package org.zendazo.hds.explorer.main.hdsforms.functions;

public final class FormExpressionFunctions$$ExternalSyntheticBackportWithForwarding0 {}
