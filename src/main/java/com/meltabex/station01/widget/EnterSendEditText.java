/*
 * Edit text that lets the Enter key perform the editor action when the current user's
 * Enter-to-send preference is on.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

import com.meltabex.station01.core.App;

import com.meltabex.station01.utils.SpUtil;

public final class EnterSendEditText extends AppCompatEditText {
    public EnterSendEditText(Context context) {
        super(context);
    }

    public EnterSendEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public EnterSendEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection onCreateInputConnection = super.onCreateInputConnection(editorInfo);
        try {
            // The preference key is per user ("enterSendMsg" plus App.userId) and defaults to
            // false; any exception here leaves the options as the superclass set them.
            if (SpUtil.getBoolean(getContext(), "enterSendMsg" + App.userId, false)) {
                // Clear IME_FLAG_NO_ENTER_ACTION so the Enter key triggers the editor action
                int imeOptions = editorInfo.imeOptions & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
                editorInfo.imeOptions = imeOptions;
            }
        } catch (Exception unused) {
        }
        return onCreateInputConnection;
    }
}
