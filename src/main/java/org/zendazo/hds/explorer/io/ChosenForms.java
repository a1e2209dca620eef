package org.zendazo.hds.explorer.io;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;

/**
 * The questionnaires chosen for this device, as the query the server reads.
 */
public final class ChosenForms {

    /** Null is everything. */
    private final Set<String> ids;

    private ChosenForms(Set<String> ids) {
        this.ids = ids;
    }

    /** Every questionnaire. */
    public static ChosenForms all() {
        // A null set stands for everything, which is different from of() with an empty list, which
        // chooses nothing.
        return new ChosenForms(null);
    }

    public static ChosenForms of(Collection<String> formIds) {
        // Copied into a LinkedHashSet, so duplicates are dropped and the query keeps the caller's
        // order.
        return new ChosenForms(new LinkedHashSet<>(formIds));
    }

    public boolean isAll() {
        return ids == null;
    }

    public boolean includes(String formId) {
        return ids == null || ids.contains(formId);
    }

    /**
     * Appended to the questionnaire list request; empty when every questionnaire is chosen.
     */
    public String query() {
        if (ids == null) {
            return "";
        }

        List<String> parts = new ArrayList<>();
        for (String formId : ids) {
            try {
                // Each id is encoded separately, so a comma inside an id becomes %2C and cannot
                // split the list.
                parts.add(URLEncoder.encode(formId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }

        //one parameter carrying all the ids, comma separated
        return "?formIds=" + String.join(",", parts);
    }

    /**
     * Keeps only the items whose form id is chosen.
     */
    public <T> List<T> filter(List<T> forms, Function<T, String> formIdOf) {
        List<T> kept = new ArrayList<>();
        for (T form : forms) {
            if (includes(formIdOf.apply(form))) {
                kept.add(form);
            }
        }
        return kept;
    }

    /**
     * Removes the stored forms that are chosen: all of them when everything is chosen.
     */
    public void clearForms(BoxStore db) {
        if (ids == null) {
            db.boxFor(Form.class).removeAll();
            return;
        }

        // An empty choice removes nothing, since oneOf with no values would be an empty query.
        if (!ids.isEmpty()) {
            db.boxFor(Form.class)
                    .query(Form_.formId.oneOf(ids.toArray(new String[0]), QueryBuilder.StringOrder.CASE_SENSITIVE))
                    .build().remove();
        }
    }
}
