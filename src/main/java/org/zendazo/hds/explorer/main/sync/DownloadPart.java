package org.zendazo.hds.explorer.main.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.enums.SyncEntity;

/**
 * One independently reloadable part of the download screen.
 *
 * <p>Each part knows its legs (the sync entities it downloads) in the order they must run,
 * and the parts it depends on. Related parts are reloaded together.
 */
public enum DownloadPart {

    /** Parameters, modules, core form options, users, rounds and datasets. */
    SETTINGS(R.string.server_sync_part_settings_lbl,
             SyncEntity.PARAMETERS,
             SyncEntity.MODULES,
             SyncEntity.CORE_FORMS_OPTIONS,
             SyncEntity.USERS,
             SyncEntity.ROUNDS,
             SyncEntity.DATASETS,
             SyncEntity.DATASETS_CSV_FILES),

    /** Forms, their core form extensions and their definitions, with the files beside them. */
    FORMS(R.string.server_sync_part_forms_lbl,
          SyncEntity.FORMS,
          SyncEntity.CORE_FORMS_EXT,
          SyncEntity.CORE_FORMS_EXT_FILES,
          SyncEntity.FORM_DEFINITIONS,
          SyncEntity.FORM_DEFINITION_FILES),

    /** Regions and Locations. */
    AREAS(R.string.server_sync_part_areas_lbl,
          SyncEntity.REGIONS,
          SyncEntity.LOCATIONS),

    /**
     * Households alone.
     */
    HOUSEHOLDS(R.string.server_sync_part_households_lbl,
               SyncEntity.HOUSEHOLDS),

    /** Members together with their residencies, visits, pregnancies and deaths. */
    INDIVIDUALS(R.string.server_sync_part_individuals_lbl,
                SyncEntity.MEMBERS,
                SyncEntity.RESIDENCIES,
                SyncEntity.VISITS,
                SyncEntity.PREGNANCY_REGISTRATIONS,
                SyncEntity.PREGNANCY_OUTCOMES,
                SyncEntity.PREGNANCY_VISITS,
                SyncEntity.DEATHS),

    /** Head and marital relationships, region heads and household proxy heads. */
    RELATIONSHIPS(R.string.server_sync_part_relationships_lbl,
                  SyncEntity.HEAD_RELATIONSHIPS,
                  SyncEntity.MARITAL_RELATIONSHIPS,
                  SyncEntity.REGION_HEADS,
                  SyncEntity.HOUSEHOLD_PROXY_HEADS),

    /** The tracking lists. */
    FOLLOW_UP_LISTS(R.string.server_sync_part_follow_up_lists_lbl,
                    SyncEntity.TRACKING_LISTS);

    /** The legs a pull runs when only chosen forms are downloaded. */
    public static final List<SyncEntity> CHOSEN_FORMS_LEGS = Collections.unmodifiableList(
            Arrays.asList(SyncEntity.FORMS,
                          SyncEntity.FORM_DEFINITIONS,
                          SyncEntity.FORM_DEFINITION_FILES));

    /** The leg that cleans up the tablet during a download. */
    public static final SyncEntity CLEAN_UP_LEG = SyncEntity.MEMBERS;

    private final int titleId;
    private final List<SyncEntity> legs;

    DownloadPart(int titleId, SyncEntity... legs) {
        this.titleId = titleId;
        this.legs = Collections.unmodifiableList(Arrays.asList(legs));
    }

    public int getTitleId() {
        return titleId;
    }

    /** The legs this part walks, in the order they must run. */
    public List<SyncEntity> legs() {
        return legs;
    }

    /** Whether this part belongs to the register: areas, households, individuals and relationships. */
    public boolean isRegister() {
        return this == AREAS || this == HOUSEHOLDS || this == INDIVIDUALS || this == RELATIONSHIPS;
    }

    /** Whether this part holds the {@link #CLEAN_UP_LEG}. */
    public boolean cleansUp() {
        return legs.contains(CLEAN_UP_LEG);
    }

    /** Parts this one depends on. */
    public Set<DownloadPart> dependsOn() {
        // FORMS and SETTINGS depend on each other, so each pulls the other into related().
        switch (this) {
            case HOUSEHOLDS:
                // Households sit in locations.
                return EnumSet.of(AREAS);
            case INDIVIDUALS:
                // Members belong to households.
                return EnumSet.of(HOUSEHOLDS);
            case RELATIONSHIPS:
                // Relationships link individuals.
                return EnumSet.of(INDIVIDUALS);
            case FORMS:
                return EnumSet.of(SETTINGS);
            case SETTINGS:
                return EnumSet.of(FORMS);
            default:
                return EnumSet.noneOf(DownloadPart.class);
        }
    }

    /**
     * The parts linked to this one by dependencies in either direction, closed
     * transitively, without this part itself.
     */
    public Set<DownloadPart> related() {
        // Repeats until a full sweep adds nothing, which gives the transitive closure in both
        // directions. For HOUSEHOLDS this reaches AREAS, INDIVIDUALS and RELATIONSHIPS.
        Set<DownloadPart> related = EnumSet.of(this);

        boolean grew = true;
        while (grew) {
            grew = false;
            for (DownloadPart other : DownloadPart.values()) {
                if (related.contains(other)) continue;

                boolean tethered = false;
                for (DownloadPart part : related) {
                    if (part.dependsOn().contains(other) || other.dependsOn().contains(part)) {
                        tethered = true;
                        break;
                    }
                }
                // add reports true only for new members, which keeps the loop going.
                if (tethered) grew = related.add(other);
            }
        }

        // The set is a fresh EnumSet on each call, so removing from it or adding to it never
        // touches shared state.
        related.remove(this);
        return related;
    }

    /** This part along with everything related to it, in the order to run it. */
    public List<DownloadPart> together() {
        Set<DownloadPart> parts = related();
        parts.add(this);
        // EnumSet iteration follows declaration order, so the list comes out in run order no
        // matter which part asked.
        return new ArrayList<>(parts);
    }

    /** The part a leg belongs to, or {@code null} when none owns it. */
    public static DownloadPart of(SyncEntity leg) {
        for (DownloadPart part : DownloadPart.values()) {
            // The first owner in declaration order wins; no leg is declared in two parts.
            if (part.legs.contains(leg)) return part;
        }
        return null;
    }

    /** The legs the given parts cover, without repeats. */
    public static List<SyncEntity> legsOf(Collection<DownloadPart> parts) {
        Set<SyncEntity> legs = new LinkedHashSet<>();
        // Walking values() rather than the given collection keeps legs in declaration order,
        // whatever order the caller passed.
        for (DownloadPart part : DownloadPart.values()) {
            if (parts.contains(part)) legs.addAll(part.legs);
        }
        return new ArrayList<>(legs);
    }

    /** Every leg of the register parts. */
    public static List<SyncEntity> registerLegs() {
        List<DownloadPart> registers = new ArrayList<>();
        for (DownloadPart part : DownloadPart.values()) {
            if (part.isRegister()) registers.add(part);
        }
        return legsOf(registers);
    }

    /** Whether the given legs hold every leg of the register. */
    public static boolean replacesWholeRegister(Collection<SyncEntity> legsWithSurvivors) {
        // True only when every register leg is present; extra legs do not matter.
        return legsWithSurvivors.containsAll(registerLegs());
    }

    /**
     * Every part grouped into the passes that fill the tablet: the register parts
     * together in one pass, every other part alone.
     */
    public static List<List<DownloadPart>> everything() {
        List<List<DownloadPart>> parts = new ArrayList<>();
        List<DownloadPart> register = new ArrayList<>();
        for (DownloadPart part : DownloadPart.values()) {
            if (part.isRegister()) {
                // The register list is added at its first member, so its pass takes that member's
                // place in the order; later members fill the same list.
                if (register.isEmpty()) parts.add(register);
                register.add(part);
            } else {
                // Non-register parts each make their own single-element pass.
                parts.add(java.util.Collections.singletonList(part));
            }
        }
        return parts;
    }
}
