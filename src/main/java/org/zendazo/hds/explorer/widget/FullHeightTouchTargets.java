package org.zendazo.hds.explorer.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the hit area of views inside a container to the container's full height, using
 * TouchDelegates so the views themselves do not move.
 */
final class FullHeightTouchTargets {

    private FullHeightTouchTargets() {}

    /**
     * Gives each visible, laid-out target a hit rect spanning the controller's full height.
     *
     * Each rect keeps the target's own horizontal extent, widened to at least 44 dp where the
     * target is narrower. The rects are computed in the controller's coordinates.
     */
    static void apply(ViewGroup controller, View... targets) {
        int minSize = Math.round(44 * controller.getResources().getDisplayMetrics().density);
        List<TouchDelegate> delegates = new ArrayList<>();
        for (View target : targets) {
            if (target == null || target.getVisibility() != View.VISIBLE) continue;
            // A zero width means the target is not laid out yet; a rect from it would be
            // meaningless, so the caller must apply again after layout.
            if (target.getWidth() == 0) continue;
            Rect hit = new Rect(0, 0, target.getWidth(), target.getHeight());
            controller.offsetDescendantRectToMyCoords(target, hit);
            // Only the vertical extent is stretched to the whole controller; the horizontal
            // position stays the target's own.
            hit.top = 0;
            hit.bottom = controller.getHeight();
            int extra = minSize - hit.width();
            if (extra > 0) {
                // Half the shortfall goes to each side; for example a 30 px target with a 44 px
                // minimum grows 7 px left and right, then is clamped to the controller's edges.
                int grow = extra / 2;
                hit.left = Math.max(0, hit.left - grow);
                hit.right = Math.min(controller.getWidth(), hit.right + grow);
            }
            delegates.add(new TouchDelegate(hit, target));
        }
        // A controller holds only one TouchDelegate, so several targets are combined into one;
        // calling again replaces any earlier delegates.
        controller.setTouchDelegate(delegates.isEmpty() ? null : new CompositeTouchDelegate(controller, delegates));
    }

    /** Offers each MotionEvent to each delegate in turn until one consumes it. */
    private static final class CompositeTouchDelegate extends TouchDelegate {

        private final List<TouchDelegate> delegates;

        CompositeTouchDelegate(View host, List<TouchDelegate> delegates) {
            // The empty base rect is never used because onTouchEvent is overridden.
            super(new Rect(), host);
            this.delegates = delegates;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A delegate may move the event's location, so the original location is
            // restored before each delegate and before returning.
            float x = event.getX();
            float y = event.getY();
            for (TouchDelegate delegate : delegates) {
                event.setLocation(x, y);
                // The first delegate that consumes the event wins, so targets listed earlier take
                // overlapping touches.
                if (delegate.onTouchEvent(event)) return true;
            }
            event.setLocation(x, y);
            return false;
        }
    }
}
