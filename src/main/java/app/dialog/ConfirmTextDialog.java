/*
 * Builds a bottom-styled confirmation dialog. Callers set an optional title through withTitle
 * before the dialog is shown. setupViews, run by BaseDialog with the layout from getLayoutId,
 * writes that title and wires two taps. The close view only dismisses, while tapping the title
 * view forwards the tap to the listener held by BaseDialog, if one is set, and then dismisses.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.main.core.Ids;
import app.main.core.LayoutRes;
import app.main.core.StyleRes;
import app.base.BaseDialog;

/**
 * 描述: 文字确认弹窗
 */
public final class ConfirmTextDialog extends BaseDialog {
    public String title;

    public ConfirmTextDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
    }


    public final ConfirmTextDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_confirm_text;
    }

    @Override
    public void setupViews() {
        // An empty or null title leaves the layout's own text in place rather than clearing it.
        if (!TextUtils.isEmpty(this.title)) {
            ((TextView) findViewById(Ids.tvTitle)).setText(this.title);
        }
        final ConfirmTextDialog $this = this;
        ((TextView) findViewById(Ids.tvClose)).setOnClickListener(view -> onCloseClick($this, view));
        ((TextView) findViewById(Ids.tvTitle)).setOnClickListener(view -> onConfirmClick($this, view));
        applyBottomStyle();
    }

    public static final void onCloseClick(final ConfirmTextDialog $this, View it) {
        $this.dismiss();
    }


    public static final void onConfirmClick(final ConfirmTextDialog $this, View it) {
        View.OnClickListener click = $this.getClickListener();
        if (click != null) {
            click.onClick(it);
        }

        $this.dismiss();
    }

}
