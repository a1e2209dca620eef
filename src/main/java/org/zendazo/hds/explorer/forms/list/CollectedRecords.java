package org.zendazo.hds.explorer.forms.list;

import org.zendazo.hds.explorer.forms.followon.FollowOnRow;
import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.io.addon.AddOnSyncStatus;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData;

/**
 * How a form's collected record is reopened, and whether it accepts writes.
 *
 * <p>The open mode never depends on whether the user holds the collect permission; only
 * {@link #opensForWriting} takes it into account.
 */
public final class CollectedRecords {

    private CollectedRecords() {
    }

    /** The kind of a collected module record, given its form. */
    public static FormKind kindOf(AddOnCollectedData record, org.zendazo.hds.explorer.model.Form form) {
        // A core event form collected as a module record is still reported as MODULE.
        FormKind kind = FormKind.of(form);
        // Anything that is not a core observation counts as a module record.
        return kind == FormKind.CORE_OBSERVATION ? kind : FormKind.MODULE;
    }

    /** The kind of a collected core record: always a core event. */
    public static FormKind kindOf(CoreCollectedData record) {
        return FormKind.CORE_EVENT;
    }

    public static java.util.List<AddOnCollectedData> ofKind(java.util.List<AddOnCollectedData> records,
                                                            java.util.Map<String, org.zendazo.hds.explorer.model.Form> forms,
                                                            FormKind kind) {
        java.util.List<AddOnCollectedData> matching = new java.util.ArrayList<AddOnCollectedData>();
        if (records == null) {
            return matching;
        }
        for (AddOnCollectedData record : records) {
            if (record == null) {
                continue;
            }
            // A record whose form is not in the map is classified with a null form, and so counts
            // as MODULE.
            if (kindOf(record, forms == null ? null : forms.get(record.formId)) == kind) {
                matching.add(record);
            }
        }
        return matching;
    }

    public enum OpenAs {
        /** Continue a draft. */
        RESUME,

        /** A completed record that is not synced yet. */
        EDIT,

        /** A record whose sync failed or was uploaded with an error. */
        CORRECT,

        /** Read-only: already synced or accepted. */
        REVIEW
    }

    /** How a module record is reopened. {@code syncStatus} is an {@code AddOnSyncStatus} value. */
    public static OpenAs openAs(AddOnCollectedData record) {
        // The sync status is checked first, so a synced draft opens for review, not for resuming.
        if (AddOnSyncStatus.isSynced(record.syncStatus)) {
            return OpenAs.REVIEW;
        }
        if (record.isDraft()) {
            return OpenAs.RESUME;
        }
        if (AddOnSyncStatus.isFailed(record.syncStatus)) {
            return OpenAs.CORRECT;
        }
        return OpenAs.EDIT;
    }

    /** How a core record is reopened: accepted ones are only reviewed. */
    public static OpenAs openAs(CoreCollectedData record) {
        // Acceptance outranks an upload error, so an accepted record is only reviewed.
        if (CoreUploadStatus.isAccepted(record)) {
            return OpenAs.REVIEW;
        }
        if (record.uploadedWithError) {
            return OpenAs.CORRECT;
        }
        return OpenAs.EDIT;
    }

    /** Whether opening the record allows writing: only with collect permission and not for review. */
    public static boolean opensForWriting(AddOnCollectedData record, boolean canCollect) {
        return canCollect && openAs(record) != OpenAs.REVIEW;
    }

    /**
     * Flattens parent records and the follow-ons they produced into one indented list. Records
     * that are some record's follow-on are placed under their parent instead of at the top.
     */
    public static java.util.List<Item> withFollowOns(java.util.List<AddOnCollectedData> records,
                                                     FollowOns followOns) {
        java.util.List<Item> items = new java.util.ArrayList<Item>();
        if (records == null) {
            return items;
        }
        java.util.Map<Long, java.util.List<FollowOnRow>> childrenOf =
                new java.util.HashMap<Long, java.util.List<FollowOnRow>>();
        java.util.Set<Long> idsAsChildOf = new java.util.HashSet<Long>();
        // The first pass records every child id, so the second pass can keep children out of the
        // top level whatever their position in the list.
        for (AddOnCollectedData record : records) {
            if (record == null) {
                continue;
            }
            java.util.List<FollowOnRow> onward = followOns == null
                    ? null
                    : followOns.of(record);
            if (onward == null) {
                onward = new java.util.ArrayList<FollowOnRow>();
            }
            childrenOf.put(record.id, onward);
            for (FollowOnRow link : onward) {
                if (link.record() != null) {
                    idsAsChildOf.add(link.record().id);
                }
            }
        }

        java.util.Set<Long> placed = new java.util.HashSet<Long>();
        for (AddOnCollectedData record : records) {
            // The placed set stops a record from appearing twice, including through a cycle of
            // follow-ons.
            if (record == null || idsAsChildOf.contains(record.id) || !placed.add(record.id)) {
                continue;
            }
            items.add(new Item(record, null, 0));
            // Children are placed depth first, straight after their parent, one level deeper each
            // time.
            place(childrenOf.get(record.id), childrenOf, placed, items, 1);
        }
        // A child whose parent is not on the list cannot be reached from a root; show it anyway
        // rather than hide it, so nothing collected is ever invisible.
        for (AddOnCollectedData record : records) {
            // This pass adds only records no root reached, such as a child whose parent is missing
            // or records that are each other's follow-ons.
            if (record == null || !placed.add(record.id)) {
                continue;
            }
            items.add(new Item(record, null, 0));
        }
        return items;
    }

    /** Reads a record's follow-ons as list rows. */
    public interface FollowOns {
        java.util.List<org.zendazo.hds.explorer.forms.followon.FollowOnRow> of(AddOnCollectedData parent);
    }

    /**
     * Places a record's follow-ons beneath it, recursively.
     *
     * <p>A follow-on that has no record yet is shown by its own row; once collected, its record
     * takes the place and its own follow-ons follow one level deeper.
     */
    private static void place(java.util.List<org.zendazo.hds.explorer.forms.followon.FollowOnRow> links,
                              java.util.Map<Long, java.util.List<org.zendazo.hds.explorer.forms.followon.FollowOnRow>> childrenOf,
                              java.util.Set<Long> placed, java.util.List<Item> items, int depth) {
        if (links == null) {
            return;
        }
        for (org.zendazo.hds.explorer.forms.followon.FollowOnRow link : links) {
            AddOnCollectedData child = link.record();
            if (child == null) {
                // Nothing collected yet: the follow-on row is the only one to show.
                items.add(new Item(null, link, depth));
                continue;
            }
            // A child already placed elsewhere is skipped, which also ends the recursion on a
            // cycle.
            if (!placed.add(child.id)) {
                continue;
            }
            items.add(new Item(child, link, depth));
            place(childrenOf.get(child.id), childrenOf, placed, items, depth + 1);
        }
    }

    /** One line of the list: a record or a follow-on that has not been collected yet. */
    public static final class Item {
        public final AddOnCollectedData record;
        public final org.zendazo.hds.explorer.forms.followon.FollowOnRow followOn;
        public final int depth;

        Item(AddOnCollectedData record, org.zendazo.hds.explorer.forms.followon.FollowOnRow followOn, int depth) {
            this.record = record;
            this.followOn = followOn;
            this.depth = depth;
        }

        @Override
        public String toString() {
            // Two spaces per level; for example, depth 2 gives four spaces.
            String indent = new String(new char[depth]).replace("\0", "  ");
            return indent + (record != null
                    ? (record.formId + "#" + record.uuid)
                    : followOn.formId) + (followOn != null ? " [" + followOn.status + "]" : "");
        }
    }
}
