package org.zendazo.hds.explorer.main.details;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.enums.HouseholdType;

/**
 * Rules for a household's head (or, for an institutional household, its proxy head), and for
 * when a newly created household may still be removed.
 */
public final class HouseholdHeadRule {

    /** Which value, if any, is missing when the household is finished. */
    public enum Missing {
        /** Nothing is missing. */
        NONE,
        /** The head of household. */
        HEAD,
        /** The proxy head of an institutional household. */
        PROXY_HEAD
    }

    private HouseholdHeadRule() {
    }

    /** What is missing when the household is finished. */
    public static Missing atFinish(Household household, int membersInHousehold) {
        // No household means nothing to ask for.
        if (household == null) {
            return Missing.NONE;
        }
        // Institutional households are checked for a proxy head whether or not they were created
        // on the device.
        if (isInstitutional(household)) {
            return needsProxyHead(household) ? Missing.PROXY_HEAD : Missing.NONE;
        }
        if (!household.recentlyCreated) {
            // only households created on the device are asked for a head
            return Missing.NONE;
        }
        // Both a member and a head code are needed; a head code on a household with no members
        // still counts as missing.
        if (membersInHousehold > 0 && !StringUtil.isBlank(household.headCode)) {
            return Missing.NONE;
        }
        return Missing.HEAD;
    }

    /**
     * An institutional household needs a proxy head until either its code or its name is given.
     */
    public static boolean needsProxyHead(Household household) {
        // Either the proxy head's code or name alone is enough.
        return household != null
                && isInstitutional(household)
                && StringUtil.isBlank(household.proxyHeadCode)
                && StringUtil.isBlank(household.proxyHeadName);
    }

    /** Whether a non-institutional household has a head code. */
    public static boolean hasHead(Household household) {
        return household != null
                && !isInstitutional(household)
                && !StringUtil.isBlank(household.headCode);
    }

    /**
     * The respondent can be picked once the household has a member, and always for an
     * institutional household.
     */
    public static boolean respondentPickerCanOpen(Household household, int membersInHousehold) {
        return household != null
                && (isInstitutional(household) || membersInHousehold > 0);
    }

    /** Whether a newly created, unsent household without members may still be removed. */
    public static boolean canBeRemovedEmpty(Household household,
                                            CoreCollectedData received,
                                            int membersInHousehold) {
        // A negative member count is treated as no members.
        return household != null
                && household.recentlyCreated
                && isUnsent(household, received)
                && membersInHousehold <= 0;
    }

    /**
     * Whether neither the household's pre-registration nor its collected data has been uploaded.
     */
    public static boolean isUnsent(Household household, CoreCollectedData received) {
        // A missing collected-data record counts as sent, so such a household can never be
        // removed.
        return household != null
                && !household.preRegistrationSent
                && received != null
                && !received.uploaded;
    }

    private static boolean isInstitutional(Household household) {
        return household.type == HouseholdType.INSTITUTIONAL;
    }
}
