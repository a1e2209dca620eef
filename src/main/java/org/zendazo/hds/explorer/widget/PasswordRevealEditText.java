package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import org.zendazo.hds.explorer.R;

/**
 * A single-line password field with a trailing eye icon that toggles whether the text is shown.
 *
 * <p>The reveal state belongs to this instance alone and starts hidden.</p>
 *
 * <p>The eye is the field's end compound drawable rather than a sibling widget; touches on it are
 * detected in {@link #onTouchEvent}.</p>
 */
public class PasswordRevealEditText extends AppCompatEditText {

    private static final int TOUCH_SLOP_DP = 8;

    private boolean revealed;

    public PasswordRevealEditText(Context context) {
        this(context, null);
    }

    public PasswordRevealEditText(Context context, AttributeSet attrs) {
        // With no explicit style, the field still takes the theme's edit text style.
        this(context, attrs, R.attr.editTextStyle);
    }

    public PasswordRevealEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A single-line field, so an entered password can never grow the row.
        setSingleLine(true);
        setMaxLines(1);
        // Calls apply directly because setRevealed(false) would return early, and building the
        // view should not announce anything.
        apply(false);
        publishAccessibilityAction();
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean value) {
        // A repeated value is a no-op, so TalkBack hears no duplicate announcement.
        if (revealed == value) {
            return;
        }
        apply(value);
        publishAccessibilityAction();
        // Tell TalkBack users the new state.
        announceForAccessibility(getContext().getString(revealed ? R.string.password_shown_lbl : R.string.password_hidden_lbl));
    }

    public void toggle() {
        setRevealed(!revealed);
    }

    private void apply(boolean value) {
        // Read before the transformation swap resets the selection.
        int start = getSelectionStart();
        int end = getSelectionEnd();
        revealed = value;
        // Swapping the transformation resets the selection, so restore it afterwards.
        setTransformationMethod(value
                ? null
                : new PasswordTransformationMethod());
        Drawable drawable = ContextCompat.getDrawable(getContext(), value
                ? R.drawable.ic_ui_password_hide_22
                : R.drawable.ic_ui_password_show_22);
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        setCompoundDrawablePadding(dp(8));
        // Both are -1 when there is no selection, and then nothing is restored.
        if (start >= 0 && end >= 0) {
            setSelection(start, end);
        }
    }

    private int stateLabel() {
        return revealed ? R.string.password_reveal_hide_lbl : R.string.password_reveal_show_lbl;
    }

    /**
     * Exposes the toggle as a click action. The eye otherwise exists only as a compound drawable,
     * which a TalkBack user cannot find or activate.
     */
    private void publishAccessibilityAction() {
        ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                        AccessibilityNodeInfoCompat.ACTION_CLICK, getContext().getString(stateLabel())));
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
                    PasswordRevealEditText.this.toggle();
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP on the eye toggles, and it is consumed so the field does not also treat
        // it as a tap on the text.
        if (event.getAction() == MotionEvent.ACTION_UP && onEye(event.getX())) {
            toggle();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Whether the touch landed on the eye rather than the text beside it. Everything from the eye
     * glyph (plus a small slop) out to the field edge counts.
     */
    private boolean onEye(float x) {
        // Index 2 of the relative drawables is the end drawable (the order is start, top, end,
        // bottom).
        Drawable eye = getCompoundDrawablesRelative()[2];
        if (eye == null) {
            return false;
        }
        int width = eye.getBounds().width();
        // Zero-width bounds mean the icon is not sized yet, so no touch counts as on it.
        if (width == 0) {
            return false;
        }
        int slop = dp(TOUCH_SLOP_DP);
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return x <= getPaddingLeft() + width + slop;
        }
        // For example, width 480, right padding 24, an eye 66 px wide and a 21 px slop make x >=
        // 369 hit the eye.
        return x >= getWidth() - getPaddingRight() - width - slop;
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
