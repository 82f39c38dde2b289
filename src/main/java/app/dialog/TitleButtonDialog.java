/*
 * Centered dialog whose title and first button text come from setTitleAndButton; the first button
 * notifies the dialog's listener and dismisses, while cancel only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

public final class TitleButtonDialog
        extends BaseDialog {
    /**
     * Typed as CharSequence, so styled text passed in is shown as it is.
     */
    public CharSequence title;
    public String button1Text;

    public TitleButtonDialog(Context context) {
        super(context, StyleRes.CenterDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_title_button;
    }

    @Override
    public void setupViews() {
        // Empty or null values keep the layout's own text; for example, setTitleAndButton("",
        // "OK") changes only the button.
        if (!TextUtils.isEmpty(this.title))
            ((TextView) this.findViewById(Ids.tv_title)).setText(this.title);

        if (!TextUtils.isEmpty(this.button1Text))
            ((TextView) this.findViewById(Ids.tv_btn1)).setText(this.button1Text);

        TitleButtonDialog self = this;
        (this.findViewById(Ids.tv_btn1)).setOnClickListener(v -> onPositiveClick(self, v));
        (this.findViewById(Ids.tv_cancel)).setOnClickListener(v -> onCloseClick(self, v));
        this.initCenterWindow();
    }

    /**
     * Only stores the values, so it must run before setupViews for them to appear; returns this
     * for chaining.
     */
    public final TitleButtonDialog setTitleAndButton(CharSequence title, String btn1) {
        this.title = title;
        this.button1Text = btn1;
        return this;
    }

    public static final void onPositiveClick(TitleButtonDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }

    public static final void onCloseClick(TitleButtonDialog dialog, View v) {
        dialog.dismiss();
    }
}
