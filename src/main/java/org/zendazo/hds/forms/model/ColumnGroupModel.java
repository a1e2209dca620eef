package org.zendazo.hds.forms.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an open form, with a model for each of its questions. Each item of a repeat is a
 * page of its own.
 */
public class ColumnGroupModel {

    private final ColumnGroup group;
    private final ColumnGroupModel parentGroupModel;
    private final Integer repeatIndex;
    private final List<ColumnModel> columnModels = new ArrayList<>();

    /**
     * @param parentGroupModel the page holding this one (for a nested repeat's item, the item of
     *                         the enclosing repeat); null for a page of the form itself
     * @param repeatIndex the 0-based item number for a repeat's page; null otherwise
     */
    public ColumnGroupModel(ColumnGroup group, ColumnGroupModel parentGroupModel, Integer repeatIndex) {
        this.group = group;
        this.parentGroupModel = parentGroupModel;
        this.repeatIndex = repeatIndex;
        // One model per question is made here, so a question added to the group later gets none on
        // this page.
        for (Column column : group.getColumns()) {
            columnModels.add(new ColumnModel(column, this));
        }
    }

    public ColumnGroup getGroup() {
        return group;
    }

    public List<ColumnModel> getColumnModels() {
        return columnModels;
    }

    public boolean isRepeatItem() {
        // Both tests are needed: a repeat's group with a null index is not an item.
        return group instanceof ColumnRepeatGroup && repeatIndex != null;
    }

    public Integer getRepeatIndex() {
        return repeatIndex;
    }

    /** The repeat this page is an item of; null for an ordinary page. */
    public ColumnRepeatGroup getRepeatGroup() {
        // Unlike isRepeatItem, this ignores the index.
        return group instanceof ColumnRepeatGroup ? (ColumnRepeatGroup) group : null;
    }

    public ColumnGroupModel getParentGroupModel() {
        return parentGroupModel;
    }
}
