package org.zendazo.hds.explorer.io.datasharing;

import java.util.List;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;

/**
 * The regions, households and members one tablet hands to another in a shareddata message.
 */
public class SharedData {

    private final List<Region> regions;
    private final List<Household> households;

    public SharedData(List<Region> regions, List<Household> households, List<Member> members) {
        // The lists are kept as passed, so the getters return the caller's own lists.
        this.regions = regions;
        this.households = households;
        // Members are not kept: the message always carries an empty members element.
    }

    public List<Region> getRegions() {
        return regions;
    }

    public List<Household> getHouseholds() {
        return households;
    }
}
