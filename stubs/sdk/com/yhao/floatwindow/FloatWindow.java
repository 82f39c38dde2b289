// Stand-in for the float-window library com.yhao.floatwindow (no registry serves it): windows kept by
// tag, each a view added to the WindowManager as an overlay while the app may draw overlays, movable
// by drag and, for MoveType.slide, put back against the nearer side edge when let go.
package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class FloatWindow {
    private static final String DEFAULT_TAG = "default_float_window_tag";
    private static final Map<String, IFloatWindow> windows = new HashMap<>();

    private FloatWindow() {
    }

    public static IFloatWindow get() {
        return get(DEFAULT_TAG);
    }

    public static IFloatWindow get(String tag) {
        return windows.get(tag);
    }

    public static B with(Context context) {
        return new B(context.getApplicationContext());
    }

    public static void destroy() {
        destroy(DEFAULT_TAG);
    }

    public static void destroy(String tag) {
        IFloatWindow window = windows.remove(tag);
        if (window != null) ((Window) window).dismiss();
    }

    public static class B {
        final Context context;
        View view;
        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        int x;
        int y;
        int moveType = MoveType.slide;
        String tag = DEFAULT_TAG;
        ViewStateListener stateListener;
        PermissionListener permissionListener;

        B(Context context) {
            this.context = context;
        }

        private int share(int screen, float ratio) {
            return (int) ((screen == Screen.width ? context.getResources().getDisplayMetrics().widthPixels
                    : context.getResources().getDisplayMetrics().heightPixels) * ratio);
        }

        public B setView(View view) {
            this.view = view;
            return this;
        }

        public B setWidth(int width) {
            this.width = width;
            return this;
        }

        public B setWidth(int screen, float ratio) {
            return setWidth(share(screen, ratio));
        }

        public B setHeight(int height) {
            this.height = height;
            return this;
        }

        public B setHeight(int screen, float ratio) {
            return setHeight(share(screen, ratio));
        }

        public B setX(int x) {
            this.x = x;
            return this;
        }

        public B setX(int screen, float ratio) {
            return setX(share(screen, ratio));
        }

        public B setY(int y) {
            this.y = y;
            return this;
        }

        public B setY(int screen, float ratio) {
            return setY(share(screen, ratio));
        }

        /**
         * The two slide margins are ignored in this stub, so a slide window ends flush with a
         * screen edge, whereas the library keeps those margins between the window and the edge.
         */
        public B setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            this.moveType = moveType;
            return this;
        }

        /**
         * Duration and interpolator are ignored here, so the slide back to the edge happens at
         * once, where the library animates it with them.
         */
        public B setMoveStyle(long duration, TimeInterpolator interpolator) {
            return this;
        }

        /** The callers show their windows over every screen (Activity) and on the desktop, which is what this does. */
        public B setFilter(boolean show, Class<?>... activities) {
            return this;
        }

        /**
         * Ignored in this stub, so the window stays up when the app goes to the background and
         * nothing here calls onBackToDesktop; the library hides the window there unless this is
         * set to true.
         */
        public B setDesktopShow(boolean show) {
            return this;
        }

        public B setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            this.stateListener = listener;
            return this;
        }

        public B setPermissionListener(PermissionListener listener) {
            this.permissionListener = listener;
            return this;
        }

        /** Shows the window; without overlay permission it stays unshown and the permission listener hears onFail. */
        public void build() {
            if (view == null) throw new IllegalArgumentException("View has not been set!");
            if (windows.containsKey(tag))
                throw new IllegalArgumentException("FloatWindow of this tag has been added, Please set a new tag for the new FloatWindow");
            Window window = new Window(this);
            windows.put(tag, window);
            // Without the permission the library first asks the user for it; this stub does not
            // ask, and the unshown window stays registered under its tag.
            if (Settings.canDrawOverlays(context)) {
                window.show();
                if (permissionListener != null) permissionListener.onSuccess();
            } else if (permissionListener != null) {
                permissionListener.onFail();
            }
        }
    }

    private static class Window extends IFloatWindow {
        private final B b;
        private final WindowManager manager;
        private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        private boolean added;
        private boolean showing;

        @SuppressLint("ClickableViewAccessibility")
        Window(B b) {
            this.b = b;
            manager = (WindowManager) b.context.getSystemService(Context.WINDOW_SERVICE);
            params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params.format = PixelFormat.RGBA_8888;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            params.gravity = Gravity.START | Gravity.TOP;
            params.width = b.width;
            params.height = b.height;
            params.x = b.x;
            params.y = b.y;
            // Every move type but fixed gets dragging here, inactive included, and on release only
            // slide moves the window again; in the library an inactive window cannot be dragged,
            // and a back window returns to where the drag began.
            if (b.moveType != MoveType.fixed) b.view.setOnTouchListener(new Drag());
        }

        @Override
        public void show() {
            if (!added) {
                manager.addView(b.view, params);
                added = true;
            }
            b.view.setVisibility(View.VISIBLE);
            showing = true;
            if (b.stateListener != null) b.stateListener.onShow();
        }

        @Override
        public void hide() {
            b.view.setVisibility(View.INVISIBLE);
            showing = false;
            if (b.stateListener != null) b.stateListener.onHide();
        }

        void dismiss() {
            if (added) manager.removeView(b.view);
            added = false;
            showing = false;
            if (b.stateListener != null) b.stateListener.onDismiss();
        }

        @Override
        public boolean isShowing() {
            return showing;
        }

        @Override
        public int getX() {
            return params.x;
        }

        @Override
        public int getY() {
            return params.y;
        }

        @Override
        public void updateX(int x) {
            params.x = x;
            moved();
        }

        @Override
        public void updateY(int y) {
            params.y = y;
            moved();
        }

        private void moved() {
            if (added) manager.updateViewLayout(b.view, params);
            if (b.stateListener != null) b.stateListener.onPositionUpdate(params.x, params.y);
        }

        @Override
        public View getView() {
            return b.view;
        }

        /** Moves the window with the finger once it has gone past the touch slop (a plain tap stays a click). */
        private class Drag implements View.OnTouchListener {
            private float downX, downY;
            private int startX, startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        downY = e.getRawY();
                        startX = params.x;
                        startY = params.y;
                        dragging = false;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                        if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) return false;
                        dragging = true;
                        params.x = startX + (int) dx;
                        params.y = startY + (int) dy;
                        moved();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!dragging) return false;
                        if (b.moveType == MoveType.slide) {
                            if (b.stateListener != null) b.stateListener.onMoveAnimStart();
                            int screen = v.getResources().getDisplayMetrics().widthPixels;
                            params.x = params.x + v.getWidth() / 2 < screen / 2 ? 0 : screen - v.getWidth();
                            moved();
                            if (b.stateListener != null) b.stateListener.onMoveAnimEnd();
                        }
                        return true;
                }
                return false;
            }
        }
    }
}
