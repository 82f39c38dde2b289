/*
 * Centered, non-cancelable prompt asking for permission to draw over other apps. A row toggles a
 * selected state. The cancel button stores the check image's selected state under
 * "floatingWindowPermission", notifies the dialog's listener and dismisses. The confirm button
 * opens the system overlay settings screen when the permission is missing, then stores the same
 * flag and dismisses without notifying.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltabex.station01.widget.CustomCheckImageView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;
import com.meltabex.station01.utils.SpUtil;
import app.device.OverlayPermission;
import app.device.VendorChecker;

public final class OverlayPermissionDialog extends BaseDialog {
    public OverlayPermissionDialog(Context context) {
        super(context, StyleRes.CenterDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_overlay_permission;
    }

    @Override
    public void setupViews() {
        // Back presses and outside taps are disabled, so one of the two buttons has to close the
        // dialog.
        this.setCancelable(false);
        ((TextView) this.findViewById(Ids.tv_title)).setText("是否需要悬浮窗观看直播,但是需要您授权显示在最上层的权限");
        OverlayPermissionDialog self = this;
        ((LinearLayout) this.findViewById(Ids.ll_check)).setOnClickListener(v -> onToggleClick(self, v));
        ((TextView) this.findViewById(Ids.tv_cancel)).setOnClickListener(v -> onConfirmClick(self, v));
        ((TextView) this.findViewById(Ids.tv_confirm)).setOnClickListener(v -> onGrantClick(self, v));
        initCenterWindow();
    }

    /**
     * Flips the row's selected state on each tap; nothing is stored until one of the buttons is
     * tapped.
     */
    public static final void onToggleClick(OverlayPermissionDialog dialog, View v) {
        ((LinearLayout) dialog.findViewById(Ids.ll_check)).setSelected(
                !((LinearLayout) dialog.findViewById(Ids.ll_check)).isSelected());
    }

    public static final void onConfirmClick(OverlayPermissionDialog dialog, View v) {
        // Stores the check image's selected state as it is at the moment of the click.
        SpUtil.putBoolean(dialog.getContext(), "floatingWindowPermission", ((CustomCheckImageView) dialog.findViewById(
                Ids.iv_check)).isSelected());
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);
        dialog.dismiss();
    }

    public static final void onGrantClick(OverlayPermissionDialog dialog, View v) {
        try {
            // When the permission is already granted, no screen opens and only the flag is saved.
            if (!OverlayPermission.canDrawOverlays(dialog.getContext())) {
                // On API 25 and up, or when the vendor check passes, the intent is started with
                // the package URI and no extra flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + dialog.getContext().getPackageName()));
                    dialog.getContext().startActivity(intent);
                } else if (VendorChecker.isXiaomi()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + dialog.getContext().getPackageName()));
                    dialog.getContext().startActivity(intent);
                } else {
                    // startActivity needs FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + dialog.getContext().getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialog.getContext().startActivity(intent);
                }
            }

        } catch (Exception ignored) {
            // Failing to open the settings screen is ignored
        }

        // Runs whether or not the settings screen opened, because any exception above is caught;
        // unlike onConfirmClick, no listener is called.
        SpUtil.putBoolean(dialog.getContext(), "floatingWindowPermission", ((CustomCheckImageView) dialog.findViewById(
                Ids.iv_check)).isSelected());
        dialog.dismiss();
    }
}
