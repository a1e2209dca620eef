package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list on a RecyclerView with ListView-style row clicks: it installs its own
 * LinearLayoutManager and tells its {@link OnItemClickListener}s which row was tapped.
 */
public class RecyclerListView extends RecyclerView {

    /** Told of a tap or a long press on a row. */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);

        void onItemLongClick(View view, int position, long id);
    }

    private final List<OnItemClickListener> listeners = new ArrayList<>();

    public RecyclerListView(@NonNull Context context) {
        this(context, null);
    }

    public RecyclerListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        // Each row gets its listeners as it is attached, so rows bound later click as well.
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View row) {
                // A list told of no row taps leaves the clicks its adapter set on the rows alone.
                if (listeners.isEmpty()) return;
                // Replaces any click listener the adapter set on the row.
                row.setOnClickListener(v -> {
                    // The position is read at tap time, since the row may have been rebound to
                    // another item after it attached.
                    int position = getChildAdapterPosition(v);
                    // NO_POSITION while the row is being removed or the data is changing; the tap
                    // is then ignored.
                    if (position == NO_POSITION) return;
                    // Loops over a copy, so a listener may add listeners during the call.
                    for (OnItemClickListener l : new ArrayList<>(listeners)) l.onItemClick(v, position, getChildItemId(v));
                });
                row.setOnLongClickListener(v -> {
                    int position = getChildAdapterPosition(v);
                    if (position == NO_POSITION) return false;
                    for (OnItemClickListener l : new ArrayList<>(listeners)) l.onItemLongClick(v, position, getChildItemId(v));
                    // Returning true consumes the press, so no click follows the long press.
                    return true;
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View row) {
            }
        });
    }

    public void addOnItemClickListener(OnItemClickListener listener) {
        // Add listeners before rows attach: rows attached while the list had none keep their
        // adapter's clicks.
        listeners.add(listener);
    }

    /** Swaps the adapter but keeps the scroll position, for a refresh of the same list. */
    public void setAdapterKeepingScroll(Adapter<?> adapter) {
        LayoutManager manager = getLayoutManager();
        // Saved before setAdapter, which resets the layout.
        Parcelable state = manager == null ? null : manager.onSaveInstanceState();
        setAdapter(adapter);
        // Restoring makes the new adapter's rows lay out at the saved position.
        if (state != null) manager.onRestoreInstanceState(state);
    }
}
