/*
 * Bottom sheet of actions for a message whose kind is set through setType and defaults to "txt".
 * setupViews hides or shows option rows according to the type. Every option goes through a handler
 * that passes the tapped view to the dialog's listener and then dismisses; only cancel dismisses
 * without notifying. Because all of these handlers share one listener, the listener must use the
 * view's id to tell the options apart.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

import java.util.Objects;

public final class MediaActionDialog
        extends BaseDialog {
    /**
     * Compared with Objects.equals, so null is accepted and behaves like any unrecognised type.
     */
    public String type;

    public MediaActionDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
        // This default matches neither branch in setupViews, so an unconfigured dialog keeps the
        // visibility defined in the layout.
        this.type = "txt";
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_media_action;
    }

    @Override
    public void setupViews() {
        // Hide the options that do not apply to the message type
        if (!Objects.equals(this.type, "img") && !Objects.equals(this.type, "video")) {
            if (Objects.equals(this.type, "voice") || Objects.equals(this.type, "file")) {
                ((TextView) this.findViewById(Ids.tv_text_option)).setVisibility(View.GONE);
                ((TextView) this.findViewById(Ids.tv_text_second_option)).setVisibility(View.GONE);
                ((TextView) this.findViewById(Ids.tv_non_file_option)).setVisibility(View.GONE);
            }
        } else {
            ((TextView) this.findViewById(Ids.tv_text_option)).setVisibility(View.GONE);
            ((TextView) this.findViewById(Ids.tv_text_second_option)).setVisibility(View.GONE);
            ((TextView) this.findViewById(Ids.tv_media_option)).setVisibility(View.VISIBLE);
        }

        // Every row gets a handler whatever the type; hiding a row with GONE is what keeps it from
        // being tapped.
        MediaActionDialog self = this;
        (this.findViewById(Ids.tv_text_option)).setOnClickListener(v -> onAction1Click(self, v));
        (this.findViewById(Ids.tv_non_file_option)).setOnClickListener(v -> onAction2Click(self, v));
        (this.findViewById(Ids.tv_text_second_option)).setOnClickListener(v -> onAction3Click(self, v));
        (this.findViewById(Ids.tv_btn1)).setOnClickListener(v -> onAction4Click(self, v));
        (this.findViewById(Ids.tv_media_option)).setOnClickListener(v -> onAction5Click(self, v));
        (this.findViewById(Ids.tv_cancel)).setOnClickListener(v -> onCloseClick(self, v));
        (this.findViewById(Ids.tv_common_option)).setOnClickListener(v -> onAction6Click(self, v));
        initBottomWindow();
    }

    /**
     * Must be called before setupViews, which reads type once; returns this for chaining.
     */
    public final MediaActionDialog setType(String type) {
        this.type = type;
        return this;
    }

    public static final void onAction1Click(MediaActionDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }

    public static final void onAction2Click(MediaActionDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }

    public static final void onAction3Click(MediaActionDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }

    public static final void onAction4Click(MediaActionDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }

    public static final void onAction5Click(MediaActionDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }

    public static final void onCloseClick(MediaActionDialog dialog, View v) {
        dialog.dismiss();
    }

    public static final void onAction6Click(MediaActionDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }
}
