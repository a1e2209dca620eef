/*
 * Deletes a core record that is still waiting to be sent and reverts what it did to the store.
 * confirmDelete checks the upload status and asks the user first; deleteRecord then works inside
 * CoreRecordSave.delete. Within that callback the changes are undone using the saved entity
 * states, then the record the form created is removed, then the saved states and the
 * CoreCollectedData row, and the answer file paths are queued in the supplied list. Saved states
 * are found by form entity code, collected id and object key, and their JSON is decoded to a
 * string map. Households touched by an undone relocation have their ends refreshed at the end.
 */
package org.zendazo.hds.explorer.fragment.showcollected.utilities;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.HouseholdEnds;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordSave;
import org.zendazo.hds.explorer.main.hdsforms.HouseholdCorrectionFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.HouseholdCorrectionValues;
import org.zendazo.hds.explorer.main.hdsforms.HouseholdRelocationFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.MemberCorrectionFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.correction.MemberCorrectionCascade;
import org.zendazo.hds.explorer.main.hdsforms.pregnancy.LostToFollowUp;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.HouseholdCorrection;
import org.zendazo.hds.explorer.model.HouseholdRelocation;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.MemberCorrection;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyVisit;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState_;
import org.zendazo.hds.explorer.widget.DialogFactory;

/**
 * Deletes a saved core record that was not sent: its row, its answer files and the record it
 * made, and puts back what that record changed in the store, from the state the form kept of
 * what it replaced. All store changes go in one transaction; the files go once it has committed.
 */
public class CoreCollectedDataDeletionUtil {

    private final Context context;
    private final BoxStore store;

    public CoreCollectedDataDeletionUtil(Context context) {
        this.context = context;
        this.store = ObjectBoxDatabase.get();
    }

    /**
     * Asks before deleting a record that is still waiting to be sent; a sent one stays, since
     * the server holds it.
     *
     * @return whether the question was asked
     */
    public boolean confirmDelete(CoreCollectedData collectedData, Runnable onDeleted) {
        // A record that has been sent or is not pending is left alone: no dialog, a false result
        // and no callback.
        if (!CoreUploadStatus.isPending(collectedData.uploaded, collectedData.uploadedWithError)) {
            return false;
        }
        Resources resources = context.getResources();
        // The plural resources are read with a count of one to get the singular wording.
        DialogFactory dialog = DialogFactory.createMessageYN(context,
                resources.getQuantityString(R.plurals.show_collected_data_delete_title_lbl, 1, 1),
                resources.getQuantityString(R.plurals.show_collected_data_delete_msg_lbl, 1),
                new DialogFactory.OnYesNoClickListener() {
                    @Override public void onYesClicked() {
                        // Deletion runs before the callback, so a list reloaded from it no longer
                        // shows the record.
                        deleteRecord(collectedData);
                        onDeleted.run();
                    }
                    @Override public void onNoClicked() { }
                });
        dialog.setYesText(R.string.dialog_bt_delete);
        dialog.setDestructive(true);
        dialog.show();
        return true;
    }

    public void deleteRecord(CoreCollectedData collectedData) {
        // Filled by undo inside the callback and read only after CoreRecordSave.delete returns.
        List<String> householdsChanged = new ArrayList<>();

        CoreRecordSave.delete(store, files -> {
            // Without a form entity, only the row and its files are removed.
            if (collectedData.formEntity != null) {
                // undo must come first: it reads the form's record and its saved states, which the
                // next two steps delete.
                undo(collectedData.formEntity, collectedData.formEntityId, householdsChanged);
                removeEntity(collectedData.formEntity, collectedData.formEntityId);
                // Removes every saved state of this record, whatever its object key, not only the
                // ones undo read.
                savedStates().query(SavedEntityState_.formEntity.equal(collectedData.formEntity.code)
                        .and(SavedEntityState_.collectedId.equal(collectedData.formEntityId))).build().remove();
            }
            store.boxFor(CoreCollectedData.class).remove(collectedData.id);

            // Both the answer file and the extension file are queued; a null path is skipped.
            for (String path : new String[]{collectedData.formFilename, collectedData.extensionCollectedFilepath}) {
                if (path != null) {
                    files.add(new File(path));
                }
            }
        });

        // A relocation moved residents: the households' ends follow their residencies again.
        HouseholdEnds.get().refresh(householdsChanged);
    }

    /** Puts back what the record changed, for the forms that kept it. */
    private void undo(CoreFormEntity formEntity, long entityId, List<String> householdsChanged) {
        // Only these four kinds are reverted; any other kind falls to default and is only deleted,
        // including a pregnancy registration, which removeEntity still removes.
        switch (formEntity) {
            case HOUSEHOLD_RELOCATION: {
                HouseholdRelocation relocation = store.boxFor(HouseholdRelocation.class).get(entityId);
                // If the relocation record is already gone, nothing is undone and no household is
                // queued for refresh.
                if (relocation == null) return;
                Box<Household> households = store.boxFor(Household.class);
                Household household = Queries.getHouseholdByCode(households, relocation.householdCode);
                HouseholdRelocationFormUtil.undo(household,
                        stateMap(formEntity, entityId, HouseholdRelocationFormUtil.SAVED_ENTITY_OBJECT_KEY),
                        households, store.boxFor(Residency.class), store.boxFor(HeadRelationship.class),
                        store.boxFor(Member.class));
                // Both the origin household's code and, when set, destinationHouseholdId are
                // queued for the end refresh after deletion.
                householdsChanged.add(relocation.householdCode);
                if (relocation.destinationHouseholdId != null) {
                    householdsChanged.add(relocation.destinationHouseholdId);
                }
                return;
            }
            case HOUSEHOLD_CORRECTION: {
                HouseholdCorrection correction = store.boxFor(HouseholdCorrection.class).get(entityId);
                SavedEntityState state = savedState(formEntity, entityId, HouseholdCorrectionFormUtil.SAVED_STATE_KEY);
                Box<Household> households = store.boxFor(Household.class);
                Household household = correction == null ? null
                        : Queries.getHouseholdByCode(households, correction.householdCode);
                // Without the saved state or the household, nothing is restored and the correction
                // is simply deleted.
                if (state == null || household == null) return;
                HouseholdCorrectionValues before = HouseholdCorrectionFormUtil.savedValues(mapOf(state));
                before.restoreTo(household);
                // The restored values are saved before the residents are updated, so they copy the
                // restored name.
                households.put(household);
                // the residents carry the household's name by copy
                Box<Member> members = store.boxFor(Member.class);
                List<Member> residents = Queries.getHouseholdResidents(store.boxFor(Residency.class), members, household.code);
                for (Member resident : residents) {
                    resident.householdName = household.name;
                }
                members.put(residents);
                return;
            }
            case MEMBER_CORRECTION: {
                // stateMap never returns null, so a missing state gives an empty map and a null
                // previous value here.
                Map<String, String> state = stateMap(formEntity, entityId, MemberCorrectionFormUtil.SAVED_STATE_KEY);
                MemberCorrectionCascade.restore(store,
                        MemberCorrectionCascade.Previous.fromJson(state.get(MemberCorrectionFormUtil.SAVED_PREVIOUS_KEY)));
                return;
            }
            case PREGNANCY_VISIT: {
                Map<String, String> state = stateMap(formEntity, entityId, LostToFollowUp.SAVED_STATE_KEY);
                // The same key names both the saved state and its map entry; the value is the
                // registration id as text, trimmed and parsed, so " 42" gives 42 and non-numeric
                // text throws NumberFormatException.
                String pregnancyId = state.get(LostToFollowUp.SAVED_STATE_KEY);
                if (pregnancyId == null) return;
                Box<PregnancyRegistration> pregnancies = store.boxFor(PregnancyRegistration.class);
                PregnancyRegistration pregnancy = pregnancies.get(Long.parseLong(pregnancyId.trim()));
                LostToFollowUp.reopen(pregnancy);
                // The registration is written back only when it still exists.
                if (pregnancy != null) {
                    pregnancies.put(pregnancy);
                }
                return;
            }
            default:
        }
    }

    /** The record the form made; other kinds of record are left in place. */
    private void removeEntity(CoreFormEntity formEntity, long entityId) {
        Class<?> type;
        switch (formEntity) {
            case HOUSEHOLD_RELOCATION: type = HouseholdRelocation.class; break;
            case HOUSEHOLD_CORRECTION: type = HouseholdCorrection.class; break;
            case MEMBER_CORRECTION: type = MemberCorrection.class; break;
            case PREGNANCY_REGISTRATION: type = PregnancyRegistration.class; break;
            case PREGNANCY_VISIT: type = PregnancyVisit.class; break;
            default: return;
        }
        // Deletes by id in the box chosen above; kinds not listed returned without touching the
        // store.
        store.boxFor(type).remove(entityId);
    }

    private Box<SavedEntityState> savedStates() {
        return store.boxFor(SavedEntityState.class);
    }

    private SavedEntityState savedState(CoreFormEntity formEntity, long entityId, String key) {
        // All three fields must match; findFirst gives null when no state was kept.
        return savedStates().query(SavedEntityState_.formEntity.equal(formEntity.code)
                .and(SavedEntityState_.collectedId.equal(entityId))
                .and(SavedEntityState_.objectKey.equal(key))).build().findFirst();
    }

    /** The saved values; empty when nothing was saved. */
    private Map<String, String> stateMap(CoreFormEntity formEntity, long entityId, String key) {
        return mapOf(savedState(formEntity, entityId, key));
    }

    private static Map<String, String> mapOf(SavedEntityState state) {
        // A missing state or missing JSON yields a new empty mutable map instead of null.
        if (state == null || state.objectGsonValue == null) {
            return new HashMap<>();
        }
        // The anonymous TypeToken subclass keeps the Map<String, String> type, so Gson builds a
        // string-to-string map.
        return new Gson().fromJson(state.objectGsonValue, new TypeToken<Map<String, String>>() { }.getType());
    }
}
