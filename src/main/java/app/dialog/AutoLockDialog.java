/*
 * Lets the user pick an auto-lock delay from eight options on a bottom sheet and saves it.
 * setupViews reads the seconds stored for the current App.userId, turns them into a picker index
 * with toPickerIndex and wires the buttons. On confirm, onConfirmClick turns the chosen index back
 * into seconds with toLockSeconds, writes them under the same key, copies them to App.cacheTime,
 * then notifies the dialog's listener and dismisses. The two mappings must stay in step, since
 * each index from 1 to 7 and its seconds value map onto each other.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.meltabex.station01.core.App;
import com.meltabex.station01.widget.NumberPickerView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;
import com.meltabex.station01.utils.SpUtil;

public final class AutoLockDialog
        extends BaseDialog {

    public AutoLockDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_auto_lock;
    }

    @Override
    public void setupViews() {
        NumberPickerView picker = (NumberPickerView) this.findViewById(Ids.number_picker);
        // Indexes 0 through 7 match the eight cases of toLockSeconds; a larger maximum would yield
        // indexes that toLockSeconds turns into 60 seconds.
        picker.setMinValue(0);
        // With nothing stored, the default 0 maps to index 0, which toLockSeconds reads as 60
        // seconds, so an untouched confirm saves 60.
        picker.setMaxValue(7);
        ((NumberPickerView) this.findViewById(Ids.number_picker)).setValue(toPickerIndex(SpUtil.getLong(getContext(), "autoLockTime" + App.userId, 0L)));

        ((TextView) this.findViewById(Ids.tv_cancel)).setOnClickListener(v -> AutoLockDialog.onCloseClick(this, v));
        ((TextView) this.findViewById(Ids.tv_confirm)).setOnClickListener(v -> onConfirmClick(AutoLockDialog.this, v));
        Window window = this.getWindow();

        if (window != null)
            window.setBackgroundDrawableResource(android.R.color.transparent);

        initBottomWindow();
    }

    // Maps a lock time in seconds to its picker index; unknown values map to 0
    public final int toPickerIndex(long seconds) {
        // Worked: 900 returns 3, while 120, not in the list, returns 0, the same index as 60.
        return (seconds == 300L) ? 1 : ((seconds == 600L) ? 2 : (
                (seconds == 900L) ? 3 : ((seconds == 1800L) ? 4
                        : (seconds == 3600L) ? 5 : ((seconds == 18000L)
                        ? 6 : ((seconds == 43200L) ? 7 : 0)))));
    }

    // Maps a picker index to a lock time in seconds; index 0 and unknown indexes mean 60 seconds
    public final long toLockSeconds(int index) {
        long seconds;
        switch (index) {
            case 1:
                seconds = 300L;
                break;
            case 2:
                seconds = 600L;
                break;
            case 3:
                seconds = 900L;
                break;
            case 4:
                seconds = 1800L;
                break;
            case 5:
                seconds = 3600L;
                break;
            case 6:
                seconds = 18000L;
                break;
            case 7:
                seconds = 43200L;
                break;
            default:
                seconds = 60L;
        }

        return seconds;
    }

    public static final void onCloseClick(AutoLockDialog dialog, View v) {
        dialog.dismiss();
    }

    public static final void onConfirmClick(AutoLockDialog dialog, View v) {
        // Writes under the same per-user key that setupViews reads, so the picker reopens on this
        // choice; for example, index 4 stores 1800.
        SpUtil.putLong(dialog.getContext(), "autoLockTime" + App.userId, dialog.toLockSeconds(((NumberPickerView) dialog.findViewById(Ids.number_picker)).getValue()));
        App.cacheTime = dialog.toLockSeconds(((NumberPickerView) dialog.findViewById(Ids.number_picker)).getValue());
        // The listener runs after both writes, so it can already read the new App.cacheTime.
        View.OnClickListener listener = dialog.getOnClickListener();
        if (listener != null)
            listener.onClick(v);

        dialog.dismiss();
    }
}
