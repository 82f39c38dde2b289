/*
 * Shows every emoji from FaceInfo.staticFaceInfo in an eight-column grid and forwards user input
 * to an optional ResultCallback. The init block builds emojiData from the map's keys and hands
 * that same list to the adapter. It then wires item taps, and touches on a press image, to the
 * companion helpers, which report through the callback. With no callback, nothing is reported.
 */
package com.meltabex.station01.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.entity.EmojiData
import com.bumptech.glide.Glide
import lib.station.app.R
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.popup.ResultCallback
import lib.station.app.util.emoji.FaceInfo

@SuppressLint("ClickableViewAccessibility")
class EmojiChildView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    callback: ResultCallback? = null
) : ConstraintLayout(context, attrs) {

    private val emojiData: ArrayList<EmojiData> by lazy {
        arrayListOf<EmojiData>()
    }

    lateinit var adapter: BaseItemAdapter<EmojiData>

    init {
        LayoutInflater.from(context).inflate(R.layout.view_emoji_child, this@EmojiChildView)

        // The order follows the map's key iteration, and onEmojiClick indexes this list directly
        // by grid position.
        FaceInfo.staticFaceInfo.keys.forEach {
            emojiData.add(EmojiData(it, FaceInfo.staticFaceInfo[it]))
        }

        adapter = EmojiChildAdapter(context, this@EmojiChildView, R.layout.item_emoji, emojiData)

        findViewById<RecyclerView>(R.id.rv_emoji).layoutManager = GridLayoutManager(context, 8)
        findViewById<RecyclerView>(R.id.rv_emoji).adapter = adapter

        adapter.onItemClickListener = { view, position -> onEmojiClick(callback, this@EmojiChildView, view, position) }

        findViewById<ImageView>(R.id.iv_emoji_press).setOnTouchListener { view, motionEvent -> onFaceTouch(callback, view, motionEvent) }
    }

    class EmojiChildAdapter(context: Context, private val view: EmojiChildView, layout: Int, list: ArrayList<EmojiData>) :
        BaseItemAdapter<EmojiData>(context, layout, list) {
        override fun convert(helper: BannerViewHolder, item: EmojiData) {
            // suffix is used as a path under the app's assets folder.
            Glide.with(view.context).load("file:///android_asset/" + item.suffix).into(helper.getImageView(R.id.iv_emoji))
        }
    }

    companion object {
        private fun onEmojiClick(callback: ResultCallback?, childView: EmojiChildView, view: View, position: Int){
            // Reports a tap through onFailure with the emoji's name and suffix, looked up by
            // adapter position.
            callback?.onFailure(childView.emojiData[position].name, childView.emojiData[position].suffix)
        }

        // 按下时通知 true，抬起或取消时通知 false
        private fun onFaceTouch(callback: ResultCallback?, view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                callback?.onEnabledChanged(true)
            } else if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
                callback?.onEnabledChanged(false)
            }
            // Consuming every event, including the down event, keeps the later up or cancel events
            // coming to this listener, so false is reported when the press ends.
            return true
        }
    }
}
