/*
 * Holds one EmojiChildView that fills the panel and passes its callbacks on to the listener from
 * setOnEmojiListener. The listener also hears when the panel's visibility really changes.
 * initEmoji must be called to create the grid; later calls do nothing.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.popup.ResultCallback
import app.station.view.EmojiListener

/** The emoji panel under a chat's input: the grid of the emoji table (EmojiChildView); reports the emoji picked. */
class EmojiLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Null until set, and events that come before that are dropped.
     */
    private var listener: EmojiListener? = null

    /** Fills the panel once. */
    fun initEmoji() {
        if (childCount > 0) return
        addView(EmojiChildView(context, null, object : ResultCallback {
            // The child's onFailure callback is the one that carries a plain emoji click;
            // onSuccess carries a sticker.
            override fun onFailure(name: String, path: String) {
                listener?.onEmojiClick(name, path)
            }

            override fun onEnabledChanged(enabled: Boolean) { listener?.onEnabled(enabled) }
            override fun onSuccess(name: String, path: String) { listener?.onStickerSelected(name, path) }
        }), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnEmojiListener(listener: EmojiListener) {
        this.listener = listener
    }

    override fun setVisibility(visibility: Int) {
        // Compared before super, because afterwards this.visibility already holds the new value.
        // Setting VISIBLE twice reports once, and GONE to INVISIBLE reports onToggle(false).
        val changed = visibility != this.visibility
        super.setVisibility(visibility)
        if (changed) listener?.onToggle(visibility == VISIBLE)
    }
}
