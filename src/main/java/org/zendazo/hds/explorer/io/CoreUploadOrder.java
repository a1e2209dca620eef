package org.zendazo.hds.explorer.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.CoreFormRecordType;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;

/**
 * Orders the core records for the upload.
 *
 * Records go up in phases:
 *
 * <ol>
 *     <li>Regions</li>
 *     <li>Locations</li>
 *     <li>Pre-households and households</li>
 *     <li>Other records (events), ordered by date</li>
 *     <li>Edits: update records and edited locations</li>
 * </ol>
 *
 * In the first three phases records are ordered by type and then by date. In the other phases
 * they are ordered by date, then by type and by the member's relationship to the household head.
 * A record creating a member of a household is never dated before the record creating that
 * household's head.
 */
public final class CoreUploadOrder {

    /**
     * Returns the core records in the order the upload must send them.
     *
     * @param collected  the collected core records, waiting to be uploaded
     * @param countReader reads the payload of a record that creates a member, to find its relationship
     *                            to the household head and its household; may be null
     * @return the non-null records, sorted for upload; the input is not modified
     */
    public static List<CoreCollectedData> sort(List<CoreCollectedData> collected, InstanceReader countReader) {
        List<Entry> entries = new ArrayList<>();

        if (collected == null) {
            return new ArrayList<>();
        }

        for (CoreCollectedData record : collected) {
            if (record == null) {
                continue;
            }
            String payload = null;
            // With no reader the payload stays null, so the record ranks as an ordinary member
            // with no household and is never moved behind a head.
            if (createsAMember(record.formEntity) && countReader != null) {
                payload = countReader.read(record);
            }
            // The position counts only the records kept and is the last tie-breaker, so records
            // that are otherwise equal keep their input order.
            entries.add(new Entry(record, entries.size(), payload));
        }

        return sortEntries(entries);
    }

    /**
     * The upload rules applied to already-resolved entries.
     */
    static List<CoreCollectedData> sortEntries(List<Entry> entries) {
        // A member joining a household is dated no earlier than the creation of its head.
        putMembersAfterTheirHead(entries);

        // Sorting a copy leaves the caller's list in its order. The dates on the entries were
        // already changed above.
        List<Entry> sortedEntries = new ArrayList<>(entries);
        Collections.sort(sortedEntries, COMPARATOR);

        List<CoreCollectedData> sorted = new ArrayList<>();
        for (Entry entry : sortedEntries) {
            sorted.add(entry.record);
        }
        return sorted;
    }

    /**
     * Within the event phase, moves every record creating a non-head member of a household to no
     * earlier than the earliest record creating that household's head.
     */
    private static void putMembersAfterTheirHead(List<Entry> entries) {
        // Only head records of the event phase fill this map. When several records create a head
        // for one household, the earliest date wins.
        Map<String, Date> firstCreateDateByHousehold = new HashMap<>();

        for (Entry entry : entries) {
            if (entry.phase != PHASE_EVENTS || entry.memberOrder != 1 || entry.household == null) {
                continue;
            }
            Date existing = firstCreateDateByHousehold.get(entry.household);
            if (existing == null || entry.date.before(existing)) {
                firstCreateDateByHousehold.put(entry.household, entry.date);
            }
        }

        for (Entry entry : entries) {
            // Heads are skipped here. Every other member with a known household is checked against
            // its head's date.
            if (entry.phase != PHASE_EVENTS || entry.memberOrder == 1 || entry.household == null) {
                continue;
            }
            Date headsDate = firstCreateDateByHousehold.get(entry.household);
            // Dates only move later. For example, a spouse created at 10:00 whose head was created
            // at 10:05 is dated 10:05 and marked as moved.
            if (headsDate != null && entry.date.before(headsDate)) {
                entry.date = headsDate;
                entry.movedBehindHead = true;
            }
        }
    }

    /** Whether a record makes a new member come into existence. */
    static boolean createsAMember(CoreFormEntity entity) {
        return entity == CoreFormEntity.MEMBER_ENU
                || entity == CoreFormEntity.INMIGRATION
                || entity == CoreFormEntity.EXTERNAL_INMIGRATION;
    }

    /**
     * A record type's position in the type order; types not listed rank last.
     */
    static int typeRank(CoreFormEntity entity) {
        // Types not listed, and a null type, rank 24, after all 24 listed types.
        int rank = TYPE_ORDER.indexOf(entity);
        return rank < 0 ? TYPE_ORDER.size() : rank;
    }

    static final String HEAD_OF_HOUSEHOLD = "HOH";
    static final String SPOUSE = "SPO";

    /**
     * These numbers are the phase order in the comparator. Renumbering them changes the order of
     * the upload.
     */
    private static final int PHASE_REGIONS = 0;
    private static final int PHASE_LOCATIONS = 1;
    private static final int PHASE_HOUSEHOLDS = 2;
    private static final int PHASE_EVENTS = 3;
    private static final int PHASE_EDITS = 4;

    /**
     * The order of the record types, used to rank records of the same phase.
     */
    private static final List<CoreFormEntity> TYPE_ORDER = Arrays.asList(
            CoreFormEntity.REGION,
            CoreFormEntity.LOCATION,
            CoreFormEntity.PRE_HOUSEHOLD,
            CoreFormEntity.HOUSEHOLD,
            CoreFormEntity.VISIT,
            CoreFormEntity.MEMBER_ENU,
            CoreFormEntity.EXTERNAL_INMIGRATION,
            CoreFormEntity.INMIGRATION,
            CoreFormEntity.HEAD_RELATIONSHIP,
            CoreFormEntity.HOUSEHOLD_RELOCATION,
            CoreFormEntity.MEMBER_CORRECTION,
            CoreFormEntity.PREGNANCY_REGISTRATION,
            CoreFormEntity.PREGNANCY_OUTCOME,
            CoreFormEntity.PREGNANCY_VISIT,
            CoreFormEntity.MARITAL_RELATIONSHIP,
            CoreFormEntity.CHANGE_HOUSEHOLD_HEAD,
            CoreFormEntity.INCOMPLETE_VISIT,
            CoreFormEntity.OUTMIGRATION,
            CoreFormEntity.DEATH,
            CoreFormEntity.CHANGE_REGION_HEAD,
            CoreFormEntity.CHANGE_PROXY_HEAD,
            CoreFormEntity.MEMBER_UPDATE,
            CoreFormEntity.HOUSEHOLD_CORRECTION,
            CoreFormEntity.EDITED_LOCATION);

    static final Comparator<Entry> COMPARATOR = (a, b) -> {
        int compare = Integer.compare(a.phase, b.phase);
        if (compare != 0) {
            return compare;
        }
        // Setup phases go by type first, then by date; the other phases by date first.
        if (a.phase == PHASE_REGIONS || a.phase == PHASE_LOCATIONS || a.phase == PHASE_HOUSEHOLDS) {
            compare = Integer.compare(a.typeRank, b.typeRank);
            if (compare == 0) {
                compare = a.date.compareTo(b.date);
            }
        } else {
            compare = a.date.compareTo(b.date);
            if (compare == 0) {
                // At equal dates a record that was not moved (false) sorts before a moved one, so
                // the head comes before members moved onto its date.
                compare = Boolean.compare(a.movedBehindHead, b.movedBehindHead);
            }
            if (compare == 0) {
                // Members moved onto the same head date keep the order of their own creation
                // dates.
                compare = a.collected.compareTo(b.collected);
            }
            if (compare == 0) {
                compare = Integer.compare(a.typeRank, b.typeRank);
            }
            // Head of household before spouse before the other members.
            if (compare == 0) {
                compare = Integer.compare(a.memberOrder, b.memberOrder);
            }
        }
        if (compare == 0) {
            // The code and then the input position make the order total, so the result does not
            // depend on the input beyond ties.
            compare = a.code.compareTo(b.code);
        }
        if (compare == 0) {
            compare = Integer.compare(a.position, b.position);
        }
        return compare;
    };

    private static int phaseOf(CoreCollectedData record) {
        CoreFormEntity entity = record.formEntity;

        // Checked first, so an update to a region, location or household goes up with the edits
        // and not in a setup phase.
        if (record.recordType == CoreFormRecordType.UPDATE_RECORD) {
            return PHASE_EDITS;
        }

        if (entity == CoreFormEntity.EDITED_LOCATION) {
            return PHASE_EDITS;
        }

        if (entity == CoreFormEntity.REGION) {
            return PHASE_REGIONS;
        }

        if (entity == CoreFormEntity.LOCATION) {
            return PHASE_LOCATIONS;
        }

        if (entity == CoreFormEntity.PRE_HOUSEHOLD || entity == CoreFormEntity.HOUSEHOLD) {
            return PHASE_HOUSEHOLDS;
        }

        return PHASE_EVENTS;
    }

    /**
     * The place a member's record has within its household: head first, spouse second,
     * everything else after.
     */
    static int memberOrder(String headRelationshipType) {
        if (HEAD_OF_HOUSEHOLD.equalsIgnoreCase(headRelationshipType)) {
            return 1;
        }
        if (SPOUSE.equalsIgnoreCase(headRelationshipType)) {
            return 2;
        }
        // A missing or unknown relationship ranks after head (1) and spouse (2).
        return 9;
    }

    static String headRelationshipTypeOf(String payload) {
        // An explicit headRelationshipType wins; otherwise relationHead 1 and 2 stand for the
        // head and the spouse.
        String enumerated = valueOf(payload, "headRelationshipType");
        if (enumerated != null) {
            return enumerated;
        }

        String relationHead = valueOf(payload, "relationHead");
        if ("1".equals(relationHead)) {
            return HEAD_OF_HOUSEHOLD;
        }
        if ("2".equals(relationHead)) {
            return SPOUSE;
        }
        return null;
    }

    /**
     * The relation to the head, resolved to the code of a head relationship type.
     */
    static String enumeratedHeadRelationshipTypeOf(String payload) {
        String direct = valueOf(payload, "headRelationshipType");
        if (direct != null) {
            return direct;
        }
        // For enumerations relationHead goes through HhlMappers. When it yields no type the result
        // is null, which ranks as 9.
        HeadRelationshipType type = HhlMappers.toHeadRelationshipType(valueOf(payload, "relationHead"));
        return type == null ? null : type.code;
    }

    /** The trimmed text of the first occurrence of a column in a serialized payload, or null when absent or empty. */
    static String valueOf(String payload, String column) {
        if (payload == null) {
            return null;
        }
        // Matches the column's first element, with or without attributes, when its text holds no
        // '<'. Pattern.quote makes the column name literal. Entities are not decoded.
        Matcher matcher = Pattern
                .compile("<" + Pattern.quote(column) + "(?:\\s[^>]*)?>([^<]*)</" + Pattern.quote(column) + ">")
                .matcher(payload);
        if (matcher.find()) {
            String value = matcher.group(1).trim();
            return value.isEmpty() ? null : value;
        }
        return null;
    }

    /** Reads a member record's payload, so its relationship with the household head can be seen. */
    public interface InstanceReader {
        String read(CoreCollectedData record);
    }

    /** One record, with the values used to order it, gathered once rather than on every comparison. */
    static final class Entry {
        final CoreCollectedData record;
        final int position;
        final int phase;
        final int typeRank;

        /** The date the record is ordered by: its creation date, possibly moved behind its household head's. */
        Date date;

        /**
         * When the record was created, or the epoch when unknown.
         */
        final Date collected;
        final String code;
        final int memberOrder;
        final String household;
        boolean movedBehindHead;

        Entry(CoreCollectedData record, int position, String payload) {
            this.record = record;
            this.position = position;
            this.phase = phaseOf(record);
            this.typeRank = typeRank(record.formEntity);
            // A record with no creation date falls back to the epoch, so it sorts first in its
            // phase.
            this.collected = record.createdDate == null ? new Date(0L) : record.createdDate;
            this.date = this.collected;
            // A missing code becomes "", which sorts before every other code.
            this.code = record.formEntityCode == null ? "" : record.formEntityCode;
            if (createsAMember(record.formEntity)) {
                this.memberOrder = memberOrder(
                        record.formEntity == CoreFormEntity.MEMBER_ENU
                                ? enumeratedHeadRelationshipTypeOf(payload)
                                : headRelationshipTypeOf(payload));
                // A head and its members match on this value: householdCode for enumerations,
                // destinationCode for in-migrations.
                this.household = valueOf(payload,
                        record.formEntity == CoreFormEntity.MEMBER_ENU ? "householdCode" : "destinationCode");
            } else {
                // Records that create no member rank 9 and have no household, so they are never
                // moved.
                this.memberOrder = 9;
                this.household = null;
            }
        }
    }

    private CoreUploadOrder() {
    }
}
