/*
 * Bottom sheet with camera, album and dismiss buttons. Camera and album both pass the tapped view
 * to the dialog's listener and then dismiss, while dismiss closes without notifying.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

public final class ThreeButtonDialog
 extends BaseDialog {

    public ThreeButtonDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_three_button;
    }

    @Override
    public void setupViews() {
        ThreeButtonDialog self = this;
        (this.findViewById(Ids.tv_camera)).setOnClickListener(v -> onPositiveClick(self, v));
        (this.findViewById(Ids.tv_album)).setOnClickListener(v -> onNegativeClick(self, v));
        (this.findViewById(Ids.tv_dismiss)).setOnClickListener(v -> onCloseClick(self, v));
        initBottomWindow();
    }

    /**
     * Same body as onNegativeClick, so the listener must compare the view's id to know whether
     * camera or album was chosen.
     */
    public static final void onPositiveClick(ThreeButtonDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);
        dialog.dismiss();
    }

    public static final void onNegativeClick(ThreeButtonDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);
        dialog.dismiss();
    }

    public static final void onCloseClick(ThreeButtonDialog dialog, View v) {
        dialog.dismiss();
    }
}
