/*
 * Forwards each Location accepted as a Consumer to the held HouseholdVisitFragment's
 * location-correction handler.
 */
package org.zendazo.hds.explorer.fragment.household.details;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.zendazo.hds.explorer.model.Location;

public final class HouseholdVisitFragment$$ExternalSyntheticLambda17 implements Consumer {
    public final HouseholdVisitFragment f$0;

    public HouseholdVisitFragment$$ExternalSyntheticLambda17(HouseholdVisitFragment householdVisitFragment) {
        this.f$0 = householdVisitFragment;
    }

    @Override
    public final void accept(Object obj) {
        // A non-Location argument fails here with ClassCastException before the fragment is
        // reached.
        this.f$0._lambda$onLocationCorrectionClicked$13$org_zendazo_hds_explorer_fragment_household_details_HouseholdVisitFragment((Location) obj);
    }

    public Consumer andThen(Consumer consumer) {
        // Delegates to the shared default andThen, which runs this consumer before the given one.
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
