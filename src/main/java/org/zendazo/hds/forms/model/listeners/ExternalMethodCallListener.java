package org.zendazo.hds.forms.model.listeners;

/**
 * Answers the {@code call:name(args)} functions of a form's expressions that the forms library
 * does not know itself.
 */
public interface ExternalMethodCallListener {

    /**
     * @param methodName the call as written after {@code call:}, name and argument list
     * @param args the arguments, each trimmed and with its {@code ${var}} references replaced by
     *             the plain values
     * @return the result as expression text ({@code true}, {@code 'text'} or a number), or null
     *         when the function is unknown
     */
    String onFormCallMethod(String methodName, String[] args);
}
