/*
 * Centered confirmation that shows only its layout text. Confirm calls the dialog's listener with
 * the tapped view and then dismisses, while cancel only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

public final class TwoButtonDialog
 extends BaseDialog {

    public TwoButtonDialog(Context context) {
        super(context, StyleRes.CenterDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_two_button;
    }

    @Override
    public void setupViews() {
        TwoButtonDialog self = this;
        (this.findViewById(Ids.tv_cancel)).setOnClickListener(v -> onCloseClick(self, v));
        (this.findViewById(Ids.tv_confirm)).setOnClickListener(v -> onConfirmClick(self, v));
        initCenterWindow();
    }

    public static final void onCloseClick(TwoButtonDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * A null listener is allowed; confirm then simply dismisses.
     */
    public static final void onConfirmClick(TwoButtonDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }
}
