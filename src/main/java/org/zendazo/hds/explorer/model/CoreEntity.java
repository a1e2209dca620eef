package org.zendazo.hds.explorer.model;

/**
 * An entity written by a core form: it carries the collected id of the form record that made or
 * last changed it, and whether it was created on this tablet.
 */
public interface CoreEntity {

    /**
     * The store id, separate from the collected id string.
     */
    long getId();

    String getCollectedId();

    boolean isRecentlyCreated();

    String getRecentlyCreatedUri();
}
