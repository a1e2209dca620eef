package org.zendazo.hds.forms.utilities;

import java.util.List;

import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.ColumnGroupModel;
import org.zendazo.hds.forms.model.ColumnModel;
import org.zendazo.hds.forms.model.ColumnRepeatGroup;
import org.zendazo.hds.forms.model.ColumnValue;
import org.zendazo.hds.forms.model.RepeatColumnValue;

/**
 * Snapshot of the answers as the UI currently holds them, as a collected data map.
 *
 * `hideSkipped` blanks the answers of skipped questions (see {@link HiddenAnswers}).
 */
public final class CollectedAnswers {

    private CollectedAnswers() {
    }

    public static CollectedDataMap of(List<ColumnGroupModel> pages, boolean hideSkipped) {
        CollectedDataMap answers = new CollectedDataMap();

        for (ColumnGroupModel page : pages) {
            for (ColumnModel column : page.getColumnModels()) {
                ColumnValue value =
                    HiddenAnswers.valueToSave(page, column, hideSkipped);

                // Repeat pages file each value under their iteration index in the repeat
                // container, not under the column name at the top level.
                if (page.isRepeatItem()) {
                    getRepeatColumnValue(answers, page).put(page.getRepeatIndex(), value);
                } else {
                    answers.put(column.getName(), value);
                }
            }
        }
        return answers;
    }

    /**
     * Resolves (creating as needed) the repeat container for this page in the collected map:
     * top-level repeats sit on the map itself and children nest inside their parent iteration.
     */
    private static RepeatColumnValue getRepeatColumnValue(CollectedDataMap answers, ColumnGroupModel page) {
        ColumnRepeatGroup columnRepeatGroup = page.getRepeatGroup();
        ColumnGroupModel parentForRepeat = page.getParentGroupModel();

        // Intermediate groups that are not repeat items are skipped; only the nearest repeat item
        // ancestor nests this repeat.
        while (parentForRepeat != null && !parentForRepeat.isRepeatItem()) {
            parentForRepeat = parentForRepeat.getParentGroupModel();
        }

        if (parentForRepeat == null) {
            // The lookup is by getName(), but a new container is built from getGroupName() and
            // getNodeName().
            RepeatColumnValue parent = answers.getRepeatColumn(columnRepeatGroup.getName());

            if (parent == null) {
                parent = new RepeatColumnValue(columnRepeatGroup.getGroupName(), columnRepeatGroup.getNodeName());
                answers.put(parent);
            }
            return parent;
        }

        // The parent container is resolved first, so each level of nesting is created top down.
        RepeatColumnValue parent = getRepeatColumnValue(answers, parentForRepeat); //recursive
        Integer repeatIndex = parentForRepeat.getRepeatIndex();
        ColumnValue val = parent.get(columnRepeatGroup.getName(), repeatIndex);

        // Anything already under this name and index that is not a repeat container is replaced.
        if (val instanceof RepeatColumnValue) {
            return (RepeatColumnValue) val;
        }

        RepeatColumnValue newVal = new RepeatColumnValue(columnRepeatGroup.getGroupName(), columnRepeatGroup.getNodeName());
        parent.put(repeatIndex, columnRepeatGroup.getName(), newVal);
        return newVal;
    }
}
