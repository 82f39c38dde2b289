/*
 * Asks the user to accept the user agreement and privacy policy in a centered, non-cancelable
 * dialog. setupViews turns two fixed character ranges of the layout's privacy text into colored,
 * tappable links, and each link opens PrivacyWebAct with a title and an address. It then wires the
 * agree and reject buttons. Both buttons forward the tap to the shared listener and dismiss, but
 * only agree stores true under "privacy_status". The tapped view passed to the listener is the
 * only thing that tells the two answers apart.
 */
package app.dialog;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meltabex.station01.module.other.PrivacyWebAct;

import app.main.core.Colors;
import app.main.core.Ids;
import app.main.core.LayoutRes;
import app.base.BaseDialog;
import com.meltabex.station01.utils.SpUtil;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.anko.internals.AnkoInternals;

/**
 * 描述: 隐私策略弹窗
 */
public final class PrivacyPolicyDialog extends BaseDialog {
    public PrivacyPolicyDialog(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.dialog_privacy_policy;
    }

    @Override
    public void setupViews() {
        setCancelable(false);
        final PrivacyPolicyDialog $this = this;
        ((TextView) findViewById(Ids.tvAgree)).setOnClickListener(v -> onAgreeClick($this, v));
        ((TextView) findViewById(Ids.tvDisagree)).setOnClickListener(v -> onRejectClick($this, v));
        // Spans use fixed character offsets into the layout's text, so editing that string means
        // updating 14..20 and 21..27 too.
        SpannableStringBuilder spanStr = new SpannableStringBuilder();
        // The layout's existing text is copied into a builder so spans can be attached without
        // changing its characters.
        spanStr.append(((TextView) findViewById(Ids.tvPrivacy)).getText());
        spanStr.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Context context = PrivacyPolicyDialog.this.getContext();
                // Title and url go to the activity as extras through Anko's launcher, which is
                // built from Kotlin pairs.
                Pair[] params = new Pair[]{TuplesKt.to("title", "用户协议"), TuplesKt.to("url", "https://docs.example/user-agreement.html")};
                AnkoInternals.internalStartActivity(context, PrivacyWebAct.class, params);
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The underline is turned off, so the link stands out only through the separate
                // ForegroundColorSpan on the same range.
                ds.setUnderlineText(false);
            }
        }, 14, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spanStr.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), Colors.linkColor)), 14, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), Colors.linkColor));
        spanStr.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Context context = PrivacyPolicyDialog.this.getContext();
                Pair[] params = new Pair[]{TuplesKt.to("title", "隐私政策"), TuplesKt.to("url", "https://docs.example/privacy-policy.html")};
                AnkoInternals.internalStartActivity(context, PrivacyWebAct.class, params);
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, 21, 27, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Span ends are exclusive, so 14..20 covers characters 14 to 19 and 21..27 covers 21 to
        // 26, leaving character 20 plain. The LinkMovementMethod set below is what lets these
        // spans receive taps, and highlight color 0 hides the press highlight.
        spanStr.setSpan(privacyColorSpan, 21, 27, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) this.findViewById(Ids.tvPrivacy)).setText(spanStr);
        ((TextView) findViewById(Ids.tvPrivacy)).setAutoLinkMask(Linkify.WEB_URLS);
        ((TextView) findViewById(Ids.tvPrivacy)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(Ids.tvPrivacy)).setHighlightColor(0);
        applyCenterStyle();
    }

    public static final void onAgreeClick(final PrivacyPolicyDialog $this, View it) {
        // The agreement is saved before the listener runs, so a listener that reads privacy_status
        // already sees true.
        SpUtil.putBoolean($this.getContext(), "privacy_status", true);
        View.OnClickListener click = $this.getClickListener();
        if (click != null) {
            click.onClick(it);
        }

        $this.dismiss();
    }

    /**
     * Reject writes nothing, so any previously stored privacy_status keeps its value.
     */
    public static final void onRejectClick(final PrivacyPolicyDialog $this, View it) {
        View.OnClickListener click = $this.getClickListener();
        if (click != null) {
            click.onClick(it);
        }

        $this.dismiss();
    }

}
