/*
 * Builds the chat line as a spannable: the leading sender name gets a colour span, and each match
 * of EmojiTextView's emoji pattern that FaceInfo.staticFaceInfo maps to an asset path is drawn as
 * a 20 dp image span. Drawables are cached in FaceInfo.stakeDraw by path, so later lines reuse a
 * loaded drawable instead of opening the asset again.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.ui.text.CenteredImageSpan
import lib.common.util.file.FileStorage
import lib.station.app.util.emoji.FaceInfo

/**
 * A room-chat line: the sender's name in its colour, then the message with its emoji codes drawn
 * as 20 dp images, at most maxWidth px wide.
 */
class EmojiSplitTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setSplitText(maxWidth: Int, text: CharSequence?, name: String?, nameColor: Int) {
        val content = text ?: ""
        val span = SpannableString(content)
        // The colour covers only the first name.length characters, and only when the text really
        // starts with the name; a null or empty name leaves the line uncoloured.
        if (!name.isNullOrEmpty() && content.startsWith(name)) {
            span.setSpan(ForegroundColorSpan(nameColor), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val size = FileStorage.dpToPx(context, 20f).toInt()
        val matcher = EmojiTextView.getEmojiPattern().matcher(content)
        while (matcher.find()) {
            // Codes the pattern matches but the table doesn't know stay as plain text.
            val path = FaceInfo.staticFaceInfo[matcher.group()] ?: continue
            // A missing or unreadable asset skips only this code; getOrPut stores nothing when
            // loading throws, so the next line tries again.
            val drawable = try {
                FaceInfo.stakeDraw.getOrPut(path) { context.assets.open(path).use { BitmapDrawable(resources, it) } }
            } catch (e: Exception) {
                continue
            }
            // The cached drawable is shared by every line, so its bounds are set on each use.
            drawable.setBounds(0, 0, size, size)
            span.setSpan(CenteredImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // A maxWidth of 0 or less keeps the view's current max width.
        if (maxWidth > 0) setMaxWidth(maxWidth)
        setText(span)
    }
}
