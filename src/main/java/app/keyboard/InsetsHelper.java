/*
 * Detects the soft keyboard appearing, resizing and disappearing by measuring, on every global
 * layout of the given view, how much of the root view lies outside the visible window frame. It
 * passes the result to the registered KeyboardVisibilityListener objects. The constructor
 * registers this helper on the view's ViewTreeObserver, so detection starts at once.
 * onGlobalLayout updates keyboardShown, lastKeyboardHeight and pendingHide, then calls notifyShown
 * or notifyHidden, and pendingHide becomes the second argument of onKeyboardShown.
 */
package app.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

import app.common.util.system.device.NetworkUtil;

public class InsetsHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;
    public final List<KeyboardVisibilityListener> listeners = new LinkedList<>();
    public int keyboardHeight;
    public boolean keyboardShown;
    public boolean pendingHide = false;
    public int statusBarHeight;
    public int visibleTop = 0; // 窗体顶距离屏幕顶部
    public int lastKeyboardHeight = 0;

    public void addListener(KeyboardVisibilityListener listener) {
        listeners.add(listener);
    }

    /** MatchActivity's form of the listener: onKeyboardChanged = onKeyboardShown */
    public interface Listener extends KeyboardVisibilityListener {
        void onKeyboardChanged(int height, boolean visible);

        @Override
        default void onKeyboardShown(int height, boolean pendingHide) {
            onKeyboardChanged(height, pendingHide);
        }
    }

    /** TagSendActivity's form: setListener = addListener, onInsetsChanged = onKeyboardShown, onInsetsHidden = onKeyboardHidden */
    public void setListener(KeyboardVisibilityListener listener) {
        addListener(listener);
    }

    public interface InsetsListener extends KeyboardVisibilityListener {
        void onInsetsChanged(int height, boolean navigationBarHidden);

        void onInsetsHidden();

        @Override
        default void onKeyboardShown(int height, boolean navigationBarHidden) {
            onInsetsChanged(height, navigationBarHidden);
        }

        @Override
        default void onKeyboardHidden() {
            onInsetsHidden();
        }
    }

    public interface KeyboardVisibilityListener {
        void onKeyboardShown(int height, boolean pendingHide);

        void onKeyboardHidden();
    }

    public InsetsHelper(View view) {
        this(view, false);
    }

    public InsetsHelper(View view, boolean alwaysShowing) {
        this.view = view;
        statusBarHeight = NetworkUtil.getStatusBarHeight(view.getContext());
        // With alwaysShowing true, the first layout with a difference over 500 still reports
        // shown, because lastKeyboardHeight starts at 0 and so differs.
        keyboardShown = alwaysShowing;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public final void notifyHidden() {
        for (KeyboardVisibilityListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    /**
     * Stores the height before notifying, so listeners can read keyboardHeight during the
     * callback; null entries in listeners are skipped.
     */
    public final void notifyShown(int bottomContent, boolean initUpdate) {
        keyboardHeight = bottomContent;
        for (KeyboardVisibilityListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(bottomContent, initUpdate);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        visibleTop = r.top;

        // screenHeight - heightDifference = usable space
        int heightDiff = view.getRootView().getHeight() - (r.bottom - r.top);

        // A difference of exactly 500 matches neither branch, so the state stays unchanged; a
        // keyboard already shown is reported again only when its height changes.
        if ((!keyboardShown && heightDiff > 500)
                || (keyboardShown && heightDiff > 500 && heightDiff != lastKeyboardHeight)
        ) {
            // keyboard was previously hidden. keyboard is now being displayed.
            // OR
            // keyboard height was previously shown, but may have changed.
            lastKeyboardHeight = heightDiff;
            keyboardShown = true;
            notifyShown(heightDiff, pendingHide);
        } else if (keyboardShown && heightDiff < 500) {
            // keyboard was previously displayed. keyboard is now being hidden.
            keyboardShown = false;
            notifyHidden();
        }

        // the hidden area is no taller than the window's top offset
        if (heightDiff <= visibleTop) {
            // Inside this block, pendingHide is set only while the keyboard is hidden and the
            // view's own height exceeds the visible frame by exactly visibleTop; otherwise it is
            // cleared.
            if (!keyboardShown
                    && (view.getHeight() - r.height()) == visibleTop) {
                pendingHide = true;
            } else {
                pendingHide = false;
            }
        }

        // the hidden area equals the top offset plus the status bar
        if (heightDiff == visibleTop + statusBarHeight
                && (view.getHeight() - r.height()) == (visibleTop + statusBarHeight)
                && pendingHide) {
            // Cleared only when both the root difference and the view difference equal visibleTop
            // plus statusBarHeight.
            pendingHide = false;
        }
    }
}
