/*
 * Menu for one chat message whose visible items depend on state set before it is shown. setFlags
 * and setMessage only store values in fields. setupViews reads those fields once to switch menu
 * groups and items between VISIBLE and GONE, so both setters must run before it. Every action item
 * forwards the tapped view to the dialog's shared click listener and then dismisses, so the caller
 * tells actions apart by view id; the close button only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

import kotlin.jvm.internal.Intrinsics;

public final class ChatMessageDialog extends BaseDialog {

    public ChatMessageDialog(Context context) {
        super(context, StyleRes.menu_dialog);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_chat_message;
    }

    /**
     * Filled by setMessage, but setupViews never reads it; it reads showExtra, which setFlags
     * fills from its own isOwn argument.
     */
    public boolean isOwn;
    public boolean showCopy;//默认显示
    public boolean showExtra;
    public String msgType;//消息类型
    /**
     * 0 selects the primary menu group (ll_menu_primary); any other value selects the secondary
     * group.
     */
    public int sendStatus;
    /**
     * Value 1 enables the recall time check and hides the download item for files.
     */
    public int readStatus;
    /**
     * Compared against the current time in seconds.
     */
    public int sendTime;//发送时间
    /**
     * Read only in the primary group: 1 shows save or at, chosen by level; other values hide both.
     */
    public int mode;
    /**
     * With mode 1, value 2 shows save and any other value shows at; with other modes, any nonzero
     * value hides open file, share and quote.
     */
    public int level;
    /**
     * Chooses between open file (0) and share (any other value) when showExtra is set.
     */
    public int variant;

    {
        msgType = "txt";
        showCopy = true;
    }

    /**
     * The isOwn argument lands in showExtra, not in the isOwn field.
     */
    public final ChatMessageDialog setFlags(boolean isOwn, int mode, boolean showCopy, int level, int variant) {
        this.showCopy = showCopy;
        this.showExtra = isOwn;
        this.mode = mode;
        this.level = level;
        this.variant = variant;
        return this;
    }

    /**
     * show时，告诉dialog消息类型
     */
    public final ChatMessageDialog setMessage(int sendStatus, int readStatus, int sendTime, String msgType, boolean isOwn) {
        // Throws before any field changes if msgType is null.
        Intrinsics.checkNotNullParameter(msgType, "msgType");
        this.isOwn = isOwn;
        this.sendStatus = sendStatus;
        this.readStatus = readStatus;
        this.sendTime = sendTime;
        this.msgType = msgType;
        return this;
    }

    @Override
    public void setupViews() {
        // Example: sendStatus 0, showExtra true, variant 0, mode 1 and level 2 make the primary
        // group, open file, quote and save visible, while tv_at is not touched.
        if (sendStatus == 0) {
            findViewById(Ids.ll_menu_primary).setVisibility(View.VISIBLE);
            if (showExtra) {
                if (variant == 0) {
                    findViewById(Ids.tv_open_file).setVisibility(View.VISIBLE);
                } else {
                    findViewById(Ids.tv_share).setVisibility(View.VISIBLE);
                }
                findViewById(Ids.tv_quote).setVisibility(View.VISIBLE);
            }
            if (!showCopy) {
                findViewById(Ids.tv_copy).setVisibility(View.GONE);
            }
            if (mode == 1) {
                if (level == 2) {
                    findViewById(Ids.tv_save).setVisibility(View.VISIBLE);
                } else {
                    findViewById(Ids.tv_at).setVisibility(View.VISIBLE);
                }
            } else {
                // This runs after the showExtra block, so a nonzero level hides open file, share
                // and quote even when showExtra just made them visible.
                findViewById(Ids.tv_at).setVisibility(View.GONE);
                findViewById(Ids.tv_save).setVisibility(View.GONE);
                if (level != 0){
                    findViewById(Ids.tv_open_file).setVisibility(View.GONE);
                    findViewById(Ids.tv_share).setVisibility(View.GONE);
                    findViewById(Ids.tv_quote).setVisibility(View.GONE);
                }

            }

        } else {
            // Reply is added only when showExtra is set; the later call-type branch can still hide
            // it.
            if (showExtra) {
                findViewById(Ids.tv_reply).setVisibility(View.VISIBLE);
            }
            findViewById(Ids.ll_menu_secondary).setVisibility(View.VISIBLE);
            findViewById(Ids.tv_remind).setVisibility(View.VISIBLE);
            findViewById(Ids.tv_multi_select).setVisibility(View.VISIBLE);
            findViewById(Ids.tv_forward).setVisibility(View.VISIBLE);
            // Recall is shown only when readStatus is 1 and the message is under 180 s old. For
            // example, sendTime 1000 and a current time of 1150 gives 150, so recall is shown.
            if (readStatus == 1) {
                long uniTime = System.currentTimeMillis() / 1000;
                if (((uniTime - (long) sendTime) < 180)) {
                    findViewById(Ids.tv_recall).setVisibility(View.VISIBLE);
                }
            }
            //根据操作的内容来控制菜单项
            if ("img".equals(msgType)) {
                ((TextView) findViewById(Ids.tv_emoji)).setText("添加到表情");
                // Images relabel the item and show it; the if-chain below does not match "img", so
                // nothing undoes this.
                findViewById(Ids.tv_emoji).setVisibility(View.VISIBLE);
            }

            // Text messages show the item without changing its label.
            if ("txt".equals(msgType)) {
                findViewById(Ids.tv_emoji).setVisibility(View.VISIBLE);
            } else if ("file".equals(msgType)) {
                findViewById(Ids.tv_emoji).setVisibility(View.VISIBLE);
                ((TextView) findViewById(Ids.tv_emoji)).setText("下载");
                // Visibility was set just above, so for readStatus 1 the hide wins and the
                // download item stays hidden.
                if (readStatus == 1) {
                    findViewById(Ids.tv_emoji).setVisibility(View.GONE);
                }
            } else if ("call".equals(msgType) || "group_notice".equals(msgType) || "VOICE_CALL".equals(msgType)) {
                findViewById(Ids.tv_emoji).setVisibility(View.GONE);
                findViewById(Ids.tv_multi_select).setVisibility(View.GONE);
                findViewById(Ids.tv_remind).setVisibility(View.GONE);
                findViewById(Ids.tv_forward).setVisibility(View.GONE);
                findViewById(Ids.tv_delete).setVisibility(View.GONE);
                findViewById(Ids.tv_reply).setVisibility(View.GONE);
                findViewById(Ids.tv_collect).setVisibility(View.GONE);
            }
        }
        // Listeners are attached to every item regardless of visibility; items set to GONE take no
        // taps.
        findViewById(Ids.btn_close).setOnClickListener(v -> onCloseClick(this, v));
        findViewById(Ids.tv_copy).setOnClickListener(view -> onCopyClick(this, view));
        findViewById(Ids.tv_copy).setOnClickListener(view -> onTopClick(this, view));
        findViewById(Ids.tv_at).setOnClickListener(view -> onAtClick(this, view));
        findViewById(Ids.tv_save).setOnClickListener(view -> onSaveClick(this, view));
        findViewById(Ids.tv_open_file).setOnClickListener(view -> onOpenFileClick(this, view));
        findViewById(Ids.tv_share).setOnClickListener(view -> onShareClick(this, view));
        findViewById(Ids.tv_quote).setOnClickListener(view -> onQuoteClick(this, view));
        findViewById(Ids.tv_emoji).setOnClickListener(view -> onEmojiClick(this, view));
        findViewById(Ids.tv_remind).setOnClickListener(view -> onRemindClick(this, view));
        findViewById(Ids.tv_forward).setOnClickListener(view -> onForwardClick(this, view));
        findViewById(Ids.tv_recall).setOnClickListener(view -> onRecallClick(this, view));
        findViewById(Ids.tv_delete).setOnClickListener(view -> onDeleteClick(this, view));
        findViewById(Ids.tv_collect).setOnClickListener(view -> onCollectClick(this, view));
        findViewById(Ids.tv_reply).setOnClickListener(view -> onReplyClick(this, view));
        findViewById(Ids.tv_multi_select).setOnClickListener(view -> onMultiSelectClick(this, view));
        initMenuWindow();

        Window window = getWindow();
        // getWindow can return null, so the transparent background is applied only when a window
        // exists.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Shared shape of the action handlers below: the dialog's click listener, if set, receives the
     * tapped view, and the dialog is dismissed either way, so the listener runs before dismissal.
     */
    public static final void onAtClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onForwardClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onRecallClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onDeleteClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onCollectClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onReplyClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onMultiSelectClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onTopClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onSaveClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onOpenFileClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onShareClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onQuoteClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onEmojiClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onRemindClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    public static final void onCopyClick(ChatMessageDialog dialog, View view) {
        View.OnClickListener listener = dialog.getClickListener();
        if (listener != null) listener.onClick(view);
        dialog.dismiss();
    }

    /**
     * Dismisses without notifying the click listener.
     */
    public static final void onCloseClick(ChatMessageDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Bits of the mask i4 choose which arguments get defaults: 2 sets readStatus 0, 4 sets
     * sendTime 0, 8 sets msgType "txt" and 16 sets isOwn false. sendStatus is always taken from i,
     * and obj is ignored. Example: mask 12 calls setMessage(i, i2, 0, "txt", z).
     */
    public static ChatMessageDialog withMessage$default(ChatMessageDialog chatMessageDialog, int i, int i2, int i3, String str, boolean z, int i4, Object obj) {
        if ((i4 & 2) != 0) {
            i2 = 0;
        }
        if ((i4 & 4) != 0) {
            i3 = 0;
        }
        if ((i4 & 8) != 0) {
            str = "txt";
        }
        if ((i4 & 16) != 0) {
            z = false;
        }
        return chatMessageDialog.setMessage(i, i2, i3, str, z);
    }

    /**
     * Same scheme for setFlags: bit 2 sets mode 0, 4 sets showCopy true, 8 sets level 0 and 16
     * sets variant 0, while z always passes through. Example: mask 30 gives setFlags(z, 0, true,
     * 0, 0).
     */
    public static ChatMessageDialog withStatus$default(ChatMessageDialog chatMessageDialog, boolean z, int i, boolean z2, int i2, int i3, int i4, Object obj) {
        if ((i4 & 2) != 0) {
            i = 0;
        }
        if ((i4 & 4) != 0) {
            z2 = true;
        }
        if ((i4 & 8) != 0) {
            i2 = 0;
        }
        if ((i4 & 16) != 0) {
            i3 = 0;
        }
        return chatMessageDialog.setFlags(z, i, z2, i2, i3);
    }

}
