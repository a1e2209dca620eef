package org.zendazo.hds.explorer.fragment.search;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * The member search filters — text, sex, age, residency status and household — shared by
 * the query and the filter sheet.
 *
 * <ul>
 *   <li>Age is either a set of bands or a typed range; a typed range that equals a run of
 *       bands exactly is stored as those bands.</li>
 *   <li>Status defaults to resident and maps to {@code Member.endType}.</li>
 *   <li>Household matches a household code prefix or text within the household name.</li>
 * </ul>
 */
public final class MemberSearchFilters {

    /**
     * An age band, inclusive on both ends.
     */
    public enum AgeBand {
        CHILD(0, 14),
        ADULT(15, 49),
        /**
         * OLDER has no upper age; a null to marks it as open-ended throughout this class.
         */
        OLDER(50, null);

        public final int from;
        /** Inclusive; {@code null} when the band is open-ended. */
        public final Integer to;

        AgeBand(int from, Integer to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Whether {@code age} falls within this band; an open-ended band has no upper limit.
         */
        public boolean contains(int age) {
            return age >= from && (to == null || age <= to);
        }
    }

    /**
     * A sex, with the gender code stored on a member.
     */
    public enum Sex {
        FEMALE("F"),
        MALE("M");

        public final String code;

        Sex(String code) { this.code = code; }
    }

    /**
     * Residency status, mapped to a member's residency end type.
     */
    public enum Status {
        /** Still resident. */
        RESIDENT(ResidencyEndType.NOT_APPLICABLE),
        /** Died. */
        DIED(ResidencyEndType.DEATH),
        /** Out-migrated. */
        OUTMIGRATED(ResidencyEndType.EXTERNAL_OUTMIGRATION);

        public final ResidencyEndType endType;

        Status(ResidencyEndType endType) {
            this.endType = endType;
        }
    }

    private String text = "";
    private final EnumSet<Sex> sexes = EnumSet.noneOf(Sex.class);
    private final EnumSet<AgeBand> bands = EnumSet.noneOf(AgeBand.class);
    // The typed age range; only used while no band is selected.
    private Integer ageFrom, ageTo;
    // The selected statuses; when empty, no end-type condition is applied.
    private final EnumSet<Status> statuses = EnumSet.of(Status.RESIDENT);
    private String household = "";

    /** An independent copy, so a pending edit can be discarded. */
    public MemberSearchFilters copy() {
        MemberSearchFilters copy = new MemberSearchFilters();
        copy.text = text;
        copy.sexes.addAll(sexes);
        copy.bands.addAll(bands);
        copy.ageFrom = ageFrom;
        copy.ageTo = ageTo;
        // The new copy starts with RESIDENT selected, so it is cleared before copying to match the
        // source exactly.
        copy.statuses.clear();
        copy.statuses.addAll(statuses);
        copy.household = household;
        return copy;
    }

    public String text() { return text; }
    public void setText(String text) { this.text = text == null ? "" : text.trim(); }

    /** Whether a sex chip is selected. */
    public boolean has(Sex sex) { return sexes.contains(sex); }
    public void set(Sex sex, boolean on) { if (on) sexes.add(sex); else sexes.remove(sex); }
    /** The query's gender shortcut — only a single sex narrows it, so both or neither reads every gender. */
    public String genderCode() { return sexes.size() == 1 ? sexes.iterator().next().code : null; }

    /** Whether an age-band chip is selected. */
    public boolean has(AgeBand band) { return bands.contains(band); }

    /**
     * Selects one age band (or clears it). Every selection clears the typed cells: what is
     * shown is the band's range, and a stale cell must not outlive the pick.
     */
    public void set(AgeBand band, boolean on) {
        // Only the typed cells are cleared, and other selected bands stay; the displayed range
        // becomes the cover of the remaining bands.
        ageFrom = null;
        ageTo = null;
        if (on) bands.add(band);
        else bands.remove(band);
    }

    /** The from / to that the sheet displays — a band, or the typed cells, or blank. */
    public Integer sheetAgeFrom() { return !bands.isEmpty() ? coverFrom() : ageFrom; }

    public Integer sheetAgeTo() { return !bands.isEmpty() ? coverTo() : ageTo; }

    /**
     * Sets the numeric range: applies the bands if they equal the typed range exactly,
     * otherwise keeps the range as typed and clears the bands. A non-positive lower bound
     * reads as blank, and reversed bounds are swapped. Nothing changes when the range
     * equals what the sheet already shows.
     */
    public void setAgeRange(Integer from, Integer to) {
        // A lower bound of 0 reads as blank, so typing 0..14 stores the CHILD band, the same as
        // blank..14.
        if (from != null && from <= 0) from = null;
        if (from != null && to != null && to < from) {
            Integer t = from;
            from = to;
            to = t;
        }
        // The shown lower bound is read as blank when it is 0 or less, so CHILD's 0 compares equal
        // to a blank cell and re-entering the displayed range changes nothing.
        if (Objects.equals(from, sheetAgeFrom() != null && sheetAgeFrom() <= 0 ? null : sheetAgeFrom())
                && Objects.equals(to, sheetAgeTo())) {
            return;
        }
        bands.clear();
        ageFrom = null;
        ageTo = null;
        // Blank on both ends leaves no age filter.
        if (from == null && to == null) return;
        // For example, 15..null gives ADULT+OLDER, 15..49 gives ADULT, and 15..40 gives null, so
        // it is kept as typed.
        EnumSet<AgeBand> matching = exactBands(from, to);
        if (matching != null) {
            bands.addAll(matching);
        } else {
            ageFrom = from;
            ageTo = to;
        }
    }

    /** Whether the typed cells hold a range to show — bands own them otherwise. */
    public boolean hasTypedAgeRange() { return bands.isEmpty() && (ageFrom != null || ageTo != null); }

    /**
     * The age bounds for the query, from the bands or the typed range. A lower bound of
     * zero or less is no bound.
     */
    public Integer queryMinAge() { Integer f = sheetAgeFrom(); return f != null && f > 0 ? f : null; }
    /**
     * Null when an open-ended band is selected or the upper cell is blank.
     */
    public Integer queryMaxAge() { return sheetAgeTo(); }

    /** Whether {@code age} falls in a selected band, or in the typed range when no band is selected. */
    public boolean matchesAge(int age) {
        if (!bands.isEmpty()) {
            // Bands are OR-ed, so CHILD+OLDER excludes 15..49 even though the query range is
            // 0..open.
            for (AgeBand b : bands) if (b.contains(age)) return true;
            return false;
        }
        return (ageFrom == null || age >= ageFrom) && (ageTo == null || age <= ageTo);
    }

    /**
     * Only called when bands is non-empty, so MAX_VALUE is never returned.
     */
    private Integer coverFrom() {
        int f = Integer.MAX_VALUE;
        for (AgeBand b : bands) f = Math.min(f, b.from);
        return f;
    }
    private Integer coverTo() {
        int t = Integer.MIN_VALUE;
        for (AgeBand b : bands) {
            // Any open-ended band makes the whole cover unbounded.
            if (b.to == null) return null;   // open-ended
            t = Math.max(t, b.to);
        }
        return t;
    }

    /** The run of consecutive bands that covers exactly {@code from}..{@code to}, or {@code null} if none does. */
    static EnumSet<AgeBand> exactBands(Integer from, Integer to) {
        // A blank lower bound starts from age 0, which is CHILD's lower end.
        int lo = from != null ? from : 0;
        EnumSet<AgeBand> result = EnumSet.noneOf(AgeBand.class);
        for (AgeBand b : AgeBand.values()) {
            // Bands are visited in declaration order, so they must stay in ascending, contiguous
            // order for a run to be found.
            if (b.from < lo) continue;
            // The run must start exactly at lo; for example, from=10 matches no band start and
            // gives null.
            if (result.isEmpty() && b.from != lo) return null;
            result.add(b);
            // A null to matches only the open-ended band, so 50..blank gives OLDER.
            if (Objects.equals(b.to, to)) return result;
            // Once a band goes past the target, or is open while to is bounded, no exact run
            // exists.
            if (b.to == null || (to != null && b.to > to)) return null;
        }
        return null;
    }

    public boolean has(Status status) { return statuses.contains(status); }
    public void set(Status status, boolean on) { if (on) statuses.add(status); else statuses.remove(status); }
    /** The end-type codes of the selected statuses, for the query. */
    public String[] endTypeCodes() {
        List<String> codes = new ArrayList<>();
        // EnumSet iterates in declaration order, so the codes come out in a stable order.
        for (Status c : statuses) codes.add(c.endType.code);
        return codes.toArray(new String[0]);
    }

    public String household() { return household; }
    public void setHousehold(String household) { this.household = household == null ? "" : household.trim(); }

    /**
     * The check run on each queried member: the query only bounds the age range, so the
     * exact age match happens here.
     */
    public boolean matches(Member m) {
        // A null member never matches.
        return m != null && matchesAge(m.age);
    }

    /**
     * How many of the sheet's extra filters are set: a typed age range, the died and
     * out-migrated statuses, and a household.
     */
    public int moreFiltersCount() {
        // A band selection counts as a chip, not as one of the sheet's extra filters, so only a
        // typed range counts here.
        int n = hasTypedAgeRange() ? 1 : 0;
        // RESIDENT is the default and is not counted.
        if (has(Status.DIED)) n++;
        if (has(Status.OUTMIGRATED)) n++;
        if (!household.isEmpty()) n++;
        return n;
    }

    /** Clears the sheet's controls together with the chips it made. */
    public void clearFilters() {
        sexes.clear();
        bands.clear();
        ageFrom = ageTo = null;
        // Status goes back to the RESIDENT default rather than empty, which would remove the
        // end-type filter. The text is kept.
        statuses.clear();
        statuses.add(Status.RESIDENT);
        household = "";
    }

    /** The default reads as no filters at all in the sheet's badge. */
    public boolean isDefault() {
        return text.isEmpty()
                && sexes.isEmpty()
                && bands.isEmpty()
                && ageFrom == null
                && ageTo == null
                && statuses.equals(EnumSet.of(Status.RESIDENT))
                && household.isEmpty();
    }

    /**
     * The parts of the sheet's summary line, with the texts supplied by {@code labels}.
     */
    public List<String> summaryParts(Labels labels) {
        List<String> out = new ArrayList<>();
        // Both or neither sex means no sex filter, so nothing is shown for it, matching
        // genderCode.
        if (sexes.size() == 1) out.add(labels.sex(sexes.iterator().next()));
        if (!bands.isEmpty()) {
            for (AgeBand band : bands) out.add(labels.band(band));
        } else if (hasTypedAgeRange()) {
            out.add(labels.ageRange(ageFrom, ageTo));
        }
        for (Status status : statuses) out.add(labels.status(status));
        if (!household.isEmpty()) out.add(labels.household(household));
        return out;
    }

    /**
     * The display texts for the summary line.
     */
    public interface Labels {
        String sex(Sex sex);

        String band(AgeBand band);

        String ageRange(Integer from, Integer to);

        String status(Status status);

        String household(String text);
    }
}
