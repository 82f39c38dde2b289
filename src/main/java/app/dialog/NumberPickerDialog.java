/*
 * Shows a number picker limited to the values 0 through 6 on a bottom sheet; it wires no buttons
 * and reads back no value.
 */
package app.dialog;

import android.content.Context;

import com.meltabex.station01.widget.NumberPickerView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

public final class NumberPickerDialog extends BaseDialog {

    public NumberPickerDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_number_picker;
    }

    @Override
    public void setupViews() {
        NumberPickerView picker = (NumberPickerView) this.findViewById(Ids.number_picker);
        picker.setMinValue(0);
        // Together with the minimum of 0, this allows seven positions.
        picker.setMaxValue(6);
        initBottomWindow();
    }
}
