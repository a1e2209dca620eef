package org.zendazo.hds.explorer.main.hdsforms;

import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.forms.model.Column;
import org.zendazo.hds.forms.model.ColumnGroup;
import org.zendazo.hds.forms.model.HForm;

/**
 * Decides which households require the first person to be the head, and holds the
 * relationship question at head when they do.
 */
public final class FirstPersonHead {

    /** The question whose answer makes the respondent the head of the household. */
    static final String RELATION_HEAD_QUESTION = "relationHead";

    private FirstPersonHead() {}

    /**
     * Whether a member is refused: while restricted, any member who is not the head.
     *
     * <pre>
     *     refuse = restricted
     *              &amp;&amp; relationshipType != HEAD_OF_HOUSEHOLD
     * </pre>
     *
     * @param restricted whether the restriction is on
     * @param relationshipType the member's recorded relationship to the head
     */
    public static boolean refuses(boolean restricted, HeadRelationshipType relationshipType) {
        // A null relationship type is refused while restricted, since it is not HEAD_OF_HOUSEHOLD.
        return restricted
                && relationshipType != HeadRelationshipType.HEAD_OF_HOUSEHOLD;
    }

    /**
     * Makes the relationship question read-only and, when a label is given, appends it
     * in italics below the question's label.
     *
     * @param form the form to change
     * @param headOfHouseholdLabel the text shown beside the question
     */
    public static void holdAtHead(HForm form, String headOfHouseholdLabel) {
        if (form == null) {
            return;
        }
        for (ColumnGroup group : form.getColumns()) {
            for (Column column : group.getColumns()) {
                if (RELATION_HEAD_QUESTION.equals(column.getName())) {
                    // Read-only is set even without a label, so an empty label still locks the
                    // question.
                    column.setReadOnly(true);

                    if (headOfHouseholdLabel != null && !headOfHouseholdLabel.isEmpty()) {
                        // A null label is treated as empty, giving only the break and the italic
                        // text.
                        String label = column.getLabel() == null ? "" : column.getLabel();

                        // The label is concatenated as markup without escaping, so a label
                        // containing markup is rendered as markup.
                        column.setLabel(label + "<br/><i>" + headOfHouseholdLabel + "</i>");
                    }
                }
            }
        }
    }

    /**
     * Whether the restriction applies: it is on, the household record carries no form
     * yet, and no relationship head is set.
     */
    public static boolean applies(boolean restricted,
                                  String relationshipHead,
                                  boolean householdRecordCarriesAForm) {
        // Any non-null relationship head lifts the restriction, including an empty string.
        return restricted
                && !householdRecordCarriesAForm
                && relationshipHead == null;
    }
}
