package org.zendazo.hds.forms.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlSandbox;
import org.zendazo.hds.forms.model.enums.ColumnType;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;
import org.zendazo.hds.forms.repeat.RepeatFunctions;

/**
 * Evaluates the expressions of a form definition (conditions, validations, calculations) against
 * the answers of the open form, the way ExcelFormValidator checks them.
 *
 * <p>The syntax is JEXL with these additions:
 * <ul>
 *   <li>{@code ${var}} is the answer of the nearest question named var along the context's chain
 *       of models: a number for an integer or decimal answer, quoted text otherwise, and
 *       {@code null} when unanswered or not found;</li>
 *   <li>{@code and}, {@code or}, {@code =} and {@code <>} stand for {@code &&}, {@code ||},
 *       {@code ==} and {@code !=};</li>
 *   <li>{@code call:name(a, b)} is replaced by the text the function returns: the repeat
 *       functions of {@link RepeatFunctions} over the repeat items along the chain, any other
 *       name through the {@link ExternalMethodCallListener}, and {@code null} when neither knows
 *       it. Its arguments are passed trimmed, with each {@code ${var}} replaced by the plain
 *       answer ({@code null} when there is none).</li>
 * </ul>
 */
public class FormExpressionEvaluator {

    // A call is matched up to its first closing parenthesis, as the validator matches it, so its
    // arguments hold no parentheses.
    private static final Pattern CALL_OR_VARIABLE = Pattern.compile("call:(.*?)\\((.*?)\\)|\\$\\{([^}]+)\\}");
    /**
     * Used only inside call arguments, where answers go in unquoted.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
    /**
     * Plain decimals only. Text such as "1e3" or ".5" does not match and is quoted as text
     * instead.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");
    // Commas inside single quotes belong to the argument.
    private static final Pattern ARGUMENT_SEPARATOR = Pattern.compile(",(?=(?:[^']*'[^']*')*[^']*$)");

    /**
     * One engine serves every evaluator; each evaluation gets its own context.
     */
    private static final JexlEngine JEXL = new JexlBuilder().sandbox(new JexlSandbox(false)).create();

    private final ExternalMethodCallListener external;

    /**
     * @param external answers the functions the library does not know; may be null
     */
    public FormExpressionEvaluator(ExternalMethodCallListener external) {
        this.external = external;
    }

    /**
     * @param context the model the expression belongs to, the start of the chain its variables
     *                are read from; may be null
     * @return the expression's value, a Boolean for a condition
     * @throws RuntimeException when the expression cannot be parsed or evaluated
     */
    public Object evaluate(String expression, ColumnModel context) {
        StringBuilder jexl = new StringBuilder();
        Matcher matcher = CALL_OR_VARIABLE.matcher(expression);
        int last = 0;
        while (matcher.find()) {
            // Only the form's own text gets the aliases, never an answer or a function's result.
            jexl.append(aliases(expression.substring(last, matcher.start())));
            // Group 3 is set only by the ${var} branch. Otherwise, groups 1 and 2 hold the call's
            // name and its argument text.
            jexl.append(matcher.group(3) != null
                    ? literal(find(matcher.group(3), context))
                    : call(matcher.group(1), matcher.group(2), context));
            // last marks the end of the previous match, so the form text between matches is kept.
            last = matcher.end();
        }
        jexl.append(aliases(expression.substring(last)));
        // The context is empty because every answer has already been written into the text as a
        // literal.
        return JEXL.createExpression(jexl.toString()).evaluate(new MapContext());
    }

    private static String aliases(String text) {
        // Word boundaries keep names such as "order" or "band" whole. Matching ignores case, so
        // "AND" and "Or" are replaced too.
        return text.replaceAll("(?i)\\band\\b", "&&")
                .replaceAll("(?i)\\bor\\b", "||")
                .replaceAll("(?<![<>=!])=(?![=])", "==")
                .replaceAll("<>", "!=");
    }

    private static ColumnModel find(String name, ColumnModel context) {
        for (ColumnModel model = context; model != null; model = model.getPreviousModel()) {
            // The first match walking back wins, so a nearer question hides an earlier one of the
            // same name.
            if (name.equals(model.getName())) return model;
        }
        return null;
    }

    private static String literal(ColumnModel model) {
        String value = model == null ? null : model.getValue();
        // An unanswered question gives JEXL null, so "${x} = null" tests for no answer.
        if (value == null) return "null";
        ColumnType type = model.getColumn().getType();
        if ((type == ColumnType.INTEGER || type == ColumnType.DECIMAL) && NUMBER.matcher(value).matches()) {
            // Normalised, since JEXL would not read "007" as seven.
            return new BigDecimal(value).toPlainString();
        }
        // Backslashes are escaped before quotes; in the other order, the quote's own escape would
        // be doubled. Example: it's becomes 'it\'s'.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private String call(String name, String argumentText, ColumnModel context) {
        String raw = name + "(" + argumentText + ")";
        // Blank text gives no arguments rather than one empty one. The -1 keeps trailing empties,
        // so "a," gives two arguments.
        String[] args = argumentText.trim().isEmpty() ? new String[0] : ARGUMENT_SEPARATOR.split(argumentText, -1);
        for (int i = 0; i < args.length; i++) {
            // Split before the answers go in, so a multiple choice "1,3" stays one argument.
            Matcher matcher = VARIABLE.matcher(args[i].trim());
            StringBuffer plain = new StringBuffer();
            while (matcher.find()) {
                ColumnModel model = find(matcher.group(1), context);
                // Unlike in the expression, answers go in here unquoted, and a missing one becomes
                // the text null.
                String value = model == null || model.getValue() == null ? "null" : model.getValue();
                matcher.appendReplacement(plain, Matcher.quoteReplacement(value));
            }
            args[i] = matcher.appendTail(plain).toString();
        }
        // The functions receive the call text as written, with its ${var}s, alongside the replaced
        // arguments.
        String result = RepeatFunctions.answers(raw)
                ? RepeatFunctions.answer(raw, args, group -> rowsOf(group, context))
                : external == null ? null : external.onFormCallMethod(raw, args);
        // A non-null result is spliced into the JEXL text as it is, so a text result must come
        // back already quoted.
        return result == null ? "null" : result;
    }

    /** The items of the named repeat whose questions are on the chain, as rows by question name. */
    private static List<RepeatFunctions.Row> rowsOf(String group, ColumnModel context) {
        List<ColumnGroupModel> items = new ArrayList<>();
        // Items are gathered walking back, so the rows run from the item nearest the context to
        // the earliest one.
        for (ColumnModel model = context; model != null; model = model.getPreviousModel()) {
            ColumnGroupModel item = model.getGroupModel();
            if (item != null && item.isRepeatItem() && group.equals(item.getRepeatGroup().getName())
                    && !items.contains(item)) {
                items.add(item);
            }
        }
        List<RepeatFunctions.Row> rows = new ArrayList<>();
        for (ColumnGroupModel item : items) {
            rows.add(column -> {
                for (ColumnModel model : item.getColumnModels()) {
                    // Reads the value at the time the function asks, from the first question of
                    // that name on the item.
                    if (model.getName().equals(column)) return model.getValue();
                }
                return null;
            });
        }
        return rows;
    }
}
