/*
 * Shows one chat message in a centered, non-cancelable dialog, with the sender's avatar and name.
 * withDetails stores the message and display values in public fields that setupViews reads later,
 * so they must be set before the dialog builds its views. setupViews picks which content views to
 * reveal from the message's content type. It then wires cancel to a plain dismiss, and confirm to
 * the shared click listener followed by a dismiss.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.meltabex.station01.entity.msg.MsgBean;
import com.meltabex.station01.widget.CustomRoundImageView;
import com.meltabex.station01.widget.EmojiTextView;

import app.main.core.Drawables;
import app.main.core.Ids;
import app.main.core.LayoutRes;
import app.main.core.StyleRes;
import app.base.BaseDialog;
import app.upload.UrlUtils;

/**
 * 描述: 消息详情弹窗
 */
public final class MessageDetailDialog extends BaseDialog {
    public String imageUrl;
    public String text;
    public String from;
    public MsgBean message;

    public MessageDetailDialog(Context context) {
        super(context, StyleRes.CenterDialogStyle);
    }


    /**
     * The third argument, name, is stored in text and shown as the display name; from is used only
     * to pick the avatar placeholder.
     */
    public final MessageDetailDialog withDetails(MsgBean msg, String img, String name, String from) {
        this.message = msg;
        this.imageUrl = img;
        this.text = name;
        this.from = from;
        return this;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_message_detail;
    }

    @Override
    public void setupViews() {
        // With cancelable off, back presses and outside taps don't close the dialog, so only the
        // two buttons end it.
        setCancelable(false);
        RequestOptions requestOptions = new RequestOptions()
                .placeholder("friend".equals(from) ? Drawables.ic_avatar_friend : Drawables.ic_avatar_default);
        Glide.with(getContext()).load(imageUrl).apply(requestOptions).into(((CustomRoundImageView) findViewById(Ids.ivAvatar)));
        if (!TextUtils.isEmpty(text)) {
            ((TextView) findViewById(Ids.tvName)).setText(text);
        }
        // A null message or null content type leaves every content view as the layout defines it,
        // and an unknown type matches no case with the same result.
        if (message != null) {
            String contentType = message.getContent_type();
            if (contentType != null) {
                switch (contentType) {
                    case "img":
                        ((ImageView) findViewById(Ids.ivImage)).setVisibility(View.VISIBLE);
                        Glide.with(getContext()).load(message.getContent()).into(((ImageView) findViewById(Ids.ivImage)));
                        break;
                    case "txt":
                        ((EmojiTextView) findViewById(Ids.tvContent)).setVisibility(View.VISIBLE);
                        EmojiTextView tvContent = findViewById(Ids.tvContent);
                        tvContent.setEmojiText(message.getContent());
                        break;
                    case "file":
                        ((EmojiTextView) findViewById(Ids.tvContent)).setVisibility(View.VISIBLE);
                        ((EmojiTextView) findViewById(Ids.tvContent)).setText("[文件]");
                        break;
                    case "video":
                        ((ImageView) findViewById(Ids.ivImage)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(Ids.ivPlay)).setVisibility(View.VISIBLE);
                        // Preview source order is the local path if it is a valid URL, then the
                        // content if that is valid, and otherwise the content anyway. In each case
                        // the suffix is appended and the resulting address is loaded into the
                        // image view.
                        if (UrlUtils.isValidUrl(message.getLocalAudioPath())) {
                            Glide.with(getContext())
                                    .load(message.getLocalAudioPath() + "?vframe/jpg/offset/0")
                                    .into(((ImageView) findViewById(Ids.ivImage)));
                        } else if (UrlUtils.isValidUrl(message.getContent())) {
                            Glide.with(getContext())
                                    .load(message.getContent() + "?vframe/jpg/offset/0")
                                    .into(((ImageView) findViewById(Ids.ivImage)));
                        } else {
                            Glide.with(getContext())
                                    .load(message.getContent() + "?vframe/jpg/offset/0")
                                    .into(((ImageView) findViewById(Ids.ivImage)));
                        }
                        break;
                    case "voice":
                        ((LinearLayout) findViewById(Ids.llVoice)).setVisibility(View.VISIBLE);
                        TextView voiceTimes = findViewById(Ids.tvVoiceTime);
                        // The remark is padded into the label: "5" becomes "00:05", "12" becomes
                        // "00:12", and an empty or null remark keeps "00:01". A remark longer than
                        // two characters is appended unchanged.
                        String lastTime = "00:01";
                        if (!TextUtils.isEmpty(message.getRemark())) {
                            if (message.getRemark().length() == 1) {
                                lastTime = "00:0" + message.getRemark();
                            } else {
                                lastTime = "00:" + message.getRemark();
                            }
                        }
                        voiceTimes.setText(lastTime);
                        break;
                }
            }
        }
        final MessageDetailDialog $this = this;
        ((TextView) findViewById(Ids.tvCancel)).setOnClickListener(view -> onCloseClick($this, view));
        ((TextView) findViewById(Ids.tvConfirm)).setOnClickListener(view -> onConfirmClick($this, view));
        applyCenterStyle();
    }

    public static final void onCloseClick(final MessageDetailDialog $this, View it) {
        $this.dismiss();
    }

    /**
     * Confirm passes the tapped view to the listener and dismisses afterwards, even when no
     * listener is set.
     */
    public static final void onConfirmClick(final MessageDetailDialog $this, View v) {
        View.OnClickListener click = $this.getClickListener();
        if (click != null) {
            click.onClick(v);
        }

        $this.dismiss();
    }
}
