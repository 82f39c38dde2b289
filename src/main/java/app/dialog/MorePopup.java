package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.Ids;
import app.LayoutRes;
import app.popup.PopupDialog;

/**
 * The "+" menu of the recent chats: create a group, new friends, scan. Shown at the screen's top
 * right, the offset down from the top; a tapped row is reported (the View, by its id), then it closes.
 */
public final class MorePopup {
    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    private final Context context;
    private final PopupDialog popup;
    private int offset;
    private OnItemClickListener listener;

    public MorePopup(Context context) {
        this.context = context;
        popup = new PopupDialog(new PopupDialog.PopupBuilder(context).setLayoutRes(LayoutRes.popup_more)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT).setHeight(ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int id : new int[]{Ids.menu_create_group, Ids.menu_new_friends, Ids.menu_scan}) {
            popup.findViewById(id).setOnClickListener(v -> {
                popup.dismiss();
                if (listener != null) listener.onItemClick(v);
            });
        }
    }

    public MorePopup setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public MorePopup setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public MorePopup show() {
        popup.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP | Gravity.END, 0, offset);
        return this;
    }
}
