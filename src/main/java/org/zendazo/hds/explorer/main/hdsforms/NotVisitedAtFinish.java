/*
 * Records each member left unvisited when a visit ends by silently filling and saving a
 * "rawIncompleteVisit" core form, then storing an IncompleteVisit record and its CoreCollectedData
 * entry in ObjectBox. unavailable lets a caller check beforehand whether that form can be used.
 * record handles members one at a time: it preloads visit, household, member and reason values,
 * saves the form without showing it, and then builds the database records inside CoreRecordSave.
 * The first member that fails stops the loop, and members already handled stay recorded.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;
import android.util.Log;

import io.objectbox.Box;

import java.util.List;

import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreFormExtension;
import org.zendazo.hds.explorer.model.CoreFormExtension_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.IncompleteVisit;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;
import org.zendazo.hds.forms.main.FormFragment;
import org.zendazo.hds.forms.main.SilentFormSave;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;

/**
 * Records the members not visited when a visit is finished.
 */
public final class NotVisitedAtFinish {

    private NotVisitedAtFinish() {}

    /**
     * Returns null when there are no codes to record or when the form is available. Otherwise it
     * returns the availability result, so the caller gets the reason the form cannot be used.
     */
    public static CoreFormDefinitions.Availability unavailable(List<String> codes,
                                                        CoreFormDefinitions.Store store) {
        if (codes == null || codes.isEmpty()) return null;
        CoreFormDefinitions.Availability availability = CoreFormDefinitions.availability(
                "rawIncompleteVisit", null, store);
        return availability.isAvailable() ? null : availability;
    }

    /**
     * Returns false on a null visit, reason or member list, or on the first member that cannot be
     * saved. Returns true only when every member was saved; an empty list gives true without the
     * form ever being looked up.
     */
    public static boolean record(Context context, Visit visit, Household household, List<Member> members, IncompleteVisitReason reason) {
        if (visit == null || reason == null || members == null) {
            return false;
        }

        User user = Bootstrap.getCurrentUser();
        String deviceId = deviceId(context);
        Box<IncompleteVisit> box = ObjectBoxDatabase.get().boxFor(IncompleteVisit.class);
        // Looked up once and shared by every member's record; if no extension matches, findFirst
        // yields null and that null becomes the link target.
        CoreFormExtension extension = ObjectBoxDatabase.get().boxFor(CoreFormExtension.class)
                .query(CoreFormExtension_.formEntity.equal(CoreFormEntity.INCOMPLETE_VISIT.code))
                .build().findFirst();

        for (Member member : members) {
            // Fetched again for each member, so a missing form fails on the first member before
            // anything is saved.
            HForm form = FormUtil.coreForm("rawIncompleteVisit");
            if (form == null) {
                Log.e("visit", "finish visit: the member not visited form is not on this tablet; " + member.code + " was not recorded on " + visit.code);
                return false;
            }

            PreloadMap preloadedValues = new PreloadMap();
            preloadedValues.put("visitCode", visit.code);
            preloadedValues.put("householdCode", visit.householdCode);
            preloadedValues.put("memberCode", member.code);
            preloadedValues.put("memberName", member.name);
            preloadedValues.put("reason", reason.code);

            // The callback runs on the form's values: it sets collectedHouseholdId only when a
            // household was passed, and sets collectedMemberId whenever that column exists.
            SilentFormSave.Result saved = SilentFormSave.save(form, Bootstrap.getSupportedCalendar(),
                    Bootstrap.getInstancesPath(context), user == null ? null : user.username, deviceId,
                    preloadedValues, values -> {
                        ColumnValue collectedHouseholdId = values.get("collectedHouseholdId");
                        ColumnValue collectedMemberId = values.get("collectedMemberId");
                        if (collectedHouseholdId != null && household != null) {
                            collectedHouseholdId.setValue(household.collectedId);
                        }
                        if (collectedMemberId != null) collectedMemberId.setValue(member.collectedId);
                    }, true);

            if (saved == null) {
                Log.e("visit", "finish visit: member " + member.code + " could not be recorded as not visited on " + visit.code);
                return false;
            }
            // The saved form's "id" value becomes the collected id of the IncompleteVisit, tying
            // the database record to the form instance.
            String collectedId = saved.values.get("id").getValue();

            try {
                // The supplier stores the IncompleteVisit first, so the collected-data entry built
                // next can reference it, then stamps that entry with the form and the collector
                // before returning it.
                CoreRecordSave.save(ObjectBoxDatabase.get(), saved.xml.getFilename(), () -> {
                    IncompleteVisit incompleteVisit = IncompleteVisitRecords.incompleteVisit(visit.code, member.code, reason, null, collectedId, saved.xml.getFilename());
                    box.put(incompleteVisit);
                    CoreCollectedData collected = IncompleteVisitRecords.collectedData(visit.id, incompleteVisit, member.code, member.name, saved.xml.getFormUuid(), saved.xml.getFilename());
                    collected.extension.setTarget(extension);
                    CoreFormDefinitions.stamp(collected, form);
                    CollectorStamp.finish(collected, null, user == null ? null : user.username);
                    return collected;
                });
            } catch (RuntimeException e) {
                Log.e("visit", "finish visit: member " + member.code + " could not be recorded as not visited on " + visit.code, e);
                return false;
            }
        }
        return true;
    }

    /**
     * A failed read is logged and null is passed on, so the form is still saved without a device
     * id.
     */
    private static String deviceId(Context context) {
        try {
            return FormFragment.readDeviceId(context);
        } catch (Exception e) {
            Log.e("visit", "finish visit: the device id could not be read", e);
            return null;
        }
    }
}
