/*
 * Maps each core form entity to the tile that represents it, one case per entity. Most tiles share
 * the entity's name. Three differ: MEMBER_ENU, CHANGE_HOUSEHOLD_HEAD and EDITED_LOCATION map to
 * MEMBER_ENUMERATION, CHANGE_HEAD and LOCATION_CORRECTION.
 */
package org.zendazo.hds.explorer.forms.list;

import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

public final class CoreTiles {

    private CoreTiles() {
    }

    /** The tile of a core form entity; null when there is none or it is unmapped. */
    public static CoreTile of(CoreFormEntity entity) {
        // Switching on a null enum throws NullPointerException, so null is answered first.
        if (entity == null) {
            return null;
        }
        switch (entity) {
            case MEMBER_ENU: return CoreTile.MEMBER_ENUMERATION;
            case EXTERNAL_INMIGRATION: return CoreTile.EXTERNAL_INMIGRATION;
            case INMIGRATION: return CoreTile.INMIGRATION;
            case CHANGE_HOUSEHOLD_HEAD: return CoreTile.CHANGE_HEAD;
            case CHANGE_PROXY_HEAD: return CoreTile.CHANGE_PROXY_HEAD;
            case HOUSEHOLD_RELOCATION: return CoreTile.HOUSEHOLD_RELOCATION;
            case HOUSEHOLD_CORRECTION: return CoreTile.HOUSEHOLD_CORRECTION;
            case INCOMPLETE_VISIT: return CoreTile.INCOMPLETE_VISIT;
            case PREGNANCY_REGISTRATION: return CoreTile.PREGNANCY_REGISTRATION;
            case PREGNANCY_VISIT: return CoreTile.PREGNANCY_VISIT;
            case PREGNANCY_OUTCOME: return CoreTile.PREGNANCY_OUTCOME;
            case OUTMIGRATION: return CoreTile.OUTMIGRATION;
            case DEATH: return CoreTile.DEATH;
            case MARITAL_RELATIONSHIP: return CoreTile.MARITAL_RELATIONSHIP;
            case MEMBER_CORRECTION: return CoreTile.MEMBER_CORRECTION;
            case CHANGE_REGION_HEAD: return CoreTile.CHANGE_REGION_HEAD;
            case MEMBER_UPDATE: return CoreTile.MEMBER_UPDATE;
            case EDITED_LOCATION: return CoreTile.LOCATION_CORRECTION;
            // An entity with no case here gets null, meaning it has no tile.
            default: return null;
        }
    }
}
