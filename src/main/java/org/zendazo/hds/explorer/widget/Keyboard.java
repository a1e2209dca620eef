package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helpers that keep the on-screen keyboard out of the way of search boxes and lists.
 */
public final class Keyboard {

    private Keyboard() {}

    /**
     * Closes the soft keyboard for {@code anchor}'s window and, when the focused view is an
     * EditText, clears its focus. A null anchor is ignored.
     */
    public static void close(View anchor) {
        if (anchor == null) return;
        View focus = anchor.getRootView().findFocus();
        // Hiding through the focused view's window token reaches the keyboard even when the anchor
        // itself holds no focus.
        View target = focus != null ? focus : anchor;
        InputMethodManager imm = (InputMethodManager)
                anchor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
        // Only an EditText loses focus, so other focused views such as buttons keep their focus.
        if (focus instanceof EditText) focus.clearFocus();
    }

    /**
     * Gives a search box a search action key and closes the keyboard on that key and when the
     * list is touched or scrolled.
     */
    public static void closeOnSearch(TextView field, RecyclerView list) {
        // Replace whatever IME action the field had with the search action.
        field.setImeOptions(field.getImeOptions() & ~EditorInfo.IME_MASK_ACTION
                | EditorInfo.IME_ACTION_SEARCH);
        closeOnImeAction(field);
        closeOnListTouch(list);
    }

    /** Closes the keyboard when search, done, go or enter is pressed on the field; those keys
     *  are consumed, any other action is left to the default handling. */
    public static void closeOnImeAction(TextView field) {
        if (field == null) return;
        field.setOnEditorActionListener((v, actionId, event) -> {
            // Enter is checked through the key event because hardware keyboards send it with no
            // action id.
            boolean submit = actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            if (submit) close(v);
            // Returning false for other actions leaves them to the field's default handling.
            return submit;
        });
    }

    /**
     * Closes the keyboard when the list is engaged: a touch is lifted on it, or a drag starts.
     */
    public static void closeOnListTouch(RecyclerView list) {
        if (list == null) return;
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Closing on lift rather than press lets a tap on a row close the keyboard without
                // cancelling the touch; returning false never takes the touch from the rows.
                if (e.getActionMasked() == MotionEvent.ACTION_UP) close(rv);
                return false;
            }
        });
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Only the start of a drag closes it; scrolls started in code do not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) close(rv);
            }
        });
    }
}
