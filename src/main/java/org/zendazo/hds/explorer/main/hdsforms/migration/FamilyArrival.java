package org.zendazo.hds.explorer.main.hdsforms.migration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.objectbox.Box;

import j$.util.DesugarCollections;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Inmigration;
import org.zendazo.hds.explorer.model.Inmigration_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.temporal.InMigrationType;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState_;

/**
 * The arrival answers of an external in-migration that are shared with the
 * other members arriving with the same family, keyed by control name and
 * stored as a {@link SavedEntityState} of the in-migration.
 */
public final class FamilyArrival {

    private FamilyArrival() {
    }

    /** Key of the saved state that holds the family answers. */
    public static final String STATE_KEY = "extimgFamilyAnswers";

    public interface Answers {
        String valueOf(String name);
    }

    /** The control holding the kebele within the HDSS the family came from. */
    public static final String FROM_SITE_KEBELE = "inmigrationWithinHdss";

    /** Answers of {@link #FROM_SITE_KEBELE} that name no kebele: not from this HDSS, refused, don't know. */
    private static final List<String> RETURN_KEBELE_ANSWERS = Arrays.asList("0", "888", "999");

    /** The arrival date is kept in the same map under this key. */
    public static final String MOVE_DATE = "moveDate";

    /** The arrival date plus the answers copied from the family. */
    public static final List<String> COPIED = DesugarCollections.unmodifiableList(Arrays.asList(MOVE_DATE,
            FROM_SITE_KEBELE, "inmigrationReason", "inmigrationReasonOther", "inmigrantPreviousLocation",
            "inmigrantPreviousResidenceType"));

    /**
     * Collect the non-blank copied answers, trimmed; the move date is
     * formatted as a Gregorian year-month-day.
     */
    public static Map<String, String> answersOf(Answers answers, Date moveDate) {
        // A LinkedHashMap keeps entries in COPIED order, with the move date first.
        Map<String, String> result = new LinkedHashMap<>();

        for (String control : COPIED) {

            // The move date comes from the parameter and never from answers, so answers.valueOf is
            // not asked for MOVE_DATE.
            String value = MOVE_DATE.equals(control)
                    ? (moveDate == null ? null : DateUtil.formatGregorianYMD(moveDate))
                    : answers.valueOf(control);

            if (!StringUtil.isBlank(value)) {
                // Only non-blank values are stored, so a control with no answer is absent from the
                // map rather than mapped to "".
                result.put(control, value.trim());
            }
        }

        return result;
    }

    /**
     * The answers to seed a member's form with. On a relocation, a family
     * answer of {@link #FROM_SITE_KEBELE} that names a real kebele is left out;
     * only the no-kebele answers are carried over.
     */
    public static Map<String, String> forMember(Map<String, String> familyAnswers, boolean relocation) {
        Map<String, String> seeds = new LinkedHashMap<>();
        // A null map gives an empty, mutable map, so callers can always add to the result.
        if (familyAnswers == null) return seeds;

        for (String control : COPIED) {
            String value = familyAnswers.get(control);
            if (StringUtil.isBlank(value)) continue;

            // On a relocation a real kebele from the family is skipped. "0", "888" and "999" are
            // still seeded. Values are compared exactly, so a quoted or zero-padded code counts as
            // a real kebele.
            if (relocation && FROM_SITE_KEBELE.equals(control)
                    && !RETURN_KEBELE_ANSWERS.contains(value)) {
                continue;
            }

            seeds.put(control, value);
        }
        return seeds;
    }

    /** Store the family answers for the in-migration, replacing any earlier ones. */
    public static void keep(Box<SavedEntityState> states, Inmigration inmigration,
            Map<String, String> familyAnswers) {
        String key = STATE_KEY;
        // Only one state per in-migration and key is meant to exist. The earlier row is removed
        // before the new one is put, so stateOf's findFirst sees the fresh answers.
        SavedEntityState existing = stateOf(states, inmigration.id);

        if (existing != null) states.remove(existing);

        // The fourth argument is null and the map is stored as JSON in objectGsonValue instead.
        SavedEntityState row = new SavedEntityState(
                CoreFormEntity.EXTERNAL_INMIGRATION,
                inmigration.id, key, null);
        row.objectGsonValue = new Gson().toJson(familyAnswers);
        states.put(row);
    }

    /**
     * The family answers stored for an external in-migration of the given
     * visit into the given household; the latest stored state wins. Empty when
     * there are none.
     */
    public static Map<String, String> familyAnswers(Box<Inmigration> inmigrations,
            Box<SavedEntityState> states,
            Household household, Visit visit) {
        // A missing or blank household code or visit code returns an immutable empty map with no
        // query.
        if (household == null || visit == null
                || StringUtil.isBlank(household.code) || StringUtil.isBlank(visit.code)) {
            return Collections.emptyMap();
        }

        List<Inmigration> rows = inmigrations.query(Inmigration_.visitCode.equal(visit.code)
                .and(Inmigration_.destinationCode.equal(household.code)))
                .build().find();

        SavedEntityState latest = null;
        for (Inmigration row : rows) {
            // Internal in-migrations of the same visit and household are ignored, because only
            // external ones store family answers.
            if (row.type != InMigrationType.EXTERNAL) continue;
            SavedEntityState state = stateOf(states, row.id);
            if (state == null || StringUtil.isBlank(state.objectGsonValue)) continue;
            // The higher id is taken as the latest stored state when several arrivals in the visit
            // have answers.
            if (latest == null || state.id > latest.id) latest = state;
        }

        if (latest == null) return Collections.emptyMap();

        Map<String, String> answers = new Gson()
                .fromJson(latest.objectGsonValue, new TypeToken<Map<String, String>>() {}.getType());

        // Gson returns null for JSON such as "null", so an immutable empty map is returned then.
        return answers == null ? Collections.emptyMap() : answers;
    }

    private static SavedEntityState stateOf(Box<SavedEntityState> states, long collectedId) {
        return states.query(SavedEntityState_.formEntity
                        .equal(CoreFormEntity.EXTERNAL_INMIGRATION.code)
                .and(SavedEntityState_.collectedId.equal(collectedId))
                .and(SavedEntityState_.objectKey.equal(STATE_KEY)))
                .build().findFirst();
    }
}
