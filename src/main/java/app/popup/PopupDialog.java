/*
 * Wraps a PopupWindow built from a layout resource, sized by a PopupBuilder and shown at an anchor
 * view. Dismissing it resets the host window alpha to 1. The builder's constructor stores its
 * context in the static appContext, which the PopupDialog constructor then inflates from, so a
 * builder must be created before each dialog. setWindowAlpha casts that same context to Activity.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupDialog {
    /**
     * Shared by every instance and replaced by each new PopupBuilder. It must be an Activity for
     * setWindowAlpha to work.
     */
    public static Context appContext;
    public View contentView;
    public PopupWindow popupWindow;

    public static class PopupBuilder {
        /**
         * No builder method sets this, so it stays 0 unless assigned directly.
         */
        public int animationStyle;
        public int height;
        public int layoutRes;
        public int width;

        public PopupBuilder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public PopupBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public PopupBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public PopupBuilder(Context context) {
            setAppContext(context);
        }
    }

    public static Context setAppContext(Context context) {
        appContext = context;
        return context;
    }

    public PopupDialog(PopupBuilder builder) {
        contentView = LayoutInflater.from(appContext).inflate(builder.layoutRes, null);
        popupWindow = new PopupWindow(contentView, builder.width, builder.height);
        // Being outside-touchable with a transparent background drawable lets a touch outside
        // close the popup. Being focusable lets it take key input.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(builder.animationStyle);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
    }

    public View findViewById(int id) {
        if (popupWindow != null) {
            return contentView.findViewById(id);
        }
        return null;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public PopupDialog showAtLocation(View anchor, int gravity, int x, int y) {
        try {
            // A second show while the popup is already showing is skipped, and exceptions from
            // showing are swallowed. Either way the call returns this for chaining.
            if (popupWindow != null && anchor != null && !popupWindow.isShowing()) {
                popupWindow.showAtLocation(anchor, gravity, x, y);
            }
        } catch (Exception e) {
        }
        return this;
    }

    public void setWindowAlpha(float alpha) {
        Window window = ((Activity) appContext).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.setAttributes(params);
    }
}
