package org.zendazo.hds.explorer.adapter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One sub-list of a follow-up list (its subject rows sharing a listId): a title, its subjects and
 * whether its section is open on the screen.
 */
public class TrackingSubListItem {

    private final int listId;
    private final String title;
    /**
     * The list is final and handed out itself by getSubjects, so callers fill it in place.
     */
    private final List<TrackingSubjectItem> subjects = new ArrayList<>();
    /**
     * Starts false, so a new sub-list is shown closed.
     */
    private boolean expanded;

    public TrackingSubListItem(int listId, String title) {
        this.listId = listId;
        this.title = title;
    }

    public int getListId() {
        return listId;
    }

    public String getTitle() {
        return title;
    }

    public List<TrackingSubjectItem> getSubjects() {
        return subjects;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
