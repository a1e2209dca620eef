/*
 * Decides whether a follow-on form is due by evaluating its condition expression against answers
 * taken from collected form data. answersOf flattens the collected columns into Answers. evaluate
 * then chains these answers into linked ColumnModels for FormExpressionEvaluator and maps the
 * outcome to one of three results.
 */
package org.zendazo.hds.explorer.forms.followon;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.FormExpressionEvaluator;
import org.zendazo.hds.forms.model.RepeatColumnValue;
import org.zendazo.hds.forms.model.enums.ColumnType;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;

public final class FollowOnCondition {

    public enum Result {
        HOLDS,
        DOES_NOT_HOLD,
        UNREADABLE;

        /**
         * UNREADABLE counts as due along with HOLDS, so a condition that cannot be evaluated still
         * leaves the follow-on due.
         */
        public boolean isDue() {
            return this != DOES_NOT_HOLD;
        }
    }

    // A named value a condition can read.
    public static final class Answer {
        public final String name;
        public final ColumnType type;
        public final String value;

        public Answer(String name, ColumnType type, String value) {
            this.name = name;
            // A null type falls back to STRING.
            this.type = type == null ? ColumnType.STRING : type;
            this.value = value;
        }
    }

    private FollowOnCondition() {
    }

    public static List<Answer> answersOf(CollectedDataMap data) {
        List<Answer> out = new ArrayList<Answer>();

        if (data != null) {
            for (ColumnValue column : data.values()) {
                // repeat groups are skipped
                if (column == null || column instanceof RepeatColumnValue) continue;
                // Unnamed columns are dropped, because a condition refers to a value by its name.
                if (column.getColumnName() == null) continue;

                out.add(new Answer(column.getColumnName(),
                        column.getColumnType(), column.getValue()));
            }
        }

        return out;
    }

    public static Result evaluate(String condition,
                                  List<Answer> answers,
                                  ExternalMethodCallListener external) {

        // A null or blank condition always holds, without building a model.
        if (condition == null || condition.trim().isEmpty()) {
            return Result.HOLDS;
        }

        // The chain starts from a placeholder model with no value. Each answer then becomes a new
        // head whose previous model is the chain so far, so the last answer ends up first.
        ColumnModel model = model("__condition", ColumnType.STRING, null, null);

        if (answers != null) {
            for (Answer answer : answers) {
                model = model(answer.name, answer.type, answer.value, model);
            }
        }

        Object value;

        // A failing or non-boolean evaluation is reported as unreadable, not as held.
        try {
            value = new FormExpressionEvaluator(external).evaluate(condition, model);
        } catch (RuntimeException exception) {
            // Only runtime exceptions are caught; the null value then falls through to UNREADABLE.
            value = null;
        }

        if (Boolean.TRUE.equals(value)) {
            return Result.HOLDS;
        }

        if (Boolean.FALSE.equals(value)) {
            return Result.DOES_NOT_HOLD;
        }

        return Result.UNREADABLE;
    }

    /**
     * Builds a one-column model that holds the value and links it to previous.
     */
    private static ColumnModel model(String name, ColumnType type, String value, ColumnModel previous) {
        Column column = new Column();
        column.setName(name);
        column.setType(type);

        ColumnModel model = new ColumnModel(column, null);
        model.setValue(value);
        model.setPreviousModel(previous);

        return model;
    }
}
