/*
 * Centered notice with a title and one button, both texts set through setTitleAndButton; the
 * button only dismisses and never calls the dialog's listener.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.base.BaseDialog;

public final class TitleSingleButtonDialog
 extends BaseDialog {
    public String title;
    public String buttonText;

    public TitleSingleButtonDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_title_single_button;
    }

    @Override
    public void setupViews() {
        // Empty or null values leave the text from the layout in place.
        if (!TextUtils.isEmpty(this.title))
            ((TextView) this.findViewById(Ids.tv_title)).setText(this.title);

        if (!TextUtils.isEmpty(this.buttonText))
            ((TextView) this.findViewById(Ids.tv_single_button)).setText(this.buttonText);

        TitleSingleButtonDialog self = this;
        (this.findViewById(Ids.tv_single_button)).setOnClickListener(v -> onCloseClick(self, v));
        this.initCenterWindow();
    }

    /**
     * Must be called before setupViews, which reads both fields once; returns this for chaining.
     */
    public final TitleSingleButtonDialog setTitleAndButton(String title, String btnTitle) {
        this.title = title;
        this.buttonText = btnTitle;
        return this;
    }

    public static final void onCloseClick(TitleSingleButtonDialog dialog, View v) {
        dialog.dismiss();
    }
}
