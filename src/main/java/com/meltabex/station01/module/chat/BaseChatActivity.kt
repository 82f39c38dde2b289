package com.meltabex.station01.module.chat

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean

/**
 * The conversation screen the private chat (P2PActivity) and the group chat (TeamChatActivity)
 * share: the chat [key] ("friend"/"group" + the other user's or the group's id) from DbDao, oldest
 * at the top, newest at the bottom.
 */
abstract class BaseChatActivity : BaseAct() {
    /** "friend" or "group". */
    abstract val chatType: String
    /** The other user's uid or the group's gid. */
    var chatId: String = ""
    val key get() = chatType + chatId
    val data: ArrayList<MsgBean> = MsgListFactory()
    lateinit var adapter: ChatAdapter
    lateinit var transLayout: TransLayout
    lateinit var recyclerView: RecyclerView

    override fun getLayoutId() = R.layout.activity_chat

    /** The title shown over the conversation. */
    abstract fun chatTitle(): String

    override fun initView() {
        transLayout = findViewById(R.id.transLayout)
        recyclerView = findViewById(R.id.rvChatMsgs)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ChatAdapter(this, data)
        recyclerView.adapter = adapter
        findViewById<TextView>(R.id.tvChatTitle).text = chatTitle()
        findViewById<TextView>(R.id.tvChatBack).setOnClickListener { finish() }
    }

    override fun initData() = reload()

    /** Reads the conversation again from the database. */
    fun reload() {
        data.clear()
        DbDao.getInstance(this)?.let { dao ->
            var page = 0
            while (true) {
                val rows = dao.getMsgs(key, page++)
                data.addAll(0, rows.reversed())
                if (rows.size < PAGE) break
            }
        }
        adapter.notifyDataSetChanged()
        scrollToEnd()
    }

    fun scrollToEnd() {
        if (data.isNotEmpty()) recyclerView.scrollToPosition(data.size - 1)
    }

    companion object {
        private const val PAGE = 20
    }
}
