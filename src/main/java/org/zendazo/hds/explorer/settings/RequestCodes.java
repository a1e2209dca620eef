/*
 * Plain int constants, each with a distinct value, so a result handler can match the code it
 * receives to exactly one launch or request.
 */
package org.zendazo.hds.explorer.settings;

/**
 * Identifiers linking activity launches and permission requests to their results.
 */
public class RequestCodes {
    public static final int SCAN_BARCODE = 100;
    public static final int NEARBY_LOCATION_PERMISSION = 101;
    /**
     * Detail-screen codes are grouped in tens by what they open: region in the 20s, household in
     * the 30s, member in the 40s.
     */
    public static final int REGION_DETAILS_FROM_TRACKING_LIST_DETAILS = 20;
    public static final int HOUSEHOLD_DETAILS_FROM_TRACKING_LIST_DETAILS = 30;
    public static final int HOUSEHOLD_DETAILS_FROM_HFILTER_NEW_HOUSEHOLD = 31;
    public static final int MEMBER_DETAILS_FROM_TRACKING_LIST_DETAILS = 41;
}
