package org.zendazo.hds.forms.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mz.betainteractive.utilities.DateUtil;

import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.ColumnGroupModel;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.ColumnRepeatGroup;
import org.zendazo.hds.forms.model.FormExpressionEvaluator;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.PreloadMap;
import org.zendazo.hds.forms.model.RepeatObject;
import org.zendazo.hds.forms.model.enums.ColumnType;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;

/**
 * The pages of an open form and the rules on them, shared by the form screen and the headless
 * save. The pages are the definition's groups, one page per item of a repeat; the questions start
 * from the preloaded values; the definition's expressions (repeat counts, calculations, display,
 * read-only, hidden and required conditions, validations) are evaluated on the answers.
 */
final class FormPages {

    /** The repeat count that takes as many items as the preloaded rows. */
    private static final String EXTERNAL_COUNT = "$external";
    private static final String[] GPS_PARTS = {"Lat", "Lon", "Alt", "Acc"};

    private final HForm form;
    private final PreloadMap preloads;
    private final FormExpressionEvaluator evaluator;
    /** Every page made so far by group, enclosing item and index, so answers outlive a count going down. */
    private final Map<List<Object>, ColumnGroupModel> made = new HashMap<>();
    private final Set<ColumnModel> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
    private List<ColumnGroupModel> pages = new ArrayList<>();
    private ColumnModel last;
    private boolean locked;

    FormPages(HForm form, PreloadMap preloads, ExternalMethodCallListener external) {
        this.form = form;
        this.preloads = preloads == null ? new PreloadMap() : preloads;
        this.evaluator = new FormExpressionEvaluator(external);
    }

    /** Locks every answer (a form only shown) and keeps calculations from changing them. */
    void setLocked(boolean locked) {
        this.locked = locked;
    }

    List<ColumnGroupModel> getPages() {
        return pages;
    }

    /** Rebuilds the pages for the current repeat counts, then evaluates the rules in the order asked. */
    List<ColumnGroupModel> refresh() {
        pages = new ArrayList<>();
        last = null;
        for (ColumnGroup group : form.getColumns()) {
            if (!(group instanceof ColumnRepeatGroup)) {
                add(group, null, null);
            } else if (((ColumnRepeatGroup) group).getParentRepeat() == null) {
                addRepeat((ColumnRepeatGroup) group, null);
            }
        }
        // Keyed by identity, so each model counts on its own whatever its equals says.
        hidden.clear();
        for (ColumnGroupModel page : pages) {
            // Rules run in page order: a rule sees values calculated earlier in this pass, while
            // later ones still hold the previous pass's values.
            for (ColumnModel model : page.getColumnModels()) evaluate(model);
        }
        return pages;
    }

    private ColumnGroupModel add(ColumnGroup group, ColumnGroupModel parent, Integer index) {
        // Pages are made once per key and kept, so a repeat count that goes down and back up gets
        // its answers back, and preloads fill a page only on creation. e.g. with a repeat count of
        // 3 reduced to 1 and then raised to 3, items 1 and 2 return with their earlier answers.
        ColumnGroupModel page = made.computeIfAbsent(Arrays.asList(group, parent, index),
                key -> fill(new ColumnGroupModel(group, parent, index)));
        // Each question reads ${var} from the questions asked before it.
        for (ColumnModel model : page.getColumnModels()) {
            // The chain runs across pages in the order they are added and restarts on each
            // refresh.
            model.setPreviousModel(last);
            last = model;
        }
        pages.add(page);
        return page;
    }

    private void addRepeat(ColumnRepeatGroup repeat, ColumnGroupModel parent) {
        int count = count(repeat);
        for (int i = 0; i < count; i++) {
            ColumnGroupModel item = add(repeat, parent, i);
            // Child repeats follow each item, e.g. a count of 2 with one child item each gives
            // item 0, child 0, item 1, child 1.
            for (ColumnGroup group : form.getColumns()) {
                if (group instanceof ColumnRepeatGroup && ((ColumnRepeatGroup) group).getParentRepeat() == repeat) {
                    addRepeat((ColumnRepeatGroup) group, item);
                }
            }
        }
    }

    /** A number, {@code $external}, or an expression on the answers before the repeat; blank: the preloaded rows, at least one. */
    private int count(ColumnRepeatGroup repeat) {
        Object rows = preloads.get(repeat.getName());
        int preloaded = rows instanceof RepeatObject ? ((RepeatObject) rows).count() : 0;
        // e.g. no preloaded rows gives 1 item, 3 rows give 3.
        if (repeat.getRepeatCount() == null) return Math.max(1, preloaded);
        // Unlike a blank count, this can be 0.
        if (EXTERNAL_COUNT.equals(repeat.getRepeatCount())) return preloaded;
        try {
            // last is the last question added so far, so the expression sees only the answers
            // before the repeat.
            Object count = evaluator.evaluate(repeat.getRepeatCount(), last);
            // A negative count or a non-number gives 0 items; 2.7 gives 2.
            return count instanceof Number ? Math.max(0, ((Number) count).intValue()) : 0;
        } catch (RuntimeException e) {
            // The answers it counts on are not given yet.
            return 0;
        }
    }

    private ColumnGroupModel fill(ColumnGroupModel page) {
        Map<String, ?> values = preloads;
        if (page.isRepeatItem()) {
            Object rows = preloads.get(page.getRepeatGroup().getName());
            // Items beyond the preloaded rows start empty.
            values = rows instanceof RepeatObject && page.getRepeatIndex() < ((RepeatObject) rows).count()
                    ? ((RepeatObject) rows).getList().get(page.getRepeatIndex()) : Collections.emptyMap();
        }
        for (ColumnModel model : page.getColumnModels()) {
            String value = valueOf(values, model.getColumn());
            if (value == null && model.getColumn().getType() == ColumnType.START_TIMESTAMP) {
                // Stamped when the page is first made; because pages are kept, a refresh doesn't
                // restamp it.
                value = DateUtil.formatGregorianPrecise(new Date());
            }
            model.setValue(value);
        }
        return page;
    }

    /** The preloaded answer; a saved GPS point comes as its four parts. Blank is unanswered. */
    private static String valueOf(Map<String, ?> values, Column column) {
        Object value = values.get(column.getName());
        if (value == null && column.getType() == ColumnType.GPS) {
            List<String> parts = new ArrayList<>();
            for (String part : GPS_PARTS) {
                Object number = values.get(column.getName() + part);
                parts.add(number == null ? "" : number.toString().trim());
            }
            String point = String.join(" ", parts);
            // e.g. Lat -25.9 and Lon 32.5 with no Alt or Acc give "-25.9 32.5" followed by two
            // spaces; with no parts at all the question is unanswered.
            value = point.trim().isEmpty() ? null : point;
        }
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    private void evaluate(ColumnModel model) {
        Column column = model.getColumn();
        // Calculated before its conditions are evaluated, so a condition on this question sees the
        // new value.
        if (!locked && column.getCalculation() != null) model.setValue(calculated(model));
        model.setDisplayable(column.getDisplayCondition() == null || isTrue(column.getDisplayCondition(), model));
        // A locked form is read-only whatever the condition says.
        model.setReadOnly(locked || isTrue(column.getReadOnlyCondition(), model));
        model.setRequired(isTrue(column.getRequiredCondition(), model));
        if (isTrue(column.getHiddenCondition(), model)) hidden.add(model);
    }

    private String calculated(ColumnModel model) {
        try {
            Object result = evaluator.evaluate(model.getColumn().getCalculation(), model);
            if (result instanceof Number && model.getColumn().getType() == ColumnType.INTEGER) {
                return String.valueOf(((Number) result).longValue());
            }
            return result == null ? null : result.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A condition on answers not given yet ({@code ${x} > 1} while x is empty) can't be evaluated,
     * and counts as false.
     */
    private boolean isTrue(String expression, ColumnModel model) {
        if (expression == null) return false;
        try {
            return Boolean.TRUE.equals(evaluator.evaluate(expression, model));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Whether the worker is asked the question now: displayed, not hidden, not answered by the form. */
    boolean isAsked(ColumnModel model) {
        ColumnType type = model.getColumn().getType();
        // Questions the form answers itself are never asked.
        return model.isDisplayable() && !hidden.contains(model) && type != ColumnType.INSTANCE_ID
                && type != ColumnType.START_TIMESTAMP && type != ColumnType.END_TIMESTAMP
                && type != ColumnType.DEVICE_ID && type != ColumnType.COLLECTED_BY;
    }

    /** The pages with a question asked on them, in order. */
    List<ColumnGroupModel> shown() {
        List<ColumnGroupModel> shown = new ArrayList<>();
        for (ColumnGroupModel page : pages) {
            for (ColumnModel model : page.getColumnModels()) {
                if (isAsked(model)) {
                    shown.add(page);
                    break;
                }
            }
        }
        return shown;
    }

    /** The first asked question of the page that lacks a required answer or fails its validation. */
    ColumnModel firstProblem(ColumnGroupModel page) {
        for (ColumnModel model : page.getColumnModels()) {
            if (isAsked(model) && (isMissing(model) || isInvalid(model))) return model;
        }
        return null;
    }

    boolean isMissing(ColumnModel model) {
        return model.isRequired() && isBlank(model.getValue());
    }

    /** A given answer that fails the question's validation, or whose validation can't be evaluated. */
    boolean isInvalid(ColumnModel model) {
        String validation = model.getColumn().getValidation();
        // A blank answer is never invalid; an empty required answer is reported by isMissing.
        return validation != null && !isBlank(model.getValue()) && !isTrue(validation, model);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
