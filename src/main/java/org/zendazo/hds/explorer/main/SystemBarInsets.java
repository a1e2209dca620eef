package org.zendazo.hds.explorer.main;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.zendazo.hds.explorer.R;

 /**
  * Lifecycle callback that pads each started activity's content for the system bars, cutout and,
  * when the window resizes for it, the keyboard; registered only from API 35 up.
  */
 public final class SystemBarInsets implements Application.ActivityLifecycleCallbacks {

    // Raw value of Build.VERSION_CODES.VANILLA_ICE_CREAM (API 35).
    private static final int VANILLA_ICE_CREAM = 35;

    private SystemBarInsets() {
    }

    // Installs the edge-to-edge handling app-wide. A no-op below API 35.
    public static void install(Application application) {
        if (Build.VERSION.SDK_INT < VANILLA_ICE_CREAM) return;
        application.registerActivityLifecycleCallbacks(new SystemBarInsets());
    }

    // Re-applies the current bar insets to an activity's content.
    public static void refresh(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) ViewCompat.requestApplyInsets(content);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Window window = activity.getWindow();

        // A floating window (a dialog activity) has no real decor view or
        // status bar of its own, so there is nothing to inset.
        if (window == null || window.isFloating()) return;

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tag makes installation happen once per content view, so a restarted activity keeps
        // its single listener instead of stacking another.
        if (content == null || content.getTag(R.id.tag_system_bar_insets_installed) != null) return;

        content.setTag(R.id.tag_system_bar_insets_installed, true);

        // Only the adjust bits of softInputMode are compared, so state flags such as
        // SOFT_INPUT_STATE_HIDDEN sharing the field do not affect the check.
        boolean resizeForIme = (window.getAttributes().softInputMode
                & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, compatInsets) -> {
            Insets bars = compatInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            // The keyboard counts only when the window resizes for it.
            int bottom = bars.bottom;
            if (resizeForIme) {
                // The keyboard inset already includes the navigation bar area, so the larger of
                // the two is used rather than their sum; for example bars 48 and IME 900 give a
                // bottom padding of 900.
                bottom = Math.max(bottom, compatInsets.getInsets(
                        WindowInsetsCompat.Type.ime()).bottom);
            }
            // A visible app bar takes the top inset as extra padding (and height); the
            // content below it takes the top inset only when there is no visible app bar.
            View child = content.getChildCount() > 0 ? content.getChildAt(0) : null;
            View toolbar = content.findViewById(R.id.appBar);
            boolean hasToolbarSurface = toolbar != null && toolbar.getVisibility() == View.VISIBLE;

            if (toolbar != null) {
                int topExtra = hasToolbarSurface ? bars.top : 0;
                // Padding is always rebuilt from the first-seen values, so repeated inset passes
                // replace the extra padding instead of adding to it each time.
                int[] base = originalPadding(toolbar);
                toolbar.setPadding(base[0], base[1] + topExtra, base[2], base[3]);

                // A fixed height grows by the same amount as the top padding.
                ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
                // Only a positive fixed height is grown; WRAP_CONTENT and MATCH_PARENT are
                // negative and stay untouched. With a base of 56 and a top inset of 24 the height
                // becomes 80, and back to 56 when the bar hides.
                Integer baseHeight = (Integer) toolbar.getTag(R.id.tag_system_bar_insets_height);
                if (baseHeight == null) {
                    baseHeight = layoutParams.height;
                    toolbar.setTag(R.id.tag_system_bar_insets_height, baseHeight);
                }
                if (baseHeight > 0 && layoutParams.height != baseHeight + topExtra) {
                    layoutParams.height = baseHeight + topExtra;
                    toolbar.setLayoutParams(layoutParams);
                }
            }
            if (child != null) {
                int[] base = originalPadding(child);
                child.setPadding(base[0] + bars.left,
                        base[1] + (hasToolbarSurface ? 0 : bars.top),
                        base[2] + bars.right,
                        base[3] + bottom);
            }
            // Light status bar appearance only where no app bar sits behind it;
            // the navigation bar appearance is always light.
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                    window, window.getDecorView());
            controller.setAppearanceLightStatusBars(!hasToolbarSurface);
            controller.setAppearanceLightNavigationBars(true);
            // Consuming the insets stops descendants from padding themselves for the same bars a
            // second time.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Returns the view's padding as it was on the first call, in left, top, right, bottom order,
     * cached in a view tag.
     */
    private static int[] originalPadding(View view) {
        int[] base = (int[]) view.getTag(R.id.tag_system_bar_insets_padding);
        if (base == null) {
            base = new int[]{view.getPaddingLeft(), view.getPaddingTop(),
                    view.getPaddingRight(), view.getPaddingBottom()};
            view.setTag(R.id.tag_system_bar_insets_padding, base);
        }
        return base;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
