/*
 * Single-method callback: an implementer runs its action when execute() is called.
 */
package org.zendazo.hds.explorer.listeners;

public interface ActionListener {
    void execute();
}
