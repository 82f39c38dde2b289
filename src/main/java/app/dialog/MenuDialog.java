/*
 * Shows a bottom menu whose rows are the strings added with setItem; BaseDialog.onCreate calls
 * setupViews, which inflates one item_menu_row per string into ll_items in the order they were
 * added. Rows are built only there, so all items must be added before the dialog is first created.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

/** A bottom sheet of the rows added with setItem, and cancel; a tapped row reports its position, then closes. */
public final class MenuDialog extends BaseDialog {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final List<String> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    public MenuDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_menu;
    }

    @Override
    public void setupViews() {
        LinearLayout rows = findViewById(Ids.ll_items);
        for (int i = 0; i < items.size(); i++) {
            TextView row = (TextView) getLayoutInflater().inflate(LayoutRes.item_menu_row, rows, false);
            row.setText(items.get(i));
            // Each row keeps its own index for the click lambda: the third item added reports 2.
            final int position = i;
            row.setOnClickListener(v -> {
                // With no listener set, a tap only closes the menu.
                if (itemClickListener != null) itemClickListener.onItemClick(position);
                dismiss();
            });
            rows.addView(row);
        }
        findViewById(Ids.tv_cancel).setOnClickListener(v -> dismiss());
        // Places the sheet full width at the bottom of the screen.
        initBottomWindow();
    }

    public MenuDialog setItem(String item) {
        items.add(item);
        return this;
    }

    public MenuDialog setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }
}
