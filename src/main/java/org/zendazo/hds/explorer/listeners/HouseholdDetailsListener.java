/*
 * Callback for refreshing household details. The two visit callbacks have empty defaults, so an
 * implementer overrides only the ones it needs.
 */
package org.zendazo.hds.explorer.listeners;

import org.zendazo.hds.explorer.model.Visit;

public interface HouseholdDetailsListener {
    void updateHouseholdDetails();
    default void onVisitClosedNotPossible(Visit lastVisit) { }

    /**
     * Progress of a long-running visit operation.
     */
    default void onVisitProgressChanged(int visitTableProgress, int visitTableSize,
                                        int totalProgress, int totalSize) { }
}
