package com.meltabex.station01.module.ballInfo

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import app.station.base.BaseFragment
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.R
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.P2PActivity
import org.jetbrains.anko.startActivity

/**
 * The room's private-chat page with its anchor ([uid]): the stored conversation, newest at the
 * bottom, read again each time the page is shown; its button opens the full private chat.
 */
class ChatFrag : BaseFragment() {
    private var uid: String? = null
    private val msgs = ChatFragMData()
    private lateinit var adapter: BaseItemAdapter<MsgBean>

    override fun getLayoutId() = R.layout.frag_chat

    override fun initView() {
        adapter = object : BaseItemAdapter<MsgBean>(activity, R.layout.item_chat_line, msgs) {
            override fun convert(helper: BannerViewHolder, item: MsgBean) {
                helper.getTextView(R.id.tvLine).text = "${item.from_name ?: item.from}: ${item.content}"
            }
        }
        mView!!.findViewById<RecyclerView>(R.id.chatList).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, true)
            adapter = this@ChatFrag.adapter
        }
        mView!!.findViewById<TextView>(R.id.tvOpenChat).setOnClickListener { activity?.startActivity<P2PActivity>("uid" to uid) }
        reload()
    }

    fun setUid(uid: String?) {
        this.uid = uid
        reload()
    }

    /** -1: the page is shown (read the conversation again), 0: hidden. */
    fun setState(state: Int) {
        if (state == -1) reload()
    }

    private fun reload() {
        if (mView == null) return
        msgs.clear()
        uid?.let { DbDao.getInstance(requireContext())?.getMsgs("friend$it", 0)?.let { rows -> msgs.addAll(rows) } }
        adapter.notifyDataSetChanged()
        scrollOffLineToTop()
    }
}
