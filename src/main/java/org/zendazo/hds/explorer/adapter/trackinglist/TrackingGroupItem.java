package org.zendazo.hds.explorer.adapter.trackinglist;

import java.util.List;

import org.zendazo.hds.explorer.adapter.model.TrackingSubListItem;
import org.zendazo.hds.explorer.adapter.model.TrackingSubjectItem;

/**
 * One row of the expandable follow-up list: either a sub-list's header (a group) or one of its
 * subjects (a child of that group).
 */
public class TrackingGroupItem {

    private final TrackingSubListItem groupItem;
    private final TrackingSubjectItem childItem;

    private TrackingGroupItem(TrackingSubListItem groupItem, TrackingSubjectItem childItem) {
        this.groupItem = groupItem;
        this.childItem = childItem;
    }

    static TrackingGroupItem group(TrackingSubListItem groupItem) {
        // A row is a group exactly when it has no child. Because of this, a child built with a
        // null subject would count as a group.
        return new TrackingGroupItem(groupItem, null);
    }

    static TrackingGroupItem child(TrackingSubListItem groupItem, TrackingSubjectItem childItem) {
        return new TrackingGroupItem(groupItem, childItem);
    }

    public boolean isGroupItem() {
        return childItem == null;
    }

    public boolean isChildItem() {
        return childItem != null;
    }

    /** The sub-list the row belongs to (for a group row, the sub-list it heads). */
    public TrackingSubListItem getGroupItem() {
        return groupItem;
    }

    /** The subjects of the row's sub-list. */
    public List<TrackingSubjectItem> getChilds() {
        // For a child row these are its siblings, the row itself included.
        return groupItem.getSubjects();
    }

    public TrackingSubjectItem getChildItem() {
        return childItem;
    }
}
