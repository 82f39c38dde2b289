/*
 * Two-option menu with a cancel row. setPinned stores a flag that setupViews reads once to relabel
 * the first option, so it must be called before setupViews runs. Both option rows pass the tapped
 * view to the shared click listener and dismiss; cancel only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;


/**
 * 置顶
 */
public final class PinDialog extends BaseDialog {
    public PinDialog(Context context) {
        super(context, StyleRes.menu_dialog);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_pin;
    }

    /**
     * Only 1 relabels tv_pin; any other value keeps the layout's text.
     */
    public int pinned;

    @Override
    public void setupViews() {
        if(pinned == 1){
            TextView confirmTv = findViewById(Ids.tv_pin);
            confirmTv.setText("取消置顶");
        }
        ((TextView) findViewById(Ids.tv_pin)).setOnClickListener(v -> onConfirmClick(this, v));
        ((TextView) findViewById(Ids.tv_second_option)).setOnClickListener(v -> onTopClick(this, v));
        ((TextView) findViewById(Ids.tv_cancel)).setOnClickListener(v -> onCloseClick(this, v));
        initMenuWindow();

    }

    public static final void onCloseClick(PinDialog dialog, View view) {
        dialog.dismiss();
    }

    public static final void onConfirmClick(PinDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    /**
     * Same as onConfirmClick; the listener tells the two options apart by the view's id.
     */
    public static final void onTopClick(PinDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }
    public final PinDialog setPinned(int pinned) {
        this.pinned = pinned;
        return this;
    }
}
