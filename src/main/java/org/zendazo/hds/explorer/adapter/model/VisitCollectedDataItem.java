package org.zendazo.hds.explorer.adapter.model;

import org.zendazo.hds.explorer.forms.followon.FollowOnRow;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData;

/**
 * One record listed on the household visit panel: a saved core form, a collected add-on (module)
 * form, or a follow-on form shown under its parent.
 */
public final class VisitCollectedDataItem {

    public final CoreCollectedData core;
    public final AddOnCollectedData addOn;
    public final FollowOnRow followOn;

    /**
     * Only the factories call this, so exactly one of the three parts is non-null.
     */
    private VisitCollectedDataItem(CoreCollectedData core, AddOnCollectedData addOn, FollowOnRow followOn) {
        this.core = core;
        this.addOn = addOn;
        this.followOn = followOn;
    }

    public static VisitCollectedDataItem of(CoreCollectedData core) {
        return new VisitCollectedDataItem(core, null, null);
    }

    public static VisitCollectedDataItem of(AddOnCollectedData addOn) {
        return new VisitCollectedDataItem(null, addOn, null);
    }

    public static VisitCollectedDataItem of(FollowOnRow followOn) {
        return new VisitCollectedDataItem(null, null, followOn);
    }

    /** The mark beside the record: a follow-on keeps its own, a module draft is pending. */
    public FollowOnRow.Mark mark() {
        // A follow-on is checked first and keeps its own mark. A core record, and a module record
        // that is not a draft, are always DONE.
        if (followOn != null) return followOn.mark();
        if (addOn != null && addOn.isDraft()) return FollowOnRow.Mark.PENDING;
        return FollowOnRow.Mark.DONE;
    }
}
