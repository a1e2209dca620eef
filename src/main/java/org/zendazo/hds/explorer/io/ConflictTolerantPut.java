package org.zendazo.hds.explorer.io;

import io.objectbox.Box;
import io.objectbox.exception.UniqueViolationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores a batch of objects, skipping those that break a unique constraint and reporting why.
 */
final class ConflictTolerantPut {

    /**
     * Takes the Entity.field pair from the constraint message, e.g. "for Member.code" gives Member
     * and code.
     */
    private static final Pattern RULE = Pattern.compile("for (\\w+)\\.(\\w+)");

    private ConflictTolerantPut() {

    }

    /**
     * Puts the whole batch at once; if a unique constraint fails, puts the objects one by one
     * and returns the ones that were skipped.
     */
    static <T> List<Skipped> put(Box<T> box, List<T> objects) {

        try {
            // The fast path is one put for the whole batch; the fallback below runs only when a
            // unique constraint fails.
            box.put(objects);
            return Collections.emptyList();

        } catch (UniqueViolationException first) {
            //fall back to one put per object
        }

        List<Skipped> skipped = new ArrayList<>();

        for (T object : objects) {
            // An id of 0 means the object is new to the box.
            long id = box.getId(object);

            //an id that is not in the box is reset so the object is inserted as new
            if (id != 0 && !box.contains(id)) {
                // Done before the put, so an object whose id is gone from the box is inserted
                // under a new id.
                setId(box, object, 0);
            }

            try {
                box.put(object);

            } catch (UniqueViolationException e) {
                // The id is reset to 0 after a failed put, so a later retry treats the object as
                // new.
                setId(box, object, 0);
                skipped.add(describe(object, e));
            }
        }

        return skipped;
    }

    /**
     * Reads the entity and field named in the constraint message, and the object's value for it.
     */
    static Skipped describe(Object object, UniqueViolationException e) {
        // String.valueOf turns a null message into "null", which does not match, so the generic
        // Skipped is returned.
        Matcher rule = RULE.matcher(String.valueOf(e.getMessage()));

        if (!rule.find()) {
            return new Skipped(object.getClass().getSimpleName(), "a unique field", "?");
        }

        Object value = read(object, rule.group(2));

        return new Skipped(rule.group(1), rule.group(2), value == null ? "" : value.toString());
    }

    private static Object read(Object object, String field) {
        try {
            // Only public fields are found; for any other field the value is null and shows as an
            // empty string.
            return object.getClass().getField(field).get(object);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static <T> void setId(Box<T> box, T object, long id) {
        try {
            // Reads the entity's id property name from the box and sets it on the object's public
            // long field of that name.
            object.getClass().getField(box.getEntityInfo().getIdProperty().name).setLong(object, id);

        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reset the id of " + object.getClass().getSimpleName(), e);
        }
    }

    /**
     * An object that was not stored, and the unique field that refused it.
     */
    static final class Skipped {
        final String entity;
        final String field;
        final String value;

        Skipped(String entity, String field, String value) {
            this.entity = entity;
            this.field = field;
            this.value = value;
        }

        @Override
        public String toString() {
            // For example "Member M-01 (code already used)".
            return entity + " " + value + " (" + field + " already used)";
        }
    }
}
