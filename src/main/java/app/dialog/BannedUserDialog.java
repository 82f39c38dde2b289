/*
 * Bottom sheet that shows a message about a named user and offers two actions plus cancel. The
 * name given through setUserName is placed into a string resource and the result is rendered as
 * HTML. Both action buttons hand the tapped view to the dialog's listener before dismissing, while
 * cancel only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.StringRes;
import app.StyleRes;
import app.base.BaseDialog;

import java.util.Arrays;

public final class BannedUserDialog
        extends BaseDialog {
    /**
     * Read once in setupViews, so it has to be set before the views are set up.
     */
    public String userName;

    public BannedUserDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_banned_user;
    }

    @Override
    public void setupViews() {
        String name = this.userName;
        // When no name is set, the formatting is skipped and tv_message keeps the text from its
        // layout.
        if (name != null) {
            // The user name is escaped because the formatted text is parsed as HTML
            ((TextView) this.findViewById(Ids.tv_message)).setText(Html.fromHtml(String.format(
                    this.getContext().getResources().getString(StringRes.string_forbidden),
                    Arrays.copyOf(new Object[]{TextUtils.htmlEncode(name)}, 1))));
        }

        // tv_forbid and tv_delete both notify the same listener, so it must check the view's id.
        // tv_cancel only closes.
        BannedUserDialog self = this;
        ((TextView) this.findViewById(Ids.tv_forbid)).setOnClickListener(v -> onPositiveClick(self, v));
        ((TextView) this.findViewById(Ids.tv_cancel)).setOnClickListener(v -> onCloseClick(self, v));
        ((TextView) this.findViewById(Ids.tv_delete)).setOnClickListener(v -> onNegativeClick(self, v));
        initBottomWindow();
    }

    /**
     * Returns this so it can be chained after the constructor, before the dialog is shown.
     */
    public final BannedUserDialog setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public static final void onPositiveClick(BannedUserDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);
        dialog.dismiss();
    }

    public static final void onCloseClick(BannedUserDialog dialog, View v) {
        dialog.dismiss();
    }

    public static final void onNegativeClick(BannedUserDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);
        dialog.dismiss();
    }
}
