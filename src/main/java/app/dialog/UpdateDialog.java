/*
 * Drives an update prompt. configure stores mode, notes, version and link before setupViews fills
 * the views, and mode 1 removes the close button and makes the dialog non-cancelable. A tap on
 * tv_update marks it selected, which latches out repeat taps, and notifies the shared listener.
 * setProgress then replaces the buttons with a progress bar and, at 100%, shows tv_install and
 * clears the latch. A tap on tv_install hands tv_update, not itself, to the listener, so the
 * caller sees both taps under one id.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.Ids;
import app.LayoutRes;
import app.StyleRes;
import app.base.BaseDialog;

import kotlin.jvm.internal.Intrinsics;

/**
 * 更新
 */
public final class UpdateDialog extends BaseDialog {
    /**
     * Only 1 changes behavior: no close button and the dialog is not cancelable.
     */
    public int mode;
    public String content;
    public String version;
    /**
     * Opened by tv_link; null means the tap does nothing.
     */
    public String url;

    public UpdateDialog(Context context) {
        super(context, StyleRes.dialog);
    }

    public final int getMode() {
        return this.mode;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_update;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setupViews() {
        if (mode == 1) {
            findViewById(Ids.btn_close).setVisibility(View.GONE);
            setCancelable(false);
        }

        if (!TextUtils.isEmpty(version)) {
            ((TextView) findViewById(Ids.tv_version)).setText(version + "");
        }

        ((TextView) findViewById(Ids.tv_update)).setOnClickListener(v -> onConfirmClick(this, v));
        ((TextView) findViewById(Ids.tv_install)).setOnClickListener(v -> onLaterClick(this, v));
        ((TextView) findViewById(Ids.tv_link)).setOnClickListener(v -> onLinkClick(this, v));
        // Html.fromHtml treats plain newlines as spaces, so each one becomes <br>; "a\nb" renders
        // as two lines.
        if (!TextUtils.isEmpty(content)) {
            ((TextView) findViewById(Ids.tv_content)).setText(linkifyHtml(content.replace("\n", "<br>")));
        }
        findViewById(Ids.btn_close).setOnClickListener(v -> onCloseClick(this, v));

        initWindow();
    }

    public static final void onCloseClick(UpdateDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Parses the HTML, then lays a ClickableSpan over the exact range and flags of each URLSpan
     * found, so a tap opens that span's URL through an ACTION_VIEW intent; the original URLSpans
     * stay in the text.
     */
    public final Spanned linkifyHtml(String html) {
        final Spanned text = Html.fromHtml(html);

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        try {
            URLSpan[] urls = ssb.getSpans(0, text.length(), URLSpan.class);

            for (final URLSpan span : urls) {
                int start = ssb.getSpanStart(span);
                int end = ssb.getSpanEnd(span);
                int flags = ssb.getSpanFlags(span);

                ClickableSpan clickable = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL())));
                    }
                };
                ssb.setSpan(clickable, start, end, flags);
            }
        } catch (Exception e) {
        }

        return ssb;
    }

    /**
     * Selected state is the latch: a second tap is ignored until resetSelection clears it.
     */
    public static final void onConfirmClick(UpdateDialog dialog, View view) {
        if (!((TextView) dialog.findViewById(Ids.tv_update)).isSelected()) {
            ((TextView) dialog.findViewById(Ids.tv_update)).setSelected(true);
            View.OnClickListener listener = dialog.getClickListener();
            if (listener != null) listener.onClick(view);
        }
    }

    /**
     * Does nothing while tv_update is latched; passing the tv_update view means the listener
     * receives tv_update's id.
     */
    public static final void onLaterClick(UpdateDialog dialog, View view) {
        if (!((TextView) dialog.findViewById(Ids.tv_update)).isSelected()) {
            View.OnClickListener listener = dialog.getClickListener();
            if (listener != null) {
                TextView textView = (TextView) dialog.findViewById(Ids.tv_update);
                listener.onClick(textView);
            }
        }
    }

    public static final void onLinkClick(UpdateDialog dialog, View view) {
        String str = dialog.url;
        if (str != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
            dialog.getContext().startActivity(intent);
        }
    }

    /**
     * Only the version must be non-null; null or empty content skips the notes, and a null url
     * disables the link.
     */
    public final UpdateDialog configure(int mode, String content, String v, String url) {
        Intrinsics.checkNotNullParameter(v, "version");
        this.mode = mode;
        this.content = content;
        this.version = v;
        this.url = url;
        return this;
    }

    public final void resetSelection() {
        ((TextView) findViewById(Ids.tv_update)).setSelected(false);
    }

    /**
     * progress is a fraction; 0.456 gives bar value 45 and text "45%" because the int cast
     * truncates.
     */
    @SuppressLint("SetTextI18n")
    public final void setProgress(float progress) {
        ((LinearLayout) findViewById(Ids.ll_buttons)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(Ids.rl_progress)).setVisibility(View.VISIBLE);
        ((ProgressBar) findViewById(Ids.progress_bar)).setProgress((int) (progress * 100.0f));
        ((TextView) findViewById(Ids.tv_progress)).setText(((int) (progress * 100.0f)) + "%");
        // Reached only when progress is at least 1.0; a value like 0.999 still shows "99%" and no
        // install button.
        if (progress >= 1.0f) {
            ((TextView) findViewById(Ids.tv_install)).setVisibility(View.VISIBLE);
            // The update tap latched tv_update; released here so the install tap reaches the listener.
            resetSelection();
        }
    }
}
