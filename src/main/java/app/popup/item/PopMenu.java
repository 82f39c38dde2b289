/*
 * Builds a popup menu of PopItem entries and positions it next to an anchor view. Callers set
 * items with setItems, and usually a listener, before calling show, which throws if items were
 * never set. show sizes the popup from the item count and places it below the anchor, or above it
 * when it would run off the bottom. The int flag aligns it to one side, and the content arrow is
 * pointed at the anchor. The content view's dismiss callback closes the popup through dismiss.
 */
package app.popup.item;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.meltabex.station01.widget.chatPop.PopContentView;

import lib.common.util.file.FileStorage;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PopMenu {

    public final Context context;

    /**
     * Replaced by each show call, so dismiss acts only on the most recent popup.
     */
    public PopupWindow popupWindow;
    public List<PopItem> items;
    public ItemSelectListener listener;


    public PopMenu(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final PopMenu setListener(ItemSelectListener itemSelectListener) {
        Intrinsics.checkNotNullParameter(itemSelectListener, "listener");
        this.listener = itemSelectListener;
        return this;
    }

    public final PopMenu setItems(List<PopItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.items = list;
        return this;
    }


    public final void dismiss() {
        PopupWindow popupWindow2 = this.popupWindow;
        if (popupWindow2 != null) {
            popupWindow2.dismiss();
        }
    }

    // Kotlin default-argument bridge: bit 2 of the mask means z was omitted
    public static void show$default(PopMenu popMenu, View view, boolean z, int i, int i2, Object obj) {
        boolean z2 = z;
        if ((i2 & 2) != 0) {
            z2 = false;
        }
        popMenu.show(view, z2, i);
    }

    public final void show(View view, boolean z, int i) {
        Intrinsics.checkNotNullParameter(view, "view");
        List<PopItem> itemList = null;
        PopContentView popContentView = new PopContentView(context);
        FileStorage.Companion fileStorage = FileStorage.Companion;
        popContentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) fileStorage.dpToPx(context, 98.0f)));
        List<PopItem> list = this.items;
        if (list == null) {
            // throwUninitializedPropertyAccessException throws, so the null assignment after it is
            // never reached.
            Intrinsics.throwUninitializedPropertyAccessException("_list");
            list = null;
        }
        popContentView.setItems(list);

        popContentView.setListeners(listener, new DismissListener() {
            @Override
            public void onDismiss() {
                dismiss();
            }
        });

        List<PopItem> list2 = this.items;
        if (list2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_list");
            list2 = null;
        }
        // Seven or more items use four 50dp columns and fewer use three, so 7 items give a width
        // of 200dp.
        float width = (list2.size() >= 7 ? 4 : 3) * fileStorage.dpToPx(context, 50.0f);
        List<PopItem> list3 = this.items;
        if (list3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_list");
        } else {
            itemList = list3;
        }
        // Under three items the popup is one 45dp row tall, otherwise two rows, plus 8dp, so 4
        // items give 98dp.
        float height = (itemList.size() < 3 ? 1 : 2) * fileStorage.dpToPx(context, 45.0f) + fileStorage.dpToPx(context, 8.0f);
        int popupWidth = (int) width;
        int popupHeight = (int) height;
        this.popupWindow = new PopupWindow(popContentView, popupWidth, popupHeight, true);
        int[] iArr = new int[2];
        view.getLocationOnScreen(iArr);
        int y;
        // The popup fits below when the anchor's bottom edge is above the screen height minus 50dp
        // and the status bar. Otherwise the arrow flips and the popup goes above the anchor, 18dp
        // higher when z is true.
        if (iArr[1] + view.getHeight() < (fileStorage.getScreenHeight(context) - fileStorage.dpToPx(context, 50.0f)) - fileStorage.getStatusBarHeight(context)) {
            y = iArr[1] + view.getHeight();
        } else {
            popContentView.setArrowOnTop(false);
            int i2 = iArr[1] - popupHeight;
            y = z ? i2 - ((int) fileStorage.dpToPx(context, 18.0f)) : i2;
        }
        int x;
        // i == 1 aligns the popup 55dp in from the right screen edge, and any other value aligns
        // it 55dp from the left. An anchor wider than the popup shifts it by half the width
        // difference.
        if (i == 1) {
            if (view.getWidth() > width) {
                x = (fileStorage.getScreenWidth(context) - ((int) fileStorage.dpToPx(context, 55.0f))) - popupWidth - (view.getWidth() - popupWidth) / 2;
            } else {
                x = (fileStorage.getScreenWidth(context) - ((int) fileStorage.dpToPx(context, 55.0f))) - popupWidth;
            }
        } else if (view.getWidth() > width) {
            x = ((int) fileStorage.dpToPx(context, 55.0f)) + ((view.getWidth() - popupWidth) / 2);
        } else {
            x = (int) fileStorage.dpToPx(context, 55.0f);
        }
        // The arrow sits at the anchor's centre when the anchor is narrower than the popup, and at
        // the popup's centre otherwise, measured from the side that i chose.
        if (((float) view.getWidth()) < width) {
            popContentView.setArrowPosition(i, view.getWidth() / 2);
        } else {
            popContentView.setArrowPosition(i, (int) (width / 2.0f));
        }
        PopupWindow popupWindow2 = this.popupWindow;
        if (popupWindow2 != null) {
            // With NO_GRAVITY, x and y are offsets from the screen's top-left.
            popupWindow2.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
        }
    }
}
