package org.zendazo.hds.explorer.idgen;

import java.util.Map;
import java.util.TreeMap;

/**
 * The location numbers of every worker, as text of {@code user:highest[:reserved]} entries
 * separated by semicolons, the reserved numbers separated by commas.
 */
@SuppressWarnings("WeakerAccess")
public final class WorkerLocationNumbers {

    private final Map<String, LocationNumbers> numbers = new TreeMap<>();

    public WorkerLocationNumbers(String text) {
        if (text == null) return;

        for (String entry : text.split(";")) {
            // The limit 3 keeps any further colons in the reserved text instead of splitting them
            // off.
            String[] pieces = entry.trim().split(":", 3);
            // Entries without a worker or with a highest that is not digits are dropped; an empty
            // highest means none issued.
            if (pieces.length >= 2 && !pieces[0].trim().isEmpty() && pieces[1].trim().matches("[0-9]*")) {
                Long highest = pieces[1].trim().isEmpty() ? null : Long.valueOf(pieces[1].trim());
                String reserved = pieces.length > 2 ? pieces[2] : null;
                // A worker named twice keeps the last entry.
                numbers.put(pieces[0].trim(), new LocationNumbers(highest, reserved));
            }
        }
    }

    /** The worker's numbers, empty when none. */
    public LocationNumbers of(String user) {
        // A worker not found gets a fresh empty record that is not stored until see or merge puts
        // it.
        LocationNumbers found = user == null ? null : numbers.get(user);
        return found != null ? found : new LocationNumbers(null, null);
    }

    /** Records a number the worker has met. */
    public WorkerLocationNumbers see(String user, long number, int start) {
        // Blank workers and negative numbers are ignored.
        if (user != null && !user.trim().isEmpty() && number >= 0) {
            numbers.put(user, of(user).see(number, start));
        }
        return this;
    }

    /** Folds in another record's numbers. */
    public WorkerLocationNumbers merge(WorkerLocationNumbers other) {
        if (other != null) {
            for (Map.Entry<String, LocationNumbers> entry : other.numbers.entrySet()) {
                numbers.put(entry.getKey(), of(entry.getKey()).merge(entry.getValue()));
            }
        }
        return this;
    }

    /** The record as text: the workers that have a number or a reservation. Null when none. */
    public String text() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, LocationNumbers> entry : numbers.entrySet()) {
            LocationNumbers location = entry.getValue();
            String skipped = location.reservedText();
            // Workers with neither a number nor a reservation are left out, so parsing this text
            // back drops nothing that matters.
            if (location.highest() < 0 && skipped == null) continue;

            text.append(text.length() > 0 ? ";" : "").append(entry.getKey())
                    .append(":").append(location.highest() < 0 ? "" : String.valueOf(location.highest()));
            if (skipped != null) {
                text.append(":").append(skipped);
            }
        }
        return text.length() == 0 ? null : text.toString();
    }
}
