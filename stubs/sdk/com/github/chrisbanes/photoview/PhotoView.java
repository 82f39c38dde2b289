// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by the registry): an image view
// that zooms with two fingers or a double tap (1x to 4x) and pans while zoomed; a tap and a long press
// still reach its click listeners. While zoomed it keeps the touch from its parents (a pager, a
// swipe-back frame).
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private float scale = 1f;
    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // This stub toggles only between 1x and 2x; the library's default double tap steps
                // through 1x, 1.75x and 3x.
                setScale(scale > 1f ? 1f : 2f);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1f) return false;
                float maxX = getWidth() * (scale - 1) / 2, maxY = getHeight() * (scale - 1) / 2;
                setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() - dx)));
                setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() - dy)));
                return true;
            }
        });
    }

    public float getScale() {
        return scale;
    }

    /**
     * This stub clamps any value into 1 to 4 and scales the whole view; the library's PhotoView
     * scales its image matrix and throws for a scale outside its minimum and maximum.
     */
    public void setScale(float value) {
        scale = Math.max(1f, Math.min(4f, value));
        setScaleX(scale);
        setScaleY(scale);
        if (scale == 1f) {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        return true;
    }
}
