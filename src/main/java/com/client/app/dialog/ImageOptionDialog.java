/*
 * A bottom sheet whose save row hands its click to the listener stored through setOnSaveListener
 * and then closes; cancel only closes.
 */
package com.client.app.dialog;

import android.content.Context;
import android.view.View;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

/** The long-press sheet of a shown picture: save it, or cancel. Save reaches the listener, then closes. */
public final class ImageOptionDialog extends BaseDialog {

    public ImageOptionDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_image_option;
    }

    @Override
    public void setupViews() {
        findViewById(Ids.tv_save_image).setOnClickListener(v -> {
            // The listener is fetched inside the click, not while the views are set up; when none
            // is set it is skipped and the sheet still closes.
            View.OnClickListener listener = getOnClickListener();
            if (listener != null) listener.onClick(v);
            dismiss();
        });
        findViewById(Ids.tv_cancel).setOnClickListener(v -> dismiss());
        initBottomWindow();
    }

    public ImageOptionDialog setOnSaveListener(View.OnClickListener listener) {
        // Stored in BaseDialog, where the save click reads it back through getOnClickListener.
        setClickListener(listener);
        return this;
    }
}
