package app.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The one base of the app's dialogs: onCreate sets getLayoutId() and lets the dialog wire its views
 * in setupViews(). A dialog reports taps to the one click listener set through any of the setter
 * names its callers use; subclasses read it back with getOnClickListener()/getClickListener().
 */
public abstract class BaseDialog extends Dialog {
    private View.OnClickListener clickListener;

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public abstract int getLayoutId();

    public abstract void setupViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        setupViews();
    }

    public View.OnClickListener getOnClickListener() {
        return clickListener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public BaseDialog setOnPositiveListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public BaseDialog setOnConfirmListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public BaseDialog setOnConfirmClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public BaseDialog setOnPositiveClick(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public BaseDialog setOnSelect(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    private void placeWindow(int gravity, int width) {
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(gravity);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    /** Full width, at the bottom of the screen. */
    public void initBottomWindow() {
        placeWindow(Gravity.BOTTOM, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /** Its own width, centred. */
    public void initCenterWindow() {
        placeWindow(Gravity.CENTER, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /** A menu of rows, full width at the bottom like a bottom sheet. */
    public void initMenuWindow() {
        initBottomWindow();
    }

    public void initWindow() {
        initCenterWindow();
    }

    public void applyBottomStyle() {
        initBottomWindow();
    }

    public void applyCenterStyle() {
        initCenterWindow();
    }
}
