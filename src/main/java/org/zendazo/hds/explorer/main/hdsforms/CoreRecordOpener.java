/*
 * Opens a previously collected core entry again so the user can review it. The entry's form entity
 * picks a route. The visit and household the entry was collected in are loaded, then the record
 * itself is loaded by its stored id from the shared ObjectBox database, and the matching form
 * helper is built and started. If there is no route, a required visit or household is gone, or the
 * record is absent, the user sees one info dialog and the caller gets false. The listener handed
 * to every form runs the caller's callback only after a save.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Map;

import mz.betainteractive.io.readers.FileIO;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.hdsforms.location.LocationEditRecord;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdCorrection;
import org.zendazo.hds.explorer.model.HouseholdProxyHead;
import org.zendazo.hds.explorer.model.HouseholdRelocation;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.IncompleteVisit;
import org.zendazo.hds.explorer.model.Inmigration;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.MaritalRelationship;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberCorrection;
import org.zendazo.hds.explorer.model.MemberUpdate;
import org.zendazo.hds.explorer.model.Outmigration;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyVisit;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.RegionHeadRelationship;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.widget.DialogFactory;

/**
 * Opens an entry the user made earlier, so they can review it.
 *
 * <p>The form is opened for the record the entry was about.
 */
public final class CoreRecordOpener {

    /**
     * Static helpers only, so there is nothing to construct.
     */
    private CoreRecordOpener() { }

    /**
     * Open a saved entry for review.
     *
     * @param fragment the screen the form should return to
     * @param record   the entry the user tapped
     * @param onClosed called when the form is saved; not called when it is cancelled
     * @return true when the form opened
     */
    public static boolean open(Fragment fragment, CoreCollectedData record, Runnable onClosed) {
        // A null fragment, a fragment without a context, or a null record returns false with no
        // dialog, since a dialog needs a context.
        Context context = fragment == null ? null : fragment.getContext();
        if (context == null || record == null) return false;

        // A null form entity, or one with no case in the route mapping, gives a null route and
        // ends in the cannot-open dialog.
        CoreRecordRoutes.Route route = CoreRecordRoutes.of(record.formEntity);
        if (route == null) return cannotOpen(context);

        // The visit and household the entry was collected in; either may be gone.
        Visit visit = record.visitId > 0
                ? box(Visit.class).get(record.visitId) : null;
        // The household is found by the visit's household code, taking the first match. With a
        // visitId of 0 or less, both the visit and the household stay null.
        Household household = visit != null && visit.householdCode != null
                ? box(Household.class).query(
                Household_.code.equal(visit.householdCode)).build().findFirst()
                : null;

        // Routes where needsVisit is false (region, location, pre-household, household, change
        // region head, location correction) open even when the visit or household is gone. Those
        // that use a visit then receive null for it.
        if (route.needsVisit() && (visit == null || household == null)) {
            return cannotOpen(context);
        }

        // The id of the record in the box of the route's type, for example a Death id for the
        // DEATH route.
        long entityId = record.formEntityId;
        FormUtil formUtil = null;

        // Each case leaves formUtil null when its record is not in the database, so the single
        // check after the switch covers every missing record.
        switch (route) {
            case REGION: {
                Region region = box(Region.class).get(entityId);
                if (region != null) formUtil = new RegionFormUtil(fragment, context, region, listener(onClosed));
                break;
            }
            case LOCATION: {
                Location location = box(Location.class).get(entityId);
                if (location != null) formUtil = new LocationFormUtil(fragment, context, location, listener(onClosed));
                break;
            }
            // Pre-household and household both load a Household by id but open different forms.
            case PRE_HOUSEHOLD: {
                Household pre = box(Household.class).get(entityId);
                if (pre != null) formUtil = new PreHouseholdFormUtil(fragment, context, pre, listener(onClosed));
                break;
            }
            case HOUSEHOLD: {
                Household h = box(Household.class).get(entityId);
                if (h != null) formUtil = new HouseholdFormUtil(fragment, context, h, listener(onClosed));
                break;
            }
            // The visit loaded here comes from formEntityId and may differ from the outer visit
            // loaded from record.visitId. The household comes from that outer visit.
            case VISIT: {
                Visit v = box(Visit.class).get(entityId);
                if (v != null) formUtil = new VisitFormUtil(fragment, context, household, v, listener(onClosed));
                break;
            }
            case MEMBER_ENUMERATION: {
                Member member = box(Member.class).get(entityId);
                if (member != null) formUtil = new MemberEnumerationFormUtil(fragment, context, visit, household, member, listener(onClosed));
                break;
            }
            case MARITAL_RELATIONSHIP: {
                MaritalRelationship marital = box(MaritalRelationship.class).get(entityId);
                if (marital != null) formUtil = new MaritalRelationshipFormUtil(fragment, context, visit, marital, listener(onClosed));
                break;
            }
            case MEMBER_CORRECTION: {
                MemberCorrection mc = box(MemberCorrection.class).get(entityId);
                if (mc != null) formUtil = new MemberCorrectionFormUtil(fragment, context, visit, mc, listener(onClosed));
                break;
            }
            case INTERNAL_INMIGRATION: {
                Inmigration im = box(Inmigration.class).get(entityId);
                if (im != null) formUtil = new InternalInMigrationFormUtil(fragment, context, visit, household, im, listener(onClosed));
                break;
            }
            // Internal and external in-migration read the same Inmigration box and differ only in
            // the form they open.
            case EXTERNAL_INMIGRATION: {
                Inmigration im = box(Inmigration.class).get(entityId);
                if (im != null) formUtil = new ExternalInMigrationFormUtil(fragment, context, visit, household, im, listener(onClosed));
                break;
            }
            case OUTMIGRATION: {
                Outmigration om = box(Outmigration.class).get(entityId);
                if (om != null) formUtil = new OutmigrationFormUtil(fragment, context, visit, household, om, listener(onClosed));
                break;
            }
            case PREGNANCY_REGISTRATION: {
                PregnancyRegistration pr = box(PregnancyRegistration.class).get(entityId);
                if (pr != null) formUtil = new PregnancyRegistrationFormUtil(fragment, context, visit, household, pr, listener(onClosed));
                break;
            }
            case PREGNANCY_OUTCOME: {
                PregnancyOutcome po = box(PregnancyOutcome.class).get(entityId);
                if (po != null) formUtil = new PregnancyOutcomeFormUtil(fragment, context, visit, household, po, listener(onClosed));
                break;
            }
            case PREGNANCY_VISIT: {
                PregnancyVisit pv = box(PregnancyVisit.class).get(entityId);
                if (pv != null) formUtil = new PregnancyVisitFormUtil(fragment, context, visit, household, pv, listener(onClosed));
                break;
            }
            case DEATH: {
                Death death = box(Death.class).get(entityId);
                if (death != null) formUtil = new DeathFormUtil(fragment, context, visit, household, death, listener(onClosed));
                break;
            }
            case CHANGE_HEAD: {
                HeadRelationship hr = box(HeadRelationship.class).get(entityId);
                if (hr != null) formUtil = new ChangeHeadFormUtil(fragment, context, visit, household, hr, listener(onClosed));
                break;
            }
            case CHANGE_PROXY_HEAD: {
                HouseholdProxyHead proxyHead = box(HouseholdProxyHead.class).get(entityId);
                if (proxyHead != null) formUtil = new ChangeProxyHeadFormUtil(fragment, context, visit, household, proxyHead, listener(onClosed));
                break;
            }
            // A region head change also needs the region found by the code saved on the
            // relationship. If either one is missing, the form does not open.
            case CHANGE_REGION_HEAD: {
                RegionHeadRelationship rhr = box(RegionHeadRelationship.class).get(entityId);
                Region region = rhr == null || rhr.regionCode == null ? null
                        : box(Region.class).query(
                        Region_.code.equal(rhr.regionCode)).build().findFirst();
                if (rhr != null && region != null) formUtil = new ChangeRegionHeadFormUtil(fragment, context, region, visit, household, rhr, listener(onClosed));
                break;
            }
            case INCOMPLETE_VISIT: {
                IncompleteVisit iv = box(IncompleteVisit.class).get(entityId);
                if (iv != null) formUtil = new IncompleteVisitFormUtil(fragment, context, visit, iv, listener(onClosed));
                break;
            }
            case MEMBER_UPDATE: {
                MemberUpdate mu = box(MemberUpdate.class).get(entityId);
                if (mu != null) formUtil = new MemberUpdateFormUtil(fragment, context, visit, mu, listener(onClosed));
                break;
            }
            case HOUSEHOLD_RELOCATION: {
                HouseholdRelocation hr = box(HouseholdRelocation.class).get(entityId);
                if (hr != null) formUtil = new HouseholdRelocationFormUtil(fragment, context, visit, household, hr, listener(onClosed));
                break;
            }
            // A correction saved with "no longer exists" set is not reopened and falls through to
            // the cannot-open dialog. The factory also receives the entry itself.
            case LOCATION_CORRECTION: {
                Location location = box(Location.class).get(entityId);
                if (location != null && !recordsNoLongerExists(record)) {
                    formUtil = LocationFormUtil.correctInVisit(fragment, context, location, visit, record, listener(onClosed));
                }
                break;
            }
            case HOUSEHOLD_CORRECTION: {
                HouseholdCorrection hc = box(HouseholdCorrection.class).get(entityId);
                if (hc != null) formUtil = new HouseholdCorrectionFormUtil(fragment, context, visit, household, hc, listener(onClosed));
                break;
            }
            // Every current route has a case, so this only catches a route added later without
            // one. That route would end in the cannot-open dialog.
            default:
                break;
        }

        // True means the form was started, not that it was saved. The save is reported through the
        // listener.
        if (formUtil == null) return cannotOpen(context);
        formUtil.collect();
        return true;
    }

    /** Read the "no longer exists" flag saved with the location correction. */
    private static boolean recordsNoLongerExists(CoreCollectedData record) {
        // An entry with no saved form file counts as a location that still exists.
        if (record.formFilename == null) return false;

        // The whole saved form file is read and parsed into key/value pairs before the flag is
        // looked up.
        Map<String, String> data = LocationEditRecord.read(
                new FileIO(record.formFilename).readFile());

        // An absent value gives false, and "TRUE" counts as true.
        return "true".equalsIgnoreCase(data.get("noLongerExists"));
    }

    /**
     * Each lookup asks the shared database for the box of the given type.
     */
    private static <T> Box<T> box(Class<T> type) {
        return ObjectBoxDatabase.get().boxFor(type);
    }

    /**
     * Returns false so that callers can return this call's result directly after the dialog is
     * shown.
     */
    private static boolean cannotOpen(Context context) {
        DialogFactory.createMessageInfo(context,
                R.string.show_collected_cant_open_title_lbl,
                R.string.show_collected_cant_open_msg_lbl).show();
        return false;
    }

    /** A listener that runs onClosed after the form is saved. */
    private static <T> FormUtilListener<T> listener(Runnable onClosed) {
        // T is inferred at each call site from the form helper's constructor, so one factory
        // serves every record type.
        return new FormUtilListener<T>() {
            @Override
            public void onNewEntityCreated(T entity, Map<String, Object> formJsonData) {
                // A new entity saved from the review form also counts as a save. A null onClosed
                // is ignored.
                if (onClosed != null) onClosed.run();
            }

            @Override
            public void onEntityEdited(T entity, Map<String, Object> formJsonData) {
                // Saving an edit triggers the same callback as creating a new entity.
                if (onClosed != null) onClosed.run();
            }

            @Override
            public void onFormCancelled() {
                // Nothing was saved, so there is nothing to reload.
            }
        };
    }
}
