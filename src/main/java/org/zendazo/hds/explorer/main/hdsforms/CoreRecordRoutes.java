package org.zendazo.hds.explorer.main.hdsforms;

import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/**
 * Which record each collected entry was about.
 *
 * <p>Maps every core form entity to the kind of record it creates or changes.
 */
public final class CoreRecordRoutes {

    private CoreRecordRoutes() { }

    /** What a reviewed entry was about. */
    public enum Route {
        REGION,
        LOCATION,
        PRE_HOUSEHOLD,
        HOUSEHOLD,
        VISIT,
        MEMBER_ENUMERATION,
        MARITAL_RELATIONSHIP,
        INTERNAL_INMIGRATION,
        EXTERNAL_INMIGRATION,
        OUTMIGRATION,
        PREGNANCY_REGISTRATION,
        PREGNANCY_OUTCOME,
        PREGNANCY_VISIT,
        DEATH,
        CHANGE_HEAD,
        CHANGE_PROXY_HEAD,
        CHANGE_REGION_HEAD,
        INCOMPLETE_VISIT,
        HOUSEHOLD_RELOCATION,
        MEMBER_CORRECTION,
        MEMBER_UPDATE,
        LOCATION_CORRECTION,
        HOUSEHOLD_CORRECTION;

        /**
         * Whether the record can only be opened together with its visit and household.
         */
        public boolean needsVisit() {
            // These routes open without a visit and household. CHANGE_REGION_HEAD and
            // LOCATION_CORRECTION still receive the visit, which may be null. A new route whose
            // form needs the visit or household must not be listed here.
            return this != REGION
                    && this != LOCATION
                    && this != PRE_HOUSEHOLD
                    && this != HOUSEHOLD
                    && this != CHANGE_REGION_HEAD
                    && this != LOCATION_CORRECTION;
        }
    }

    /** Where an entry goes. Null when the entity has no route. */
    public static Route of(CoreFormEntity entity) {
        // Null leads open() to show the cannot-open dialog.
        if (entity == null) return null;

        switch (entity) {
            case REGION: return Route.REGION;
            case LOCATION: return Route.LOCATION;
            case PRE_HOUSEHOLD: return Route.PRE_HOUSEHOLD;
            case HOUSEHOLD: return Route.HOUSEHOLD;
            case VISIT: return Route.VISIT;

            // Some entity and route names differ, e.g. MEMBER_ENU and MEMBER_ENUMERATION. Match
            // cases by meaning, not by name.
            case MEMBER_ENU: return Route.MEMBER_ENUMERATION;
            case MARITAL_RELATIONSHIP: return Route.MARITAL_RELATIONSHIP;
            case MEMBER_CORRECTION: return Route.MEMBER_CORRECTION;

            // Plain INMIGRATION is reopened as an internal in-migration.
            case INMIGRATION: return Route.INTERNAL_INMIGRATION;
            case EXTERNAL_INMIGRATION: return Route.EXTERNAL_INMIGRATION;

            case OUTMIGRATION: return Route.OUTMIGRATION;

            case PREGNANCY_REGISTRATION: return Route.PREGNANCY_REGISTRATION;
            case PREGNANCY_OUTCOME: return Route.PREGNANCY_OUTCOME;
            case PREGNANCY_VISIT: return Route.PREGNANCY_VISIT;

            case DEATH: return Route.DEATH;

            case CHANGE_HOUSEHOLD_HEAD: return Route.CHANGE_HEAD;
            case CHANGE_PROXY_HEAD: return Route.CHANGE_PROXY_HEAD;
            case CHANGE_REGION_HEAD: return Route.CHANGE_REGION_HEAD;

            case INCOMPLETE_VISIT: return Route.INCOMPLETE_VISIT;
            case HOUSEHOLD_RELOCATION: return Route.HOUSEHOLD_RELOCATION;
            case MEMBER_UPDATE: return Route.MEMBER_UPDATE;

            // An edited location is reopened as a location correction.
            case EDITED_LOCATION: return Route.LOCATION_CORRECTION;

            case HOUSEHOLD_CORRECTION: return Route.HOUSEHOLD_CORRECTION;

            // An entity not listed here cannot be reopened. A new CoreFormEntity needs its own
            // case.
            default:
                return null;
        }
    }
}
