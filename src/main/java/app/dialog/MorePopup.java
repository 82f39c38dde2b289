package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.Ids;
import app.LayoutRes;

/**
 * The "+" menu of the recent chats: create a group, new friends, scan. Shown at the screen's top
 * right, the offset down from the top; a tapped row is reported (the View, by its id), then it closes.
 */
public final class MorePopup {
    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    private final Context context;
    private final PopupWindow window;
    private int offset;
    private OnItemClickListener listener;

    public MorePopup(Context context) {
        this.context = context;
        View content = LayoutInflater.from(context).inflate(LayoutRes.popup_more, null);
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        for (int id : new int[]{Ids.menu_create_group, Ids.menu_new_friends, Ids.menu_scan}) {
            content.findViewById(id).setOnClickListener(v -> {
                window.dismiss();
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
        window.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP | Gravity.END, 0, offset);
        return this;
    }
}
