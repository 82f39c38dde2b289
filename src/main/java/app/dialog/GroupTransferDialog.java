/*
 * Centered, non-cancelable confirmation about transferring a group. The title is the explicit
 * title if it is non-empty; otherwise it is built from the group name, quoted and placed into a
 * string resource rendered as HTML. A non-empty sub title replaces the confirm button's text.
 * Confirm calls the dialog's listener and then dismisses, while cancel only dismisses; fields must
 * be set through the setters before setupViews reads them.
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

public final class GroupTransferDialog extends BaseDialog {
    /**
     * Used only when title is empty; if both are empty, tv_title keeps its layout text.
     */
    public String groupName;
    public String title;
    public String subTitle;

    public GroupTransferDialog(Context context) {
        super(context, StyleRes.CenterDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_group_transfer;
    }

    /**
     * Returns this for chaining, and has no effect on the shown title when title is also set.
     */
    public final GroupTransferDialog setGroupName(String lightTitle) {
        groupName = lightTitle;
        return this;
    }

    @Override
    public void setupViews() {
        // The explicit title wins: with title "Move" and group "A", tv_title shows "Move" and the
        // group name is not used.
        if (!TextUtils.isEmpty(this.title))
            ((TextView) this.findViewById(Ids.tv_title)).setText(this.title);
        else if (!TextUtils.isEmpty(groupName)) {
            // The group name is escaped because the formatted text is parsed as HTML
            String string = "“" + TextUtils.htmlEncode(groupName) + "”";
            ((TextView) this.findViewById(Ids.tv_title)).setText(Html.fromHtml(String.format(
                    this.getContext().getResources().getString(StringRes.string_transfer_group),
                    Arrays.copyOf(new Object[]{string}, 1))));
        }

        if (!TextUtils.isEmpty(subTitle)) {
            ((TextView) this.findViewById(Ids.tv_sure)).setText(subTitle);
        }

        // Back presses and outside taps cannot close it, so the user closes it through the two
        // buttons.
        this.setCancelable(false);
        GroupTransferDialog self = this;

        (this.findViewById(Ids.tv_cancel)).setOnClickListener(v -> onCloseClick(self, v));
        (this.findViewById(Ids.tv_sure)).setOnClickListener(v -> onPositiveClick(self, v));
        initCenterWindow();
    }

    public final GroupTransferDialog setTitleAndSubTitle(String title, String subTitle) {
        this.title = title;
        this.subTitle = subTitle;
        return this;
    }

    // Default-argument variant: bit 2 of mask means the sub title was omitted
    public static GroupTransferDialog setTitleAndSubTitle(GroupTransferDialog dialog, String title, String subTitle, int mask, Object marker) {
        // For example, mask 2 drops the sub title even when one is passed, and mask 0 keeps it;
        // marker is never read.
        if ((mask & 2) != 0)
            subTitle = null;

        return dialog.setTitleAndSubTitle(title, subTitle);
    }

    public static final void onCloseClick(GroupTransferDialog dialog, View v) {
        dialog.dismiss();
    }

    public static final void onPositiveClick(GroupTransferDialog dialog, View v) {
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }
}
