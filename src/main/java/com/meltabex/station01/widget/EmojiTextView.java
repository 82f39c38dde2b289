/*
 * Renders bracketed emoji tokens inside text as inline images. setEmojiText scans the text with
 * the shared emojiPattern and looks up each token in FaceInfo.emojiPaths to get an asset path. It
 * then reuses or loads a BitmapDrawable through the FaceInfo.stakeDraw cache, which every instance
 * shares. Each match gets a CenteredImageSpan sized to the requested dp value, and the spanned
 * text is then set on the view. The Companion only exposes the same compiled pattern.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import lib.common.util.file.FileStorage;

import app.ui.text.CenteredImageSpan;

import lib.station.app.util.emoji.FaceInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmojiTextView extends AppCompatTextView {
    public static final Companion Companion;
    public static final Pattern emojiPattern;

    public EmojiTextView(Context context) {
        // Mask 6 sets bits 2 and 4, so the five-argument constructor replaces both the attribute
        // set and the style with their defaults, null and 0.
        this(context, null, 0, 6, null);
    }

    public EmojiTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public EmojiTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public EmojiTextView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public static final Pattern getEmojiPattern() {
        return emojiPattern;
    }

    /**
     * Default-argument bridge: bit 2 of the mask means the caller left out textSize, so 20 is
     * used; for example mask 2 with any textSize passes 20.0f on.
     */
    public static void setEmojiText$default(EmojiTextView emojiTextView, CharSequence charSequence, float textSize, int mask, Object obj) {
        if ((mask & 2) != 0) {
            textSize = 20.0f;
        }
        emojiTextView.setEmojiText(charSequence, textSize);
    }

    /** At the default emoji size of 20 dp. */
    public final void setEmojiText(CharSequence charSequence) {
        setEmojiText(charSequence, 20.0f);
    }

    /**
     * Clears the text first, so null input leaves the view empty. Tokens missing from
     * FaceInfo.emojiPaths stay as plain text. Asset read failures are rethrown unchanged.
     */
    public final void setEmojiText(CharSequence charSequence, float textSize) {
        try {
            setText("");
            if (charSequence != null) {
                // A SpannableString argument is not wrapped in a new one, so the spans are added
                // to the caller's own object.
                SpannableString spannableString = charSequence instanceof SpannableString ? (SpannableString) charSequence : new SpannableString(charSequence);
                Matcher matcher = emojiPattern.matcher(charSequence);
                while (matcher.find()) {
                    String group = matcher.group();
                    if (FaceInfo.emojiPaths.containsKey(group)) {
                        String str = FaceInfo.emojiPaths.get(group);
                        // Drawables are cached by asset path, so a path is opened from the assets
                        // only the first time any view needs it.
                        BitmapDrawable bitmapDrawable = FaceInfo.stakeDraw.get(str);
                        if (bitmapDrawable == null) {
                            Resources resources = getContext().getResources();
                            InputStream stream = getContext().getAssets().open(str);
                            bitmapDrawable = new BitmapDrawable(resources, stream);
                            stream.close();
                            FaceInfo.stakeDraw.put(str, bitmapDrawable);
                        }
                        // The token is drawn as a square of textSize dp converted to pixels;
                        // cached drawables are shared instances, so these bounds also apply to
                        // earlier spans holding the same drawable.
                        int size = (int) FileStorage.dp2px(getContext(), textSize);
                        bitmapDrawable.setBounds(0, 0, size, size);
                        CenteredImageSpan emojiImageSpan = new CenteredImageSpan(bitmapDrawable);
                        // Exclusive-exclusive flags keep text inserted at either edge of the token
                        // out of the image span.
                        spannableString.setSpan(emojiImageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                setText(spannableString);
            }
            if (charSequence == null) {
                setText("");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable (such as an IOException from the assets) without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public final Pattern getPattern() {
            return EmojiTextView.getEmojiPattern();
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    static {
        Companion companion = new Companion(null);
        Companion = companion;
        // Matches an opening bracket, the fewest non-bracket characters, then a closing bracket:
        // in "a[smile][x]" it finds "[smile]" and then "[x]", and in "[[ok]" it finds only "[ok]".
        Pattern compile = Pattern.compile("\\[[^\\[\\]]*?\\]");
        emojiPattern = compile;
    }
}
