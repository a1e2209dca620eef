package org.zendazo.hds.explorer.main.hdsforms;

import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.HForm;

/**
 * Decides whether the head of household is offered as an answer in an enumeration,
 * and removes that option from a form when it is not.
 */
public final class EnumerationHead {

    /** The relationship-to-head question. */
    static final String RELATION_HEAD_QUESTION = "relationHead";

    private EnumerationHead() {}

    /**
     * Whether the head option is offered: always when {@code bindHead} is set,
     * otherwise when there is no binding or it equals {@code installed}.
     *
     * @param bindHead when true the head is always offered
     * @param binding the bound value, may be null
     * @param installed the value the binding is compared against
     */
    public static boolean offersHead(boolean bindHead, String binding, String installed) {
        // A null binding offers the head; an installed value of null matches nothing, so a
        // non-null binding is then refused.
        return bindHead
                || binding == null
                || binding.equals(installed);
    }

    /**
     * Removes option {@code "1"} from the options of the relationship-to-head question.
     */
    public static void withdrawHead(HForm form) {
        if (form == null) {
            return;
        }
        for (ColumnGroup group : form.getColumns()) {
            for (Column column : group.getColumns()) {
                // The options map may be null on a question without fixed choices; it is skipped
                // rather than created.
                if (RELATION_HEAD_QUESTION.equals(column.getName())
                        && column.getTypeOptions() != null) {
                    // Removing an absent key has no effect, so calling this twice is harmless.
                    column.getTypeOptions().remove("1");
                }
            }
        }
    }
}
