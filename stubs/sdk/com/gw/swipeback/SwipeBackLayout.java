// Stand-in for SwipeBackLayout (com.github.gongwen:SwipeBackLayout, not served by the registry): a
// frame whose first child the user drags away from the edge setDirectionMode names (FROM_TOP: down).
// The listener hears how far (fraction of the frame's size) and, on release, whether the drag went
// past the factor (0.5) and so ends the screen, or the content springs back.
package com.gw.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    public static final int FROM_LEFT = 1;
    public static final int FROM_RIGHT = 2;
    public static final int FROM_TOP = 4;
    public static final int FROM_BOTTOM = 8;

    public interface OnSwipeBackListener {
        void onViewPositionChanged(View mView, float swipeBackFraction, float swipeBackFactor);

        void onViewSwipeFinished(View mView, boolean isEnd);
    }

    private int direction = FROM_LEFT;
    private float swipeBackFactor = 0.5f;
    private final int touchSlop;
    private float downX, downY;
    private boolean dragging;
    private OnSwipeBackListener listener;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDirectionMode(int direction) {
        this.direction = direction;
    }

    public void setSwipeBackFactor(float factor) {
        swipeBackFactor = factor;
    }

    public void setSwipeBackListener(OnSwipeBackListener listener) {
        this.listener = listener;
    }

    /** How far the touch has gone away from the edge (negative: towards it), and across. */
    private float along(MotionEvent e) {
        float dx = e.getX() - downX, dy = e.getY() - downY;
        switch (direction) {
            case FROM_RIGHT: return -dx;
            case FROM_TOP: return dy;
            case FROM_BOTTOM: return -dy;
            default: return dx;
        }
    }

    private float across(MotionEvent e) {
        return Math.abs(direction == FROM_TOP || direction == FROM_BOTTOM ? e.getX() - downX : e.getY() - downY);
    }

    private boolean vertical() {
        return direction == FROM_TOP || direction == FROM_BOTTOM;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            dragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1) {
            float d = along(e);
            dragging = d > touchSlop && d > across(e);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content == null) return false;
        float size = vertical() ? getHeight() : getWidth();
        float offset = Math.max(0f, along(e));
        float fraction = size > 0 ? Math.min(1f, offset / size) : 0f;
        int sign = direction == FROM_RIGHT || direction == FROM_BOTTOM ? -1 : 1;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (vertical()) content.setTranslationY(sign * offset); else content.setTranslationX(sign * offset);
                if (listener != null) listener.onViewPositionChanged(content, fraction, swipeBackFactor);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // In this stub the fraction alone decides the end and the content jumps back at
                // once; the library's layout, built on ViewDragHelper, also ends on a fast fling
                // and animates the settle.
                boolean end = fraction >= swipeBackFactor;
                if (!end) {
                    content.setTranslationX(0);
                    content.setTranslationY(0);
                    if (listener != null) listener.onViewPositionChanged(content, 0f, swipeBackFactor);
                }
                if (listener != null) listener.onViewSwipeFinished(content, end);
                return true;
            default:
                return true;
        }
    }
}
