/*
 * Presents a non-cancelable permission reminder that is stretched to the display's width, with a
 * transparent window background. Either button stores true under "alert_permission" through SpUtil
 * before dismissing, so the reminder is marked as seen whichever way the user answers. Only the
 * allow button also forwards the tap to the listener set with withClickListener.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.main.core.Ids;
import app.main.core.LayoutRes;
import app.base.BaseDialog;
import com.meltabex.station01.utils.SpUtil;

/**
 * 描述: 权限提醒弹窗
 */
public final class PermissionAlertDialog extends BaseDialog {

    public PermissionAlertDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_permission_alert;
    }

    @Override
    public void setupViews() {
        setCancelable(false);
        final PermissionAlertDialog $this = this;
        ((TextView) findViewById(Ids.tvCancel)).setOnClickListener(view -> onDismissClick($this, view));
        ((TextView) findViewById(Ids.tvAllow)).setOnClickListener(view -> onConfirmClick($this, view));
        Window window = getWindow();
        if (window != null) {
            // Color value 0 is fully transparent, so only what the layout itself draws is visible
            // around the content.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        Window window2 = getWindow();
        Display display = window2.getWindowManager().getDefaultDisplay();
        Window window3 = getWindow();
        WindowManager.LayoutParams attributes = window3.getAttributes();
        // Width is copied in pixels from the default display, while height keeps whatever the
        // window attributes already held.
        attributes.width = display.getWidth();
        Window window4 = getWindow();
        window4.setAttributes(attributes);
    }

    public static final void onDismissClick(final PermissionAlertDialog $this, View it) {
        SpUtil.putBoolean($this.getContext(), "alert_permission", true);
        $this.dismiss();
    }

    public static final void onConfirmClick(final PermissionAlertDialog $this, View it) {
        SpUtil.putBoolean($this.getContext(), "alert_permission", true);
        View.OnClickListener click = $this.getClickListener();
        if (click != null) {
            click.onClick(it);
        }
        $this.dismiss();
    }

    /**
     * Returns this, so the listener can be set in the same chain that creates and shows the
     * dialog.
     */
    public PermissionAlertDialog withClickListener(View.OnClickListener onClick) {
        super.setClickListener(onClick);
        return this;
    }

}
