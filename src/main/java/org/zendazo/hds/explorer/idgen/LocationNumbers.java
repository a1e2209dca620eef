package org.zendazo.hds.explorer.idgen;

import java.util.Collection;
import java.util.TreeSet;

/**
 * The location numbers of one worker: the highest number in use, and the numbers seen above it
 * that are kept reserved. A reserved number right above the highest becomes the highest.
 */
@SuppressWarnings("WeakerAccess")
public final class LocationNumbers {

    /**
     * How far above the highest in use, or the start of the numbering, a seen number may lie to
     * become the highest; a number further away is only kept reserved.
     */
    public static final int REACH = 100;

    private final TreeSet<Long> reserved = new TreeSet<>(); // numbers seen above the highest
    private long highest;   // -1 while none issued

    public LocationNumbers(Long highest, String reservedText) {
        // Null or any negative highest means none issued.
        this.highest = highest == null || highest < 0 ? -1 : highest;

        if (reservedText != null) {
            for (String entry : reservedText.split(",")) {
                // Entries that are not plain digits, such as "-3" or "x", are dropped without
                // error.
                if (entry.trim().matches("[0-9]+")) {
                    reserved.add(Long.parseLong(entry.trim()));
                }
            }
        }

        reserved.headSet(this.highest, true).clear(); // only numbers above the highest are kept
    }

    /** The worker has met this number. */
    public LocationNumbers see(long number, int start) {
        if (number > highest) {
            // within reach it becomes the highest, further away it is only reserved
            if (number <= Math.max(highest, start - 1L) + REACH) {
                highest = number;
                // Reservations at or below the new highest are no longer needed.
                reserved.headSet(number, true).clear();
            }
            else {
                reserved.add(number);
            }

            // Reserved numbers that now follow the highest without a gap join it: highest 5 with 6
            // and 7 reserved becomes 7.
            while (reserved.remove(highest + 1)) {
                highest += 1;
            }
        }
        return this;
    }

    /** Folds in the numbers of another record. */
    public LocationNumbers merge(LocationNumbers other) {
        if (other != null) {
            // The other's reserved numbers are shared by reference in its own set only; here they
            // are copied in.
            highest = Math.max(highest, other.highest);
            reserved.addAll(other.reserved);
            // The reserved numbers are only kept above the highest, so anything at or below it
            // goes.
            reserved.headSet(highest, true).clear();

            while (reserved.remove(highest + 1)) {
                highest += 1;
            }
        }
        return this;
    }

    /** The highest number in use, -1 when none. */
    public long highest() {
        return highest;
    }

    public boolean isReserved(long number) {
        return reserved.contains(number);
    }

    /** The numbers held reserved, as text. Null when none. */
    public String reservedText() {
        if (reserved.isEmpty()) return null;

        StringBuilder text = new StringBuilder();
        for (long number : reserved) {
            text.append(text.length() == 0 ? "" : ",").append(number);
        }
        return text.toString();
    }

    /** The next number: above the highest in use, at least the start, and neither reserved nor held elsewhere. */
    public long next(int start, Collection<Long> heldElsewhere) {
        // With none issued and start 1 this gives 1; reserved or held numbers are stepped over one
        // at a time.
        long number = Math.max(highest + 1, start);
        while (reserved.contains(number) || heldElsewhere != null && heldElsewhere.contains(number)) {
            number++;
        }
        return number;
    }
}
