/*
 * Centered dialog in which the sure button calls the dialog's listener and then dismisses, while
 * cancel only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import app.Ids;
import app.LayoutRes;
import app.base.BaseDialog;

public final class SingleButtonDialog
 extends BaseDialog {

    public SingleButtonDialog(Context context) {
        // Uses the single-argument base constructor, so no style resource is passed, unlike the
        // dialogs built with the bottom or center styles.
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_single_button;
    }

    @Override
    public void setupViews() {
        SingleButtonDialog self = this;
        (this.findViewById(Ids.tv_sure)).setOnClickListener(v -> onPositiveClick(self, v));
        (this.findViewById(Ids.tv_cancel)).setOnClickListener(v -> onCloseClick(self, v));
        this.initCenterWindow();
    }

    public static final void onPositiveClick(SingleButtonDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }

    public static final void onCloseClick(SingleButtonDialog dialog, View v) {
        dialog.dismiss();
    }
}
