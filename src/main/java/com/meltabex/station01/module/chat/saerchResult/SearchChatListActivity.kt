/*
 * Loads the chat around a found message and shows it as a list. initView reads the found message
 * from the intent and pages through the chat's stored messages until a page holds it or runs
 * short. It then reverses the gathered rows, binds them to a RecyclerView and scrolls to the found
 * row. The found message's mid is the value that the paging stop, the row highlight and the scroll
 * target all compare against.
 */
package com.meltabex.station01.module.chat.saerchResult

import android.graphics.Color
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.clock.TimeFormatter
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.util.ImageUrls
import com.meltabex.station01.widget.SpanTextView
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes

/**
 * A found message ("data") in its chat ("key", else the message's own key): the chat's messages
 * from the found one to the newest, oldest first, with the found one marked and scrolled to.
 */
class SearchChatListActivity : BaseAct() {
    /**
     * Rows in display order once initView has reversed them; the adapter holds this same list.
     */
    private val mData = ArrayList<MsgBean>()

    override fun getLayoutId(): Int = LayoutRes.activity_search_list

    override fun initView() {
        findViewById<TextView>(Ids.tv_title).text = "聊天记录"
        findViewById<SwipeRefreshLayout>(Ids.swipe_refresh).isEnabled = false
        findViewById<RelativeLayout>(Ids.rl_back).setOnClickListener { finish() }
        // finish() returns Unit, so `return finish()` both closes the screen and leaves initView
        // when the extra is missing or is not a MsgBean.
        val found = intent.getSerializableExtra("data") as? MsgBean ?: return finish()
        // The message's own key wins over the "key" extra; the extra is used only when the message
        // has none.
        val key = found.key ?: intent.getStringExtra("key") ?: return finish()
        val dao = DbDao.getInstance(this) ?: return finish()
        var page = 0
        // Page 0 is read first. With the found message on page 2, pages 0, 1 and 2 are read (up to
        // 60 rows) and the loop stops; a page shorter than 20 rows also ends it, found or not.
        do {
            val rows = dao.queryMsgList(key, page++)
            mData.addAll(rows)
        } while (rows.size == 20 && rows.none { it.mid == found.mid })
        // Reversing the gathered pages gives the oldest-first order the list shows.
        mData.reverse()
        val list = findViewById<RecyclerView>(Ids.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = object : BaseItemAdapter<MsgBean>(this, LayoutRes.item_member_msg, mData) {
            override fun convert(holder: BannerViewHolder, bean: MsgBean) {
                Glide.with(this@SearchChatListActivity).load(ImageUrls.resolve(bean.from_avatar ?: bean.avatar))
                    .apply(RequestOptions.placeholderOf(Drawables.default_avatar)).into(holder.getImageView(Ids.iv_avatar))
                holder.getTextView(Ids.tv_nickname).text = bean.from_name ?: bean.nickname
                (holder.getView(Ids.tv_content) as SpanTextView).setHighlightText(preview(bean), null)
                holder.getTextView(Ids.tv_time).text = TimeFormatter.formatTime(bean.timestamp)
                // Both branches set a color, so a recycled row that once held the found message
                // loses the tint.
                holder.itemView.setBackgroundColor(if (bean.mid == found.mid) Color.parseColor("#FFF4D6") else Color.TRANSPARENT)
            }
        }
        // indexOfFirst gives -1 when paging ended without the found message; maxOf turns that into
        // the top row.
        list.scrollToPosition(maxOf(0, mData.indexOfFirst { it.mid == found.mid }))
    }

    /**
     * Any other content_type, including null, falls through to the message content itself, which
     * may be null.
     */
    companion object {
        /** What a message row shows: the text, or the kind of media. */
        fun preview(bean: MsgBean): String? = when (bean.content_type) {
            "img" -> "[图片]"
            "file" -> "[文件]"
            "video" -> "[视频]"
            "voice" -> "[语音]"
            else -> bean.content
        }
    }
}
