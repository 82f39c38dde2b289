/*
 * Builds the colour spans by scanning the text with a case-insensitive indexOf and sets the result
 * as the view's text; a null text shows as empty.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Text view that colours every occurrence of a search keyword (ignoring case) in its text. */
class SpanTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setHighlightText(text: String?, keyword: String?) {
        val content = text ?: ""
        val span = SpannableString(content)
        // An empty keyword is skipped, since its indexOf would match at every position without
        // moving on.
        if (!keyword.isNullOrEmpty()) {
            var from = content.indexOf(keyword, 0, true)
            while (from >= 0) {
                span.setSpan(ForegroundColorSpan(Color.parseColor("#1E6FE8")), from, from + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The next search starts past this match, so matches don't overlap: "aaa" with
                // keyword "aa" colours only the first two characters.
                from = content.indexOf(keyword, from + keyword.length, true)
            }
        }
        setText(span)
    }
}
