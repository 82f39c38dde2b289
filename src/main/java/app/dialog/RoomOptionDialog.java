/*
 * Offers pin and mute actions as a bottom sheet whose labels reflect the state passed in through
 * withState. All three buttons behave the same way: they forward the tap to the shared listener
 * and then dismiss. The listener therefore tells pin, mute and confirm apart only by the tapped
 * view.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.main.core.Ids;
import app.main.core.LayoutRes;
import app.main.core.StyleRes;
import app.base.BaseDialog;

/**
 * 描述: 置顶、免打扰操作弹窗
 */
public final class RoomOptionDialog extends BaseDialog {
    public boolean isAnchor;
    /**
     * Only the value 1 switches the matching button to its alternate label; every other value is
     * treated the same way.
     */
    public int pinState;
    public int muteState;

    public RoomOptionDialog(Context context) {
        super(context, StyleRes.BottomDialogStyle);
    }

    public final RoomOptionDialog withState(int pin_state, int mute_state) {
        this.pinState = pin_state;
        this.muteState = mute_state;
        return this;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_room_option;
    }

    @Override
    public void setupViews() {
        // isAnchor matters only when pinState isn't 1; if neither condition holds, the layout's
        // own pin label stays.
        if (this.pinState == 1) {
            ((TextView) findViewById(Ids.tvPin)).setText("取消置顶");
        } else if (this.isAnchor) {
            ((TextView) findViewById(Ids.tvPin)).setText("置顶该主播");
        }
        if (this.muteState == 1) {
            ((TextView) findViewById(Ids.tvMute)).setText("取消免打扰");
        }
        final RoomOptionDialog $this = this;
        ((TextView) findViewById(Ids.tvPin)).setOnClickListener(view -> handlePinClick($this, view));
        ((TextView) findViewById(Ids.tvConfirm)).setOnClickListener(view -> handleCancelClick($this, view));
        ((TextView) findViewById(Ids.tvMute)).setOnClickListener(view -> handleMuteClick($this, view));
        applyBottomStyle();
    }

    public static final void handlePinClick(final RoomOptionDialog $this, View it) {
        View.OnClickListener click = $this.getClickListener();
        if (click != null) {
            click.onClick(it);
        }
        $this.dismiss();
    }

    /**
     * This handler is bound to the confirm view and still calls the listener before dismissing, so
     * the listener receives that view as well.
     */
    public static final void handleCancelClick(final RoomOptionDialog $this, View it) {
        View.OnClickListener click = $this.getClickListener();
        if (click != null) {
            click.onClick(it);
        }
        $this.dismiss();
    }

    public static final void handleMuteClick(final RoomOptionDialog $this, View it) {
        View.OnClickListener click = $this.getClickListener();
        if (click != null) {
            click.onClick(it);
        }
        $this.dismiss();
    }
}
