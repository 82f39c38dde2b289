/*
 * Centered dialog that shows an optional title. Both the sure and the cancel button pass the
 * tapped view to the dialog's listener and then dismiss.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.base.BaseDialog;

public final class TitleDialog2 extends BaseDialog {
    public String title;

    public TitleDialog2(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_title2;
    }

    @Override
    public void setupViews() {
        // Only null is skipped: an empty string replaces the layout's title with nothing, unlike
        // the TextUtils.isEmpty checks used by similar dialogs.
        if (this.title != null)
            ((TextView) this.findViewById(Ids.tv_title)).setText(this.title);

        TitleDialog2 self = this;
        ((TextView) this.findViewById(Ids.tv_sure)).setOnClickListener((View view) -> onPositiveClick(self, view));
        ((TextView) this.findViewById(Ids.tv_cancel)).setOnClickListener((View view) -> onCloseClick(self, view));
        initCenterWindow();
    }

    public final TitleDialog2 setTitle(String title) {
        this.title = title;
        return this;
    }

    public static final void onPositiveClick(TitleDialog2 dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }

    /**
     * This handler notifies the listener as well, so the listener has to check the view's id to
     * tell cancel from sure.
     */
    public static final void onCloseClick(TitleDialog2 dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }
}
