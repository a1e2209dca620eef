/*
 * Tests that FormExpressionEvaluator reads ${name} references from a backward chain of ColumnModel
 * answers, evaluates conditions written with "and", "=" and "<>", hands call: expressions to the
 * handler it was built with, answers repeat functions by walking the chain, and throws on
 * expressions it cannot evaluate. The helpers link each new model to the one made before it
 * through setPreviousModel, so the context given to evaluate is the newest answer and earlier
 * answers are reached back through it.
 */
package org.zendazo.hds.forms.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.zendazo.hds.forms.model.enums.ColumnType;

public class FormExpressionEvaluatorTest {

    /** A chain of models from name, type, value triples; the last one is the newest. */
    private static ColumnModel chain(Object... nameTypeValue) {
        // Starts at null so the first triple has no previous model; for ("a", T, "1", "b", T, "2")
        // the result is b, whose previous model is a.
        ColumnModel model = null;
        for (int i = 0; i < nameTypeValue.length; i += 3) {
            // The casts need the arguments in exact name, ColumnType, String order; a count that
            // is not a multiple of three runs past the array end and throws.
            model = model((String) nameTypeValue[i], (ColumnType) nameTypeValue[i + 1], (String) nameTypeValue[i + 2], null, model);
        }
        return model;
    }

    private static ColumnModel model(String name, ColumnType type, String value, ColumnGroupModel page, ColumnModel previous) {
        Column column = new Column();
        column.setName(name);
        column.setType(type);
        ColumnModel model = new ColumnModel(column, page);
        model.setValue(value);
        model.setPreviousModel(previous);
        return model;
    }

    private static Object eval(String expression, ColumnModel context) {
        // Built with no call handler; the repeat test below relies on repeat functions being
        // answered without one.
        return new FormExpressionEvaluator(null).evaluate(expression, context);
    }

    @Test
    public void conditionsReadTheNearestAnswersWithTheFormsAliases() {
        // "age" is answered twice and the newest answer, "030", is the nearest, so ${age} reads 30
        // and not 12: 30 >= 18 holds and ${age} + 1 gives 31.
        ColumnModel answers = chain("age", ColumnType.INTEGER, "12", "sex", ColumnType.SELECT, "2",
                "name", ColumnType.STRING, "O'Neil and Co", "age", ColumnType.INTEGER, "030");

        assertEquals(true, eval("${age} >= 18 and ${sex} = 2 and ${sex} <> '1'", answers));
        assertEquals(31, eval("${age} + 1", answers));
        // The answer is not rewritten as the form's text is: 13 characters, "and" kept.
        assertEquals(true, eval("size(${name}) = 13 or ${age} < 0", answers));
        // "spouse" is on no model of the chain, so its reference compares equal to null instead of
        // failing.
        assertEquals(true, eval("${spouse} = null", answers));
        // sex is a SELECT, so its "2" stays text and + joins it to "2a", while the INTEGER age
        // adds as a number.
        assertEquals("2a", eval("${sex} + 'a'", answers));
    }

    @Test
    public void callsGetTheirArgumentsAsPlainAnswers() {
        ColumnModel answers = chain("languages", ColumnType.MULTI_SELECT, "en,pt", "dob", ColumnType.DATE, null);
        List<String> calls = new ArrayList<>();
        List<String[]> arguments = new ArrayList<>();
        // Records the raw call text and its argument array for each call; returns "true" only for
        // selected(...) calls and null otherwise, which makes unknown() = null hold.
        FormExpressionEvaluator evaluator = new FormExpressionEvaluator((raw, args) -> {
            calls.add(raw);
            arguments.add(args);
            return raw.startsWith("selected") ? "true" : null;
        });

        assertEquals(true, evaluator.evaluate("call:selected(${languages}, 'p,t') and call:unknown() = null", answers));
        // The raw text keeps the ${languages} reference as written, while the argument array gets
        // the answer.
        assertEquals("selected(${languages}, 'p,t')", calls.get(0));
        // The quoted argument keeps its quotes, and its inner comma does not split it into two
        // arguments.
        assertArrayEquals(new String[]{"en,pt", "'p,t'"}, arguments.get(0));
        // Empty parentheses give an empty array, not null.
        assertArrayEquals(new String[0], arguments.get(1));

        evaluator.evaluate("call:age_years(${dob}) = null", answers);
        // An unanswered date is passed as the four-letter text "null" rather than a null element.
        assertArrayEquals(new String[]{"null"}, arguments.get(2));
    }

    @Test
    public void repeatFunctionsCountTheItemsOnTheChain() {
        ColumnRepeatGroup members = new ColumnRepeatGroup("members", "Members", "member", null, null);
        Column moves = new Column();
        moves.setName("memberMoves");
        moves.setType(ColumnType.SELECT);
        members.getColumns().add(moves);
        ColumnModel chain = null;
        String[] answers = {"1", "0", "1"};
        for (int i = 0; i < answers.length; i++) {
            // Each item is a page of the repeat at index i; its only column model takes the answer
            // and is linked to the previous item's model.
            ColumnGroupModel item = new ColumnGroupModel(members, null, i);
            item.getColumnModels().get(0).setValue(answers[i]);
            item.getColumnModels().get(0).setPreviousModel(chain);
            chain = item.getColumnModels().get(0);
        }
        // The newest model is a plain answer after the items, so the repeat functions must walk
        // back past it to reach them.
        chain = model("total", ColumnType.INTEGER, "3", null, chain);

        // The items answered 1, 0 and 1 give two matches for 1.
        assertEquals(true, eval("call:repeat_count(members, memberMoves, 1) = 2", chain));
        assertEquals(false, eval("call:repeat_any(members, memberMoves, 9)", chain));
    }

    @Test
    public void aBrokenExpressionThrows() {
        try {
            // The right operand of > is missing.
            eval("${age} >", chain("age", ColumnType.INTEGER, "3"));
            fail("evaluated a broken expression");
        } catch (RuntimeException expected) {
            // the caller reports it
        }
        try {
            // An unanswered INTEGER reaches the comparison as null.
            eval("${age} > 1", chain("age", ColumnType.INTEGER, null));
            fail("compared an unanswered number");
        } catch (RuntimeException expected) {
            // JEXL refuses null operands
        }
    }
}
