/*
 * Shows one title line with a dismiss control. setTitle stores the text and setupViews copies it
 * into tv_title, so setTitle has to come first. The dismiss control closes the dialog without any
 * callback.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

import kotlin.jvm.internal.Intrinsics;

public final class TitleDialog extends BaseDialog {

    public TitleDialog(Context context) {
        super(context, StyleRes.dialog);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_title;
    }

    public String title;

    public final TitleDialog setTitle(String str) {
        // Throws on a null title before storing anything.
        Intrinsics.checkNotNullParameter(str, "title");
        title = str;
        return this;
    }

    @Override
    public void setupViews() {
        TextView textView_title = findViewById(Ids.tv_title);
        textView_title.setText(title);
        ((TextView) findViewById(Ids.tv_dismiss)).setOnClickListener(v -> onCancelClick(this, v));

        initWindow();
    }

    public static final void onCancelClick(TitleDialog dialog, View view) {
        dialog.dismiss();
    }

}
